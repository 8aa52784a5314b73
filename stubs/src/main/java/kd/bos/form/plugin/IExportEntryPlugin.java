// Stand-in for the host platform's entry grid export plug-in.
package kd.bos.form.plugin;

public interface IExportEntryPlugin {
    default void afterExportEntry(AfterExportEntryEvent e) {
    }
}
