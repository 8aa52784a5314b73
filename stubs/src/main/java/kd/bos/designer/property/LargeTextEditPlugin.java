// Stand-in for the host platform's large-text editor form plug-in: a plain form plug-in.
package kd.bos.designer.property;

import kd.bos.form.plugin.AbstractFormPlugin;

public class LargeTextEditPlugin extends AbstractFormPlugin {
}
