// Stand-in for the host platform's report event FormatShowFilterEvent.
package kd.bos.report.events;

import java.util.EventObject;

public class FormatShowFilterEvent extends EventObject {
    public FormatShowFilterEvent(Object source) {
        super(source);
    }

    private String formatedFilterString;

    public String getFormatedFilterString() {
        return formatedFilterString;
    }
}
