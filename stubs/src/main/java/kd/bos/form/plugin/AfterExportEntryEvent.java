// Stand-in for the host platform's event sent after an entry grid was exported to a file.
package kd.bos.form.plugin;

import java.util.EventObject;

public class AfterExportEntryEvent extends EventObject {
    private String fileName;

    public AfterExportEntryEvent(Object source, String fileName) {
        super(source);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
