// Stand-in for the host platform's form control: one per key, keeps what plug-ins set on it and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control implements java.io.Serializable {
    protected String key;
    protected IFormView view;
    /** What plug-ins set on the control (visible, enable, text, mustinput, ...), shown by the console. */
    protected final Map<String, Object> state = new LinkedHashMap<>();
    protected final List<Object> listeners = new ArrayList<>();

    /** A control travels (in a serialized event or show parameter) as its page and key, and comes back as that page's control. */
    protected Object writeReplace() {
        return new Ref(view.getPageId(), key);
    }

    private static final class Ref implements java.io.Serializable {
        private final String pageId;
        private final String key;

        Ref(String pageId, String key) {
            this.pageId = pageId;
            this.key = key;
        }

        private Object readResolve() {
            return kd.bos.mvc.SessionManager.getCurrent().getView(pageId).getControl(key);
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public Map<String, Object> getState() {
        return state;
    }

    public List<Object> getListeners() {
        return listeners;
    }

    /** The event to the listeners of a kind. */
    public <T> void fire(Class<T> kind, Consumer<T> event) {
        for (Object l : new ArrayList<>(listeners)) {
            if (kind.isInstance(l)) {
                event.accept(kind.cast(l));
            }
        }
    }

    protected void listen(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addClickListener(ClickListener listener) {
        listen(listener);
    }

    public void setVisible(boolean visible) {
        state.put("visible", visible);
    }

    public void setEnable(boolean enable) {
        state.put("enable", enable);
    }

    public void setText(String text) {
        state.put("text", text);
    }

    public void setFocus(boolean focus) {
    }

    /** Above 0 while the control is shown. */
    public int getVisibleIntegerVal() {
        return Boolean.FALSE.equals(state.get("visible")) ? 0 : 1;
    }
}
