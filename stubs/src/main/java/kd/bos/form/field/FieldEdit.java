// Stand-in for the host platform's field editor control: the control of one field of the form's data.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    public IDataEntityProperty getProperty() {
        return getModel() == null ? null : getModel().getProperty(key);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(key);
    }

    public void setMustInput(boolean mustInput) {
        state.put("mustinput", mustInput);
    }
}
