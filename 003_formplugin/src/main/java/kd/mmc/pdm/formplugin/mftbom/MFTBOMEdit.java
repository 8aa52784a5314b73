/*
 * Holds string keys grouped by name prefix: PROP_ and PRO_ for fields and entries, OPERATION_ for
 * operations, and TBI_, TAB_, TABPAGE_, FLEX_, ACP_ and ACPP_ for toolbar items, tabs and panels.
 * Every member is a public static final String, and there are no methods or state. Each is a
 * compile-time constant, so Java copies its value into every class that reads it, and changing a
 * value means recompiling those classes too.
 */
package kd.mmc.pdm.formplugin.mftbom;

/**
 * MFTBOM Constants
 */
public class MFTBOMEdit {
	/* field */
	/** group */
	public static final String PROP_GROUP = "group"; // 集团;
	/**
	 * As with the other PROP_ keys here, the value is the constant name without PROP_, in
	 * lowercase; matches on these strings are exact and case-sensitive.
	 */
	public static final String PROP_TYPE = "type";
	public static final String PROP_MATERIAL = "material";
	/**
	 * "material" and "materialid" are two separate keys, so code must use the one it means.
	 */
	public static final String PROP_MATERIALID = "materialid";
	public static final String PROP_ISCOPRODUCT = "iscoproduct";
	public static final String PROP_AUXPROPERTY = "auxproperty";
	public static final String PROP_VERSION = "version";
	public static final String PROP_REPLACENO = "replaceno";
	public static final String PROP_YIELDRATE = "yieldrate";
	public static final String PROP_ECNVERSION = "ecnversion";
	public static final String PROP_STATUS = "status";
	public static final String PROP_ENABLE = "enable";
	/** entry */
	public static final String PROP_ENTRY = "entry";
	/** qtyentry */
	public static final String PROP_QTYENTRY = "qtyentry";
	/** setupentry */
	public static final String PROP_SETUPENTRY = "setupentry";
	/** entryseq */
	public static final String PROP_ENTRYSEQ = "entryseq";
	/**
	 * Field keys for the "entry" entry all start with "entry" in their value, so each differs from
	 * the entry key itself only by what follows.
	 */
	public static final String PROP_ENTRYOPERATIONNUMBER = "entryoperationnumber";
	public static final String PROP_ENTRYMATERIAL = "entrymaterial";
	public static final String PROP_ENTRYQTY = "entryqty";
	public static final String PROP_ENTRYUNIT = "entryunit";
	public static final String PROP_ENTRYVERSION = "entryversion";
	public static final String PROP_ENTRYTYPE = "entrytype";
	public static final String PROP_ENTRYMATERIALNAME = "entrymaterialname";
	public static final String PROP_ENTRYMATERIALMODEL = "entrymaterialmodel";
	public static final String PROP_ENTRYQTYTYPE = "entryqtytype";
	public static final String PROP_ENTRYQTYNUMERATOR = "entryqtynumerator";
	public static final String PROP_ENTRYQTYDENOMINATOR = "entryqtydenominator";
	public static final String PROP_ENTRYSCRAPRATE = "entryscraprate";
	public static final String PROP_ENTRYLEADTIME = "entryleadtime";
	public static final String PROP_ENTRYTIMEUNIT = "entrytimeunit";
	public static final String PROP_ENTRYAUXPROPERTY = "entryauxproperty";
	public static final String PROP_ENTRYOWNER = "entryowner";
	public static final String PROP_ENTRYOWNERTYPE = "entryownertype";
	public static final String PROP_ENTRYISKEY = "entryiskey";
	public static final String PROP_ENTRYISSTOCKALLOC = "entryisstockalloc";
	public static final String PROP_ENTRYISSUEMODE = "entryissuemode";
	public static final String PROP_ENTRYLOCATION = "entrylocation";
	public static final String PROP_ENTRYSUPPLYTYPE = "entrysupplytype";
	public static final String PROP_ENTRYSUPPLYORG = "entrysupplyorg";
	public static final String PROP_ENTRYSUPPLYMODE = "entrysupplymode";
	public static final String PROP_ENTRYWAREHOUSE = "entrywarehouse";
	public static final String PROP_ENTRYOUTWAREHOUSE = "entryoutwarehouse";
	public static final String PROP_ENTRYOUTORG = "entryoutorg";
	/**
	 * Valid and invalid date pairs also appear under the ECN, date, qty and cop entry prefixes;
	 * code must pick the pair that matches the entry it reads.
	 */
	public static final String PROP_ENTRYVALIDDATE = "entryvaliddate";
	public static final String PROP_ENTRYINVALIDDATE = "entryinvaliddate";
	public static final String PROP_ENTRYMATERIALATTR = "entrymaterialattr";
	public static final String PROP_ENTRYISJUMPLEVEL = "entryisjumplevel";
	public static final String PROP_ENTRYISBACKFLUSH = "entryisbackflush";
	public static final String PROP_ENTRYISREPLACEPLANMM = "entryisreplaceplanmm";
	public static final String PROP_ENTRYREPLACEPLAN = "entryreplaceplan";
	public static final String PROP_ENTRYREPLACEPLANNAME = "entryreplaceplanname";
	public static final String PROP_ENTRYREPLACEPLANSTRATEGY = "entryreplaceplanstrategy";
	public static final String PROP_ENTRYREMARK = "entryremark";
	public static final String PROP_ENTRYECN = "entryecn";
	public static final String PROP_ENTRYECNVALIDDATE = "entryecnvaliddate";
	public static final String PROP_ENTRYECNINVALIDDATE = "entryecninvaliddate";
	public static final String PROP_ENTRYFIXSCRAP = "entryfixscrap";
	/**
	 * The "_r" keys are distinct from "entrymaterialmodel" and "entrymaterialname" above, and both
	 * pairs exist side by side.
	 */
	public static final String PROP_ENTRYMATERIALMODEL_R = "entrymaterialmodel_r";
	public static final String PROP_ENTRYMATERIALNAME_R = "entrymaterialname_r";

	/* toolbar */
	public static final String OPERATION_NEW = "new";
	/**
	 * OPERATION_ENTRYNEW below has the value "newentry", with the words in the reverse order of
	 * its name.
	 */
	public static final String OPERATION_SAVE = "save";
	public static final String OPERATION_SUBMIT = "submit";
	public static final String OPERATION_UNSUBMIT = "unsubmit";
	public static final String OPERATION_AUDIT = "audit";
	public static final String OPERATION_UNAUDIT = "unaudit";
	public static final String OPERATION_COPY = "copy";
	public static final String OPERATION_PREVENTRY = "preventry";
	public static final String OPERATION_NEXTENTRY = "nextentry";
	public static final String OPERATION_ENTRYNEW = "newentry";
	public static final String BAR_TREEMAINTAIN = "bar_treemaintain";
	public static final String TAB_ENTRY = "tab_entry";
	public static final String FLEX_DATEENTRY = "flex_dateentry";
	public static final String FLEX_QTYENTRY = "flex_qtyentry";
	public static final String FLEX_SETUPENTRY = "flex_setupentry";
	public static final String ACP_ENTRY = "acp_entry";
	/**
	 * The TBI_ values begin with "acptbi_" although the names begin with TBI_; search for the
	 * value when tracing where a toolbar item is used.
	 */
	public static final String TBI_ENTRYNEW = "acptbi_entry_new";
	public static final String TBI_ENTRYDELETE = "acptbi_entry_delete";

	/* container */
	public static final String TAB_MAIN = "tab_main";

	/* tabPage */
	public static final String TABPAGE_BASEINFO = "tabpage_baseinfo";
	public static final String TABPAGE_ENTRY = "tabpage_entry";
	/**
	 * FLEX_ENTRYCONTROL sits among the tab-page keys, but its value starts with "flex_".
	 */
	public static final String FLEX_ENTRYCONTROL = "flex_entrycontrol";
	public static final String TABPAGE_DATEENTRY = "tabpage_dateentry";
	public static final String TABPAGE_QTYENTRY = "tabpage_qtyentry";
	public static final String TABPAGE_SETUPENTRY = "tabpage_setupentry";
	public static final String TABPAGE_ENTRYCONTROL = "tabpage_entrycontrol";

	// EBOM对应的行Key
	public static final String PROP_QTYENTRYKEY = "qtyentrykey";
	public static final String PROP_SETUPENTRYKEY = "setupentrykey";

	/* replace */
	public static final String TBL_replace = "tblreplace";
	/* 工序版BOM */
	public static final String PRO_FPARENTID = "processseq";// 页签
	/**
	 * PRO_FPARENTID above has the value "processseq", and its trailing comment calls it a tab.
	 */
	public static final String PRO_OPERATION = "operation";
	public static final String PRO_OPERATIONNO = "operationno";
	public static final String PRO_WORKCENTER = "workcenter";
	public static final String PRO_NUMBER = "number";
	public static final String PRO_ENTRYPROCESSSEQCTRL = "entryprocessseq_ctrl";
	public static final String PRO_BOMMATERIALUNIT = "bommaterialunit";

	/* 工序版EBOM/子项 */
	public static final String PRO_ENTRYNUMBER = "entrynumber";
	/**
	 * PRO_ENTRYNUMBER above uses the PRO_ prefix, though its value "entrynumber" follows the
	 * pattern of the entry field keys.
	 */
	public static final String PROP_DATEENTRY = "dateentry";
	public static final String PROP_DATEENTRYECDATE = "dateentryecdate";
	public static final String PROP_DATEENTRYECTYPE = "dateentryectype";
	public static final String PROP_DATEENTRYECONUMBER = "dateentryeconumber";
	public static final String PROP_DATEENTRYINVALIDDATE = "dateentryinvaliddate";
	public static final String PROP_DATEENTRYVALIDDATE = "dateentryvaliddate";
	public static final String PROP_QTYENTRYAUXPROPERTY = "qtyentryauxproperty";
	/**
	 * The qty entry keeps batch start and end quantities, and numerator and denominator, as
	 * separate keys.
	 */
	public static final String PROP_QTYENTRYISSTEPFIX = "qtyentryisstepfix";
	public static final String PROP_QTYENTRYBATCHSTARTQTY = "qtyentrybatchstartqty";
	public static final String PROP_QTYENTRYBATCHENDQTY = "qtyentrybatchendqty";
	public static final String PROP_QTYENTRYINVALIDDATE = "qtyentryinvaliddate";
	public static final String PROP_QTYENTRYMATERIAL = "qtyentrymaterial";
	public static final String PROP_QTYENTRYFIXSCRAP = "qtyentryfixscrap";
	public static final String PROP_QTYENTRYQTYNUMERATOR = "qtyentryqtynumerator";
	public static final String PROP_QTYENTRYQTYDENOMINATOR = "qtyentryqtydenominator";
	public static final String PROP_QTYENTRYSCRAPRATE = "qtyentryscraprate";
	public static final String PROP_QTYENTRYVALIDDATE = "qtyentryvaliddate";
	/**
	 * These values share the "setupentry" prefix with PROP_SETUPENTRY, while PROP_SETUPENTRYKEY is
	 * a separate key, "setupentrykey".
	 */
	public static final String PROP_SETUPENTRYQTY = "setupentryqty";
	public static final String PROP_SETUPENTRYSETUPLOCATION = "setupentrysetuplocation";
	public static final String PROP_SETUPENTRYREMARK = "setupentryremark";
	/* 工序版配方 */
	public static final String TABPAGE_COPENTRY = "tabpage_copentry";// 配方tab
	public static final String PROP_COPENTRY = "copentry";// 配方LIST
	public static final String PROP_COPENTRYMATERIAL = "copentrymaterial";//物料
	public static final String PROP_COPENTRYQTY = "copentryqty";//用量
	/**
	 * Unlike its neighbours, PROP_COPENTRYTYPE has no trailing label.
	 */
	public static final String PROP_COPENTRYTYPE = "copentrytype";
	public static final String PROP_COPENTRYUNIT = "copentryunit";//单位
	public static final String PROP_COPENTRYVALIDDATE = "copentryvaliddate";//起始日期
	public static final String PROP_COPENTRYINVALIDDATE = "copentryinvaliddate";//截止日期
	public static final String PROP_COPENTRYOPERATION = "copentryoperation";//工序
	public static final String PROP_COPENTRYREMARK = "copentryremark";//备注
	/**
	 * These follow the acptbi_<entry>_new and acptbi_<entry>_delete pattern of TBI_ENTRYNEW and
	 * TBI_ENTRYDELETE.
	 */
	public static final String TBI_COPENTRYNEW = "acptbi_copentry_new";
	public static final String TBI_COPENTRYDELETE = "acptbi_copentry_delete";

	/**
	 * The ACPP_ keys use the suffixes dateentry, entrycontrol, qtyentry and setupentry, which also
	 * appear in the TABPAGE_ keys.
	 */
	public static final String ACPP_DATEENTRY = "acpp_dateentry";
	public static final String ACPP_ENTRYCONTROL = "acpp_entrycontrol";
	public static final String ACPP_QTYENTRY = "acpp_qtyentry";
	public static final String ACPP_SETUPENTRY = "acpp_setupentry";

}
