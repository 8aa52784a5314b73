// Stand-in for the host platform's progress bar: start makes the console tick its listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    public void addProgressListener(ProgresssListener listener) {
        listen(listener);
    }

    public void start() {
        state.put("running", true);
    }

    public void stop() {
        state.put("running", false);
    }

    public void setPercent(int percent) {
        state.put("percent", percent);
    }

    public void setPercent(int percent, String text) {
        setPercent(percent);
        setText(text);
    }

    public void run(boolean running) {
        state.put("running", running);
    }
}
