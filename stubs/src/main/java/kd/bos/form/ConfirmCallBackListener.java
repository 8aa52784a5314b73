// Stand-in for the host platform's confirm callback: the callback id and the plug-in told of the answer.
package kd.bos.form;

public class ConfirmCallBackListener {
    private String callBackId;
    private Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }
}
