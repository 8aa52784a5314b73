// Stand-in for the host platform's event sent after a base data value was picked in an F7 list.
package kd.bos.form.field.events;

import kd.bos.form.events.CancelEvent;

public class AfterF7SelectEvent extends CancelEvent {
    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
