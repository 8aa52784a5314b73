// Stand-in for the host platform's date range editor: its start and end fields are <key>startdate / <key>enddate.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    public String getStartDateFieldKey() {
        return key + "startdate";
    }

    public String getEndDateFieldKey() {
        return key + "enddate";
    }
}
