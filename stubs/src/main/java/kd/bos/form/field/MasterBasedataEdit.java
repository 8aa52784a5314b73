// Stand-in for the host platform's MasterBasedataEdit field editor.
package kd.bos.form.field;

public class MasterBasedataEdit extends BasedataEdit {
}
