// Stand-in for the host platform's base data (F7) field editor.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listen(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        listen(listener);
    }

    public String getDisplayProp() {
        return "name";
    }
}
