// Stand-in for the host platform's FlexEdit field editor.
package kd.bos.form.field;

public class FlexEdit extends FieldEdit {
}
