package kd.mmc.pdm.formplugin.eco;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 工程变更单
 */
public class ECReasonEdit extends AbstractBillPlugIn {
}
