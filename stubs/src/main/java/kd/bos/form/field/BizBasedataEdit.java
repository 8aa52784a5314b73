// Stand-in for the host platform's BizBasedataEdit field editor.
package kd.bos.form.field;

public class BizBasedataEdit extends BasedataEdit {
}
