// Stand-in for the host platform's DateTimeEdit field editor.
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
    public String getFormatString() {
        return "yyyy-MM-dd HH:mm:ss";
    }
}
