// Stand-in for the host platform's split container.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void hidePanel(SplitDirection direction, boolean hide) {
        state.put("hide-" + direction, hide);
    }

    public void setSubContainerMinHeight(int height) {
    }

    public void setSubContainerMinWidth(int width) {
    }
}
