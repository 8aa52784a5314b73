// Stand-in for the host platform's saved filter scheme: the form it belongs to and its JSON.
package kd.bos.entity.filter;

public class FilterScheme {
    private String formId;
    private String scheme;
    private boolean isDefault;

    public FilterScheme(String formId, String scheme, boolean isDefault) {
        this.formId = formId;
        this.scheme = scheme;
        this.isDefault = isDefault;
    }

    public String getFormId() {
        return formId;
    }

    public String getScheme() {
        return scheme;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
