// Stand-in for the host platform's client session: the open pages, what they showed, and the confirm waiting for an answer.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;

public class Session {
    /** Open pages, the last one is the page the user works on. */
    public final List<FormView> pages = new ArrayList<>();
    /** What the pages showed since the last command. */
    public final List<String> log = new ArrayList<>();
    FormView confirmView;
    ConfirmCallBackListener confirmListener;
    MessageBoxOptions confirmOptions;

    {
        kd.bos.mvc.SessionManager.setCurrent(this);
    }

    public FormView current() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    /** The open page of this page id, or null. */
    public FormView page(String pageId) {
        return pages.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    public void log(String line) {
        log.add(line);
    }

    public String drain() {
        StringBuilder sb = new StringBuilder();
        log.forEach(l -> sb.append(l).append('\n'));
        log.clear();
        return sb.toString();
    }
}
