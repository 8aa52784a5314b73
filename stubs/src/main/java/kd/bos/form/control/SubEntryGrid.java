// Stand-in for the host platform's sub-entry grid.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
