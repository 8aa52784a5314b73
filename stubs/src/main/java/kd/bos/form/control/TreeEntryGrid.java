// Stand-in for the host platform's tree entry grid.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void expand(int row) {
    }

    public void expand(int[] rows) {
    }
}
