/*
 * Bill plugin for F7 selection whose beforeF7Select leaves every event unchanged, so selections
 * proceed without added filters.
 */
package kd.mmc.pdm.formplugin.basedata;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class PDMProcessrouteReplaceEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }
}
