// Stand-in for the host platform's HyperLinkClickArgs: the event a form plug-in receives.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEvent {
    public HyperLinkClickArgs(HyperLinkClickEvent e) {
        super(e);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return (HyperLinkClickEvent) getSource();
    }

    public String getFieldName() {
        return getHyperLinkClickEvent().getFieldName();
    }
}
