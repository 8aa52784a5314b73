package kd.mmc.pdm.formplugin.eco;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 版本升级
 */
public class ECNVersionEdit extends AbstractBillPlugIn {
}
