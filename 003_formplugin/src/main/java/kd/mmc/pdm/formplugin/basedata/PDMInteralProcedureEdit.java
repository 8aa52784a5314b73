package kd.mmc.pdm.formplugin.basedata;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * pdm_internalprocedure-内部工序
 */
public class PDMInteralProcedureEdit extends AbstractBillPlugIn {
}
