/*
 * Looks up an open form view in the current session by its page id.
 */
package kd.mmc.pdm.common.util;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * 按页面id取当前会话中已打开的界面。
 */
public class FormViewUtil {

    /** 页面id为空或找不到界面时返回空。 */
    public static IFormView getView(String pageId) {
        if (pageId == null || pageId.trim().isEmpty()) {
            return null;
        }
        // The lookup is limited to the session of the current request.
        return SessionManager.getCurrent().getView(pageId);
    }
}
