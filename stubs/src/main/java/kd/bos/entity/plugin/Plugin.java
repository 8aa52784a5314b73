// Stand-in for the host platform's plug-in declaration: a class name, enabled or not.
package kd.bos.entity.plugin;

public class Plugin implements java.io.Serializable {
    private String className;
    private boolean enabled = true;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
