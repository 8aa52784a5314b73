// Stand-in for the host platform's DateEdit field editor.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
