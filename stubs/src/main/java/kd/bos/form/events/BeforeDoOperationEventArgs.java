// Stand-in for the host platform's BeforeDoOperationEventArgs: the event a form plug-in receives.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends kd.bos.form.events.CancelEvent {
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
