// Stand-in for the host platform's report column: field key, caption and type.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;
    private LocaleString caption;
    private String fieldType;

    public static ReportColumn createColumn(String fieldKey, LocaleString caption, String fieldType) {
        ReportColumn c = new ReportColumn();
        c.fieldKey = fieldKey;
        c.caption = caption;
        c.fieldType = fieldType;
        return c;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldType() {
        return fieldType;
    }
}
