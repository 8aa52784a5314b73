// Stand-in for the host platform's form service: runs client actions on an open page, as the client would send them.
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;

public final class FormService {
    private FormService() {
    }

    /**
     * Actions [{"key", "methodName", "args"}]: each calls the method of that name on the page's control with the args.
     * The result lists what each returned, or {"showErrMsg": message} where it failed (shown on the page too).
     */
    public static String batchInvokeAction(String pageId, String actions) {
        FormView v = (FormView) SessionManager.getCurrent().getView(pageId);
        JSONArray results = new JSONArray();
        for (Object o : JSON.parseArray(actions)) {
            JSONObject a = (JSONObject) o;
            Object[] args = a.getJSONArray("args") == null ? new Object[0] : a.getJSONArray("args").toArray();
            try {
                results.add(call(v.getControl(a.getString("key")), a.getString("methodName"), args));
            } catch (RuntimeException e) {
                JSONObject err = new JSONObject();
                err.put("showErrMsg", e.getMessage());
                results.add(err);
                v.showErrorNotification(e.getMessage());
            }
        }
        return results.toJSONString();
    }

    private static Object call(Control c, String method, Object[] args) {
        for (Method m : c.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(c, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("control " + c.getKey() + " has no " + method);
    }
}
