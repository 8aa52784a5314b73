// Stand-in for the host platform's progress bar tick event.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEvent;

public class ProgressEvent extends CancelEvent {
    private int progress;
    private String text;

    public ProgressEvent(Object source, int progress) {
        super(source);
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setText(String text) {
        this.text = text;
    }
}
