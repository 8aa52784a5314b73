// Stand-in for the host platform's tab container: keeps the current tab page.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listen(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        state.put("tab", tabKey);
    }

    public void selectTab(String tabKey) {
        activeTab(tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
