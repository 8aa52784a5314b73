// Stand-in for the host platform's OrgEdit field editor.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
