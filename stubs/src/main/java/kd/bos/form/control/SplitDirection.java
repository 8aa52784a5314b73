// Stand-in for the host platform's split panel side.
package kd.bos.form.control;

public enum SplitDirection {
    left, right, up, down
}
