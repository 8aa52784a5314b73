/*
 * List plugin whose data-binding hook only runs the base behaviour.
 */
package kd.mmc.pdm.formplugin.eco;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;

public class ECOList extends AbstractListPlugin {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

}
