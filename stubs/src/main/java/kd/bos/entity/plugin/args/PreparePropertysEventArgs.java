// Stand-in for the host platform's onPreparePropertys event: the fields the plug-in wants loaded (the stand-in store loads all of them).
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
