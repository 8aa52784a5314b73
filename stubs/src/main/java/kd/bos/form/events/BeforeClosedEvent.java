// Stand-in for the host platform's BeforeClosedEvent: the event a form plug-in receives.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEvent {
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public void setSkipNoField(boolean skipNoField) {
    }
}
