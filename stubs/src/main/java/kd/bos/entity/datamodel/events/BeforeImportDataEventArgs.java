// Stand-in for the host platform's event sent before one row is imported (a cancel skips it).
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.CancelEvent;

public class BeforeImportDataEventArgs extends CancelEvent {
    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    private boolean fireAfterImportData = true;
    private final List<String> cancelMessages = new ArrayList<>();

    public void setFireAfterImportData(boolean fire) {
        fireAfterImportData = fire;
    }

    public void setCancelMessages(int rowIndex, int errorType, List<String> messages) {
        cancelMessages.addAll(messages);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
