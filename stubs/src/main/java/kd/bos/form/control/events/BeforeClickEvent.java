// Stand-in for the host platform's event sent before a click.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEvent;

public class BeforeClickEvent extends CancelEvent {
    public BeforeClickEvent(Object source) {
        super(source);
    }
}
