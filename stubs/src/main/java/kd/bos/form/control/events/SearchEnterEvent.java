// Stand-in for the host platform's search box enter event.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SearchEnterEvent extends EventObject {
    private final String text;
    private final List<String> searchFields;

    public SearchEnterEvent(Object source, String text, List<String> searchFields) {
        super(source);
        this.text = text;
        this.searchFields = searchFields;
    }

    public String getText() {
        return text;
    }

    public List<String> getSearchFields() {
        return searchFields;
    }
}
