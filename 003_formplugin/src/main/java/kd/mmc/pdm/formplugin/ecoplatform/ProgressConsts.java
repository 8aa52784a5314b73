/*
 * String keys shared by the ECO platform forms and background tasks. The tasks write OPPROGRESSPRO
 * as 100 on completion and OPEXCEPTION with the error text into a page cache.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

public class ProgressConsts {

	public final static String ENTITY_EFFECTORDERPROGRESS = "pdm_effectorderprogress";
	

	public final static String OPPROGRESSPRO = "opProgressPro";

	public final static String OPPROGRESSSTOP = "opProgressStop";

	public final static String PROGRESSBAR = "progressbarap";

	public final static String LBLPROGRESS = "lblprogress";

	public final static String DEALNUM = "dealnum";

	public final static String ISCOMPLETE = "iscomplete";
	
	public final static String AFTERCONFIRM = "afterconfirm";

	public final static String BFEXCEPTIONTAG = "bfexceptionTag";

	public final static String OPEXCEPTION = "opexception";
	
}
