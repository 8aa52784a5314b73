// Stand-in for the host platform's editor of a property shown from a base data field.
package kd.bos.form.field;

public class BasedataPropEdit extends FieldEdit {
    private String refBasedataProp;
    private String refDisplayProp;

    public String getRefBasedataProp() {
        return refBasedataProp;
    }

    public String getRefDisplayProp() {
        return refDisplayProp;
    }
}
