// Stand-in for the host platform's multi-language field value as read from the store.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
