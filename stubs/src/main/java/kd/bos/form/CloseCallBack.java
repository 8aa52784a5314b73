// Stand-in for the host platform's close callback: the plug-in and action id told when a child form closes.
package kd.bos.form;

public class CloseCallBack implements java.io.Serializable {
    private Object plugin;
    private String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
