// Stand-in for the host platform's search box listener.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);

    default java.util.List<String> getSearchList(SearchEnterEvent evt) {
        return null;
    }

    default java.util.List<Object> getComPlexSearchList(SearchEnterEvent evt) {
        return null;
    }
}
