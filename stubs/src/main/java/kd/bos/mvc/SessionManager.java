// Stand-in for the host platform's session manager: finds an open page of the current client session by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Session;

public class SessionManager {
    private static Session current;
    private final Session session;

    private SessionManager(Session session) {
        this.session = session;
    }

    /** Called by the host when a client session starts. */
    public static void setCurrent(Session session) {
        current = session;
    }

    public static SessionManager getCurrent() {
        return new SessionManager(current);
    }

    public IFormView getView(String pageId) {
        return session == null ? null : session.page(pageId);
    }
}
