/*
 * Shared base for super BOM bill edit plugins. It holds class-wide key sets for option controls,
 * tab pages, header fields and material types. These sets are filled once when the class loads and
 * are shared by every instance and subclass. For a given tab page key it returns the toolbar
 * controls to show and, separately, the controls to hide. The hide list is worked out from the
 * bill status and the focused row of the "entry" grid. It also maps tab keys to suffixes and
 * offers guard checks on the view, the model, tab-select events and F7 events.
 */
package kd.mmc.pdm.formplugin.superbom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.mmc.pdm.common.enums.StatusEnum;
import kd.mmc.pdm.common.util.MMCUtils;

/** 描述:
 * 功能: 【制造云-超级物料清单】公共BOMD-RD,BOMF-PM
*/
public class SuperBOMBaseEdit extends AbstractBillPlugIn {
	// 扩展属性按钮部件集合
	protected static Set<String> mOptCtls = new HashSet<String>();
	static {
		// Each option control key ends in "_optctl", the same suffix getPageSuffix gives for the
		// matching-control tab.
		mOptCtls.add("qtyopt_optctl");
		mOptCtls.add("maxqtyopt_optctl");
		mOptCtls.add("minqtyopt_optctl");
		mOptCtls.add("opt_optctl");
		mOptCtls.add("preferopt_optctl");
		mOptCtls.add("mutuexcopt_optctl");
	}
	// 页签集合
	protected static Set<String> mTabPage = new HashSet<String>();
	static {
		// These are the four tab keys that getPageSuffix maps to a suffix; any other key gets an
		// empty suffix there.
		mTabPage.add("tabpage_qtyentry");
		mTabPage.add("tabpage_setupentry");
		mTabPage.add("tabpage_matchctlentry");
		mTabPage.add("tabpage_chararule");
	}
	
	// 集合：表头不现实页签上的功能的字段集合
	protected static Set<String> mTabHeadFields = new HashSet<String>();
	static {
		mTabHeadFields.add("entryseq");
		mTabHeadFields.add("entrymaterial");
		mTabHeadFields.add("entryunit");
		mTabHeadFields.add("entrymaterialname");
		mTabHeadFields.add("entrymaterialmodel");
	}
	
	// 物料类型集合
	protected static Set<String> mMaterialType = new HashSet<String>();
	static {
		// Material type codes are stored as strings, so lookups must pass "4" or "5", not numbers.
		mMaterialType.add("4");
		mMaterialType.add("5");
	}
	
	// 存储更新基本单位对应单据体的字段标识
	protected static final String KEY_BASEUNIT = "baseunit";
	
	/**
	 * 功能:获取指定页签的工具栏上需要显示的按钮标识集合
	 * 1.根据pageKey 返回需要设置可见的按钮集合
	 * 2.如果该页签没有按钮需要控制可见性，那么返回空集合
	 * @param tabPageKey
	 * @return 需求标识集合
	 */
	protected List<String> getOprVisibleCtls(String tabPageKey) {
		// The list starts empty, so a tab with no controlled buttons gets an empty list rather
		// than null.
		List<String> oprCtl = new ArrayList<String>();
		// A switch on a String throws NullPointerException when tabPageKey is null.
		switch (tabPageKey) {
		case "tabpage_matchctlentry":
			oprCtl.add("acptbi_mathctlentry_prev");
			oprCtl.add("acptbi_mathctlentry_next");
			oprCtl.add("flex_matchctlentry");
			break;
		case "tabpage_chararule":
			// The characteristic-rule tab replaces the empty list with its five keys of previous,
			// next, new, delete and the flex panel.
			oprCtl = getCharaRuleVisibleCtls();
			break;

		default:
			break;
		}
		return oprCtl;
	}

	/**
	 * 功能:获取需要设置可见性的工具栏按钮标识
	 * @return
	 */
	private List<String> getCharaRuleVisibleCtls(){
		List<String> oprCtl = new ArrayList<String>();
		oprCtl.add("acptbi_chararule_prev");
		oprCtl.add("acptbi_chararuley_next");
		oprCtl.add("acptbi_chararule_new");
		oprCtl.add("acptbi_chararule_delete");
		oprCtl.add("flex_chararule");
		return oprCtl;
	}
	
	/**
	 * 功能:获取指定页面上的工具栏上的按钮是否需要隐藏按钮标识集合
	 * 1.根据页签获取对应的页签上工具栏按钮的标识
	 * 2.如果该页签没有控制的按钮，那么返回空集合
	 * @param tabPageKey 页签标识
	 * @return 按钮标识集合
	 */
	protected List<String> getOprHideCtls(String tabPageKey){
		List<String> oprCtls = new ArrayList<String>();
		IFormView fv = this.getView();
		IDataModel dm = fv.getModel();
		// 获取单据状态
		String status = MMCUtils.getDataModelStringData(dm,"status",StatusEnum.SAVED.getValue());
		// 判断单据状态
		Boolean submitOrAudit = status.equals(StatusEnum.SUBMITED.getValue())||status.equals(StatusEnum.AUDITED.getValue());
		// 获取单据体行号
		int entryRowIndex = this.getEntryRowIndex();
		switch (tabPageKey) {
		case "tabpage_matchctlentry":
			oprCtls = this.getMatchHideCtl(entryRowIndex);
			break;
		case "tabpage_chararule":
			oprCtls = this.getCharaRuleHideCtl(submitOrAudit, entryRowIndex);
			break;
		default:
			break;
		}
		return oprCtls;
	}

	/**
	 * 功能:配套性控制
	 * @param entryRowIndex 行号
	 * @return
	 */
	private List<String> getMatchHideCtl(int entryRowIndex){
		List<String> oprCtls = new ArrayList<String>();
		// The match tab hides its flex panel only when no row is focused; bill status plays no
		// part here.
		if (entryRowIndex < 0) {
			oprCtls.add("flex_matchctlentry");
		}
		return oprCtls;
	}
	
	/**
	 * 功能:特性规则按钮的可见性
	 * @param submitOrAudit 单据状态是否是已审核或已提交
	 * @param entryRowIndex 行号
	 * @return
	 */
	private List<String> getCharaRuleHideCtl(Boolean submitOrAudit,int entryRowIndex){
		List<String> oprCtls = new ArrayList<String>();// 需要隐藏的按钮标识
		// Example: an audited bill with row 2 focused hides new and delete only, while a saved
		// bill with no focused row hides only flex_chararule.
		if (submitOrAudit) {
			oprCtls.add("acptbi_chararule_new");
			oprCtls.add("acptbi_chararule_delete");
		}
		if (entryRowIndex < 0) {
			oprCtls.add("flex_chararule");
		}
		return oprCtls;
	}
	
	/**
	 * 功能:获取单据体当前选择的行号
	 * @return
	 */
	protected int getEntryRowIndex() {
		// Stays -1 when the "entry" control or its grid state is missing, which the hide rules
		// treat as no row selected.
		int entryRowIndex = -1;
		// 获取单据体部件
		EntryGrid entryGrid = (EntryGrid)  this.getControl("entry");
		AbstractGrid.GridState entryGS = null;
		if (StringUtils.isNotBlank(entryGrid)) {
			entryGS = entryGrid.getEntryState();
		}
		if (entryGS != null) {
			// 获取当前行号
			entryRowIndex = entryGS.getFocusRow();
		}
		return entryRowIndex;
	}

	/**
	 * 获取页签后缀-根据实体编码+页签标识
	 * @param tabPageKey 页签标识
	 * @return
	 */
	protected String getPageSuffix(String tabPageKey) {
		// Unknown tab keys give an empty suffix, so a key built from it has no tab part.
		String suffix = "";
		switch (tabPageKey) {
		case "tabpage_qtyentry":// 用量
			suffix = "_qty";
			break;
		case "tabpage_setupentry":// 装配特性
			suffix = "_set";
			break;
		case "tabpage_matchctlentry":// 配套性
			suffix = "_optctl";
			break;
		case "tabpage_chararule":// 特性规则
			suffix = "_rulctl";
			break;
		default:
			break;
		}
		return suffix;
	}
	
	// 判断view和dataModel不等于空 false:空
	protected Boolean checkViewNotNull() {
		Boolean checkViewNotNull = true;
		IFormView fv = this.getView();
		// Reports false when there is no view or the view has no model; both event guards below
		// rely on this.
		if (fv == null || fv.getModel() == null) {
			checkViewNotNull = false;
		}
		return checkViewNotNull;
	}
	
	// 验证转换有效 false:无效
	protected Boolean validTabSelected(TabSelectEvent evt) {
		Boolean validTabSelected = true;
		// Invalid when the event is blank, the view or model is missing, or the selected tab key
		// is blank.
		if (StringUtils.isBlank(evt) || !checkViewNotNull()
				|| (StringUtils.isNotBlank(evt) && StringUtils.isBlank(evt.getTabKey()))) {
			validTabSelected = false;
		}
		return validTabSelected;
	}
	
	// 验证过滤条件 false:无效
	protected Boolean valideBeforeF7Select(BeforeF7SelectEvent evt) {
		Boolean valideBeforeF7Select = true;
		if (evt == null) {
			return false;
		}
		if (!this.checkViewNotNull()) {
			return false;
		}
		
		// 获取弹出列表的对象LIST
		FormShowParameter fsp = evt.getFormShowParameter();
		// Only list-style F7 pop-ups carry a filter parameter; any other show parameter leaves lsp
		// null and fails the check.
		ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
		// 获取过滤条件
		ListFilterParameter lfp = (lsp == null) ? null : lsp.getListFilterParameter();
		// The check passes only when the event, the view and model, and a list filter parameter
		// are all present.
		if (StringUtils.isBlank(lfp)) {
			valideBeforeF7Select = false;
		}
		return valideBeforeF7Select;
	}
}
