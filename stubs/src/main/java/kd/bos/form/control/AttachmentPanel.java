// Stand-in for the host platform's attachment panel.
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    public void addUploadListener(UploadListener listener) {
        listen(listener);
    }
}
