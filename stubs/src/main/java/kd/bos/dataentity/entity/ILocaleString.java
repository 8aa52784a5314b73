// Stand-in for the host platform's multi-language text: texts by locale id.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    void setLocaleValue(String value);

    void setItem(String localeId, String value);
}
