/*
 * Keeps one initialization checklist row per item per organization in the pdm_initdata entity and
 * runs those items. getInitItemData builds the item list for an organization, inserts missing
 * rows, refreshes rows still pending, and deletes rows for items no longer listed. getTipMsg
 * collects warnings before a run. execInitData then dispatches each chosen row by its number to an
 * Impl class, records success as status "B" or failure as "C" with a message, and saves the rows.
 * Each Impl is checked with checkData before anything is executed, so a failed check leaves that
 * item's data untouched.
 */
package kd.mmc.pdm.business.init;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.init.impl.AbstractInitBaseImpl;
import kd.mmc.pdm.business.init.impl.BizPlanInitImpl;
import kd.mmc.pdm.business.init.impl.CalPlanConfigInitImpl;
import kd.mmc.pdm.business.init.impl.EcoProgramPlanInitImpl;
import kd.mmc.pdm.business.init.impl.MatchFilterlInitImpl;
import kd.mmc.pdm.business.init.impl.ResourceModelInitImpl;
import kd.mmc.pdm.common.bom.init.InitConsts;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

public class InitDataUtils {

	/**
	 * Resource app key passed to every ResManager.loadKDString call so the localized texts resolve
	 * within this module.
	 */
	public static final String KEY_APP = "mmc-pdm-business";

	// 获取当前用户有权限的组织集合
	public static Set<Long> getOrgIdSet() {
		// The result is the intersection of three filters: organizations from the plan view,
		// enabled organizations, and, unless the user has permission on all organizations, the
		// organizations the user holds the given permission on for pdm_initdata.
		Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
		Long uid = RequestContext.get().getCurrUserId();
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(uid,
				BizAppServiceHelp.getAppIdByAppNumber("pdm"), "pdm_initdata", "40ANFWHX7BDE");
		List<QFilter> qfilters = new ArrayList<>(3);
		QFilter permFilter = null;
		// With full organization permission no id filter is added, so only the enable and
		// plan-view filters narrow the query.
		if (!result.hasAllOrgPerm()) {
			permFilter = new QFilter("id", "in", result.getHasPermOrgs());
			qfilters.add(permFilter);
		}
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter pkFilter = new QFilter("id", "in", orgIds);
		qfilters.add(enableFilter);
		qfilters.add(pkFilter);
		DynamicObjectCollection coll = QueryServiceHelper.query("bos_org", "id", qfilters.toArray(new QFilter[] {}));
		return coll.stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
	}

	// 是否为集团
	public static boolean isRootOrg(Long orgId) {
		// Calling equals on the constant means a null orgId just yields false instead of throwing.
		return InitConsts.ROOTORGID.equals(orgId);
	}

	// 封装查询字段
	private static String getSelectProperties() {
		// Comma-separated field list shared by both load calls; rows loaded with it are modified
		// and saved again, so it must include every field that updateInitData and setResult write.
		StringBuilder sql = new StringBuilder();
		sql.append("id");
		sql.append(",org");
		sql.append(",number");
		sql.append(",initstatus");
		sql.append(",inituser");
		sql.append(",inititem");
		sql.append(",inititemdesc");
		sql.append(",initresult");
		sql.append(",initdate");
		sql.append(",orderseq");
		return sql.toString();
	}

	// 封装初始化数据
	private static List<Map<String, String>> buildInitItemData(boolean isRootOrg, Set<String> checkItemSet) {

		// Each entry is a map with the keys inititem, inititemdesc and number. The list order
		// later becomes orderseq, which execInitData uses to run the items in sequence.
		List<Map<String, String>> itemList = new ArrayList<>(16);
		String inititem;
		String inititemdesc;
		// 如果是集团才显示资源模型的的相关初始化
		if (isRootOrg) {
			inititem = ResManager.loadKDString("资源模型初始化", "InitDataUtils_01", KEY_APP);
			inititemdesc = ResManager.loadKDString("展开资源模型及其需要的实体字段映射、算法注册模型、数据源的初始设置",
					"InitDataUtils_02", KEY_APP);
			itemList.add(buildInitItemDataMap(inititem, inititemdesc, "item01"));
			// checkItemSet is filled as an output parameter; getInitItemData uses it to tell which
			// stored rows are still valid.
			checkItemSet.add("item01");
		}

		inititem = ResManager.loadKDString("业务方案配置初始化", "InitDataUtils_03", KEY_APP);
		inititemdesc = ResManager.loadKDString("生成业务方案配置初始化私有数据", "InitDataUtils_04", KEY_APP);
		itemList.add(buildInitItemDataMap(inititem, inititemdesc, "item02"));
		checkItemSet.add("item02");

		inititem = ResManager.loadKDString("计算方案配置初始化", "InitDataUtils_05", KEY_APP);
		inititemdesc = ResManager.loadKDString("生成计算方案配置初始化私有数据", "InitDataUtils_06", KEY_APP);
		itemList.add(buildInitItemDataMap(inititem, inititemdesc, "item03"));
		checkItemSet.add("item03");

		inititem = ResManager.loadKDString("评估方案初始化", "InitDataUtils_07", KEY_APP);
		inititemdesc = ResManager.loadKDString("产生工程变更评估方案、工程变更影响范围的初始设置数据", "InitDataUtils_08",
                KEY_APP);
		itemList.add(buildInitItemDataMap(inititem, inititemdesc, "item04"));
		checkItemSet.add("item04");

		inititem = ResManager.loadKDString("工程变更匹配维度初始化", "InitDataUtils_09", KEY_APP);
		inititemdesc = ResManager.loadKDString("产生工程变更匹配维度的初始设置", "InitDataUtils_10", KEY_APP);
		itemList.add(buildInitItemDataMap(inititem, inititemdesc, "item05"));
		checkItemSet.add("item05");
		return itemList;
	}

	// 将数据封装入MAP里
	private static Map<String, String> buildInitItemDataMap(String inititem, String inititemdesc, String number) {
		Map<String, String> itemMap = new HashMap<>(16);
		itemMap.put("inititem", inititem);
		itemMap.put("inititemdesc", inititemdesc);
		itemMap.put("number", number);
		return itemMap;
	}

	// 获取初始化数据,如果存在且没有初始化完成，则更新；否则新增
	public static void getInitItemData(Long orgId) {

		// Synchronizes the stored checklist rows of one organization with the current item list.
		// Items are matched by number: a missing item gets a new row with status "A"; an existing
		// row is refreshed only if its status is neither "B" nor "C".
		DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
		QFilter qfilter = new QFilter("org", "=", orgId);
		String selectProperties = getSelectProperties();
		DynamicObject[] datas = BusinessDataServiceHelper.load("pdm_initdata", selectProperties,
				new QFilter[] { qfilter });
		Set<Long> deleteIdSet = new HashSet<>(16);
		DynamicObject data;
		String number;
		boolean isRootOrg = isRootOrg(orgId);
		Set<String> checkItemSet = new HashSet<>(16);
		// The index plus one becomes orderseq, so the sequence shifts with the organization. For
		// the root organization item02 gets 2. For any other organization item02 gets 1, because
		// item01 is absent.
		List<Map<String, String>> itemList = buildInitItemData(isRootOrg, checkItemSet);
		List<DynamicObject> dataList = new ArrayList<>(16);
		for (int i = 0; i < itemList.size(); i++) {
			Map<String, String> itemMap = itemList.get(i);
			number = itemMap.get("number");
			data = getExistsInitData(datas, number);
			if (data == null) {
				data = addInitData(org, itemMap, i + 1);
			} else {
				// Rows that already ran, whether they succeeded or failed, keep their result, text
				// and order, and are not saved again.
				if (checkIsInit(data) || checkIsFail(data))
					continue;
				updateInitData(data, itemMap, i + 1);
			}
			dataList.add(data);
		}
		// 保存数据
		if (!dataList.isEmpty()) {
			// The save runs only when at least one row was added or refreshed.
			SaveServiceHelper.save(dataList.toArray(new DynamicObject[dataList.size()]));
		}

		// 删除那些存储在系统中，而没有在以上数据里的项点的数据
		for (DynamicObject data1 : datas) {
			// This is checked against the full loaded array, so skipped "B" and "C" rows are kept
			// as long as their number is still listed. Only numbers outside the current list are
			// deleted.
			if (!checkItemSet.contains(data1.getString("number"))) { 
				deleteIdSet.add((Long) data1.getPkValue());
			}
		}
		if (!deleteIdSet.isEmpty()) {
			DeleteServiceHelper.delete("pdm_initdata", new QFilter[] { new QFilter("id", "in", deleteIdSet) });
		}
	}

	private static boolean checkIsInit(DynamicObject data) {
		// "B" is the status setResult writes on success.
		return "B".equals(data.getString("initstatus"));
	}

	private static boolean checkIsFail(DynamicObject data) {
		// "C" is the status setResult writes on failure.
		return "C".equals(data.getString("initstatus"));
	}

	// 新增一条初始化数据
	private static DynamicObject addInitData(DynamicObject org, Map<String, String> itemMap, int orderSeq) {
		DynamicObject data;
		data = BusinessDataServiceHelper.newDynamicObject("pdm_initdata");
		data.set("org", org);
		data.set("number", itemMap.get("number"));
		data.set("initstatus", "A");
		// A new row starts with user 0, an empty result and no date; setResult fills these when
		// the item runs.
		data.set("inituser", 0L);
		data.set("inititem", itemMap.get("inititem"));
		data.set("inititemdesc", itemMap.get("inititemdesc"));
		data.set("initresult", "");
		data.set("initdate", null);
		data.set("orderseq", orderSeq);
		return data;
	}

	// 更新一条初始化数据
	private static void updateInitData(DynamicObject data, Map<String, String> itemMap, int orderSeq) {
		// Status is left unchanged here. Only rows that are neither "B" nor "C" reach this method,
		// so they stay pending while their texts and order are refreshed.
		data.set("number", itemMap.get("number"));
		data.set("inituser", 0L);
		data.set("inititem", itemMap.get("inititem"));
		data.set("inititemdesc", itemMap.get("inititemdesc"));
		data.set("initresult", "");
		data.set("initdate", null);
		data.set("orderseq", orderSeq);
	}

	// 获取已经存在的初始化的数据
	private static DynamicObject getExistsInitData(DynamicObject[] datas, String number) {
		// Linear search returning the first row with a matching number, or null when there is
		// none, which makes the caller create a new row.
		for (DynamicObject data : datas) {
			if (number.equals(data.getString("number"))) {
				return data;
			}
		}
		return null;
	}

	// 获取提示信息，如果为空，表示正常；不为空，则为需要提示的内容。
	public static String getTipMsg(Long orgId, List<Long> ids) {
		// Only rows that belong to orgId and are among ids are queried, so ids from another
		// organization produce no message. An empty result string means there is nothing to warn
		// about.
		if (ids == null || ids.isEmpty())
			return "";
		StringBuilder msg = new StringBuilder();
		QFilter qfilter = new QFilter("org", "=", orgId);
		qfilter.and(new QFilter("id", "in", ids));
		String selectProperties = "id,number,initstatus,inititem";
		DynamicObjectCollection datas = QueryServiceHelper.query("pdm_initdata", selectProperties,
				new QFilter[] { qfilter });
		String checkItem;
		for (DynamicObject data : datas) {
			checkItem = data.getString("number");
			switch (checkItem) {
			case "item01":
				getTipMsgItem01(orgId, data, msg);
				break;
			case "item02":
				getTipMsgItem02(orgId, data, msg);
				break;
			case "item03":
				getTipMsgItem03(orgId, data, msg);
				break;
			case "item04":
				getTipMsgItem04(orgId, data, msg);
				break;
			case "item05":
				getTipMsgItem05(orgId, data, msg);
				break;
			default:
				// An unknown number adds the message with no separator, as the other item messages
				// do.
				msg.append(ResManager.loadKDString("未知初始化项点，无法进行初始化", "InitDataUtils_11", KEY_APP));
			}
		}
		return msg.toString();
	}

	// 执行数据初始化。
	public static boolean execInitData(Long orgId, List<Long> ids) {
		// An empty or null id list counts as success, and nothing is loaded or saved.
		if (ids == null || ids.isEmpty())
			return true;

		boolean isSuccess01 = true, isSuccess02 = true, isSuccess03 = true, isSuccess04 = true, isSuccess05 = true;

		QFilter qfilter = new QFilter("org", "=", orgId);
		qfilter.and(new QFilter("id", "in", ids));
		String selectProperties = getSelectProperties();
		String checkItem;
		DynamicObject[] datas = BusinessDataServiceHelper.load("pdm_initdata", selectProperties,
				new QFilter[] { qfilter }, "orderseq");
		for (DynamicObject data : datas) {
			checkItem = data.getString("number");
			switch (checkItem) {
			case "item01":
				isSuccess01 = execInitDataItem01(orgId, data);
				break;
			case "item02":
				isSuccess02 = execInitDataItem02(orgId, data);
				break;
			case "item03":
				isSuccess03 = execInitDataItem03(orgId, data);
				break;
			case "item04":
				isSuccess04 = execInitDataItem04(orgId, data);
				break;
			case "item05":
				isSuccess05 = execInitDataItem05(orgId, data);
				break;
			default:
				// An unknown number is marked failed, but it does not change the returned boolean.
				setResult(data, "C", ResManager.loadKDString("未知初始化项点，无法进行初始化", "InitDataUtils_11", KEY_APP),
						false);
			}
		}
		// All loaded rows are saved together after the loop, so the statuses and messages from
		// setResult are stored in a single save.
		SaveServiceHelper.save(datas);

		// A known item that fails makes the whole call return false. If two rows share a number,
		// only the result of the later one counts.
		return isSuccess01 && isSuccess02 && isSuccess03 && isSuccess04 && isSuccess05;
	}

	// 设置状态
	private static void setResult(DynamicObject data, String initStatus, String initResult, boolean isTrue) {
		// The stored status follows only isTrue: true gives "B", false gives "C". The initStatus
		// argument is not read. Each call also stamps the current time and the current user on the
		// row.
		data.set("initstatus", isTrue ? "B" : "C");
		data.set("initresult", initResult);
		data.set("initdate", new Date());
		data.set("inituser", RequestContext.get().getCurrUserId());
	}

	// 初始化成功的提示信息
	private static String getSuccessMsg() {
		return ResManager.loadKDString("初始化成功", "InitDataUtils_12", KEY_APP);
	}

	// 资源模型初始化
	private static boolean execInitDataItem01(Long orgId, DynamicObject data) {
		// Two steps: checkData, then execSqlData. A non-empty string from either step is the
		// failure text stored on the row, and execSqlData runs only after the check returns an
		// empty string.
		ResourceModelInitImpl business = ResourceModelInitImpl.getInstance(orgId);
		String msg = business.checkData();
		if (!StringUtils.isEmpty(msg)) {
			setResult(data, "C", msg, false);
			return false;
		}
		msg = business.execSqlData();
		if (!StringUtils.isEmpty(msg)) {
			setResult(data, "C", msg, false);
			return false;
		} else {
			setResult(data, "B", getSuccessMsg(), true);
			return true;
		}
	}

	// 工程变更评估业务方案配置
	public static String getInitBizPlanEstimateName() {
		// Plan names are looked up through ResManager, so they depend on the current language. The
		// Init and Ys variants use separate resource keys even where the Chinese default text is
		// the same.
		return ResManager.loadKDString("工程变更评估业务方案配置", "InitDataUtils_13", KEY_APP);
	}

	// 工程变更影响范围方案配置
	public static String getInitBizPlanEffectRangeName() {
		return ResManager.loadKDString("工程变更影响范围方案配置", "InitDataUtils_14", KEY_APP);
	}

	// 工程变更评估业务方案配置
	public static String getYsBizPlanEstimateName() {
		return ResManager.loadKDString("工程变更评估业务方案配置", "InitDataUtils_22", KEY_APP);
	}

	// 工程变更影响范围方案配置
	public static String getYsBizPlanEffectRangeName() {
		return ResManager.loadKDString("工程变更影响范围方案配置", "InitDataUtils_23", KEY_APP);
	}

	// 业务方案配置初始化
	private static boolean execInitDataItem02(Long orgId, DynamicObject data) {
		// Item02 covers two configurations, estimate and effect range, each with its own init key
		// and localized name, and runs them through execPrivateData.
		BizPlanInitImpl businessA = BizPlanInitImpl.getInstance(orgId, "eco_eatimate_bizset_init",
				getInitBizPlanEstimateName());
		BizPlanInitImpl businessB = BizPlanInitImpl.getInstance(orgId, "eco_effectrange_bizset_init",
				getInitBizPlanEffectRangeName());
		return execPrivateData(businessA, businessB, data);
	}

	// 工程变更评估计算方案
	public static String getInitCalPlanConfigEstimateName() {
		return ResManager.loadKDString("工程变更评估计算方案", "InitDataUtils_15", KEY_APP);
	}

	// 工程变更影响范围方案
	public static String getInitCalPlanConfigEffectRangeName() {
		return ResManager.loadKDString("工程变更影响范围方案", "InitDataUtils_16", KEY_APP);
	}

    // 工程变更评估计算方案
    public static String getYsCalPlanConfigEstimateName() {
        return ResManager.loadKDString("工程变更评估计算方案", "InitDataUtils_24", KEY_APP);
    }

    // 工程变更影响范围方案
    public static String getYsCalPlanConfigEffectRangeName() {
        return ResManager.loadKDString("工程变更影响范围方案", "InitDataUtils_25", KEY_APP);
    }


    // 计算方案配置初始化
	private static boolean execInitDataItem03(Long orgId, DynamicObject data) {
		// Item03 follows the same pattern with the estimate and effect-range calculation plan
		// configurations.
		CalPlanConfigInitImpl businessA = CalPlanConfigInitImpl.getInstance(orgId, "ecoestimate_init",
				getInitCalPlanConfigEstimateName());
		CalPlanConfigInitImpl businessB = CalPlanConfigInitImpl.getInstance(orgId, "ecoeffectrange_init",
				getInitCalPlanConfigEffectRangeName());
		return execPrivateData(businessA, businessB, data);
	}

	// 依次校验两个初始化实现，全部通过后再依次执行初始化
	private static boolean execPrivateData(AbstractInitBaseImpl businessA, AbstractInitBaseImpl businessB,
			DynamicObject data) {
		// Both checks run before either execution. If B's check fails, A's data has not been
		// changed. If B's execution fails after A's succeeded, A's changes remain and the row is
		// still marked "C" with B's message.
		String msg = businessA.checkData();
		if (!StringUtils.isEmpty(msg)) {
			setResult(data, "C", msg, false);
			return false;
		}

		msg = businessB.checkData();
		if (!StringUtils.isEmpty(msg)) {
			setResult(data, "C", msg, false);
			return false;
		}

		msg = businessA.execInitData();
		if (!StringUtils.isEmpty(msg)) {
			setResult(data, "C", msg, false);
			return false;
		}

		msg = businessB.execInitData();
		if (!StringUtils.isEmpty(msg)) {
			setResult(data, "C", msg, false);
			return false;
		}
		// The success text is stored only after both executions return an empty message.
		setResult(data, "B", getSuccessMsg(), true);
		return true;
	}

	// BOM变更实施时间评估
	public static String getInitPlanProgramEstimateName() {
		return ResManager.loadKDString("BOM变更实施时间评估", "InitDataUtils_20", KEY_APP);
	}

	// 工程变更影响范围
	public static String getInitPlanProgramEffectRangeName() {
		return ResManager.loadKDString("工程变更影响范围", "InitDataUtils_21", KEY_APP);
	}

	// 评估方案初始化
	private static boolean execInitDataItem04(Long orgId, DynamicObject data) {
		// Item04 pairs the estimate and effect-range program plan initializers under their own
		// init keys.
		EcoProgramPlanInitImpl businessA = EcoProgramPlanInitImpl.getInstance(orgId, "estimate_programplan_init",
				getInitPlanProgramEstimateName());
		EcoProgramPlanInitImpl businessB = EcoProgramPlanInitImpl.getInstance(orgId, "effectrange_programplan_init",
				getInitPlanProgramEffectRangeName());
		return execPrivateData(businessA, businessB, data);
	}

	// 工程变更匹配维度初始化
	private static boolean execInitDataItem05(Long orgId, DynamicObject data) {
		// Same check-then-execute flow as item01, using the match filter initializer.
		MatchFilterlInitImpl business = MatchFilterlInitImpl.getInstance(orgId);
		String msg = business.checkData();
		if (!StringUtils.isEmpty(msg)) {
			setResult(data, "C", msg, false);
			return false;
		}
		msg = business.execSqlData();
		if (!StringUtils.isEmpty(msg)) {
			setResult(data, "C", msg, false);
			return false;
		} else {
			setResult(data, "B", getSuccessMsg(), true);
			return true;
		}

	}

	// 获取项点1的初始化状态
	private static void getTipMsgItem01(Long orgId, DynamicObject data, StringBuilder msg) {
		// A row already at "B" gets only the "already initialized" message. The existing-data
		// check runs only for rows that have not completed.
		boolean istrue = checkIsEndInit(orgId, data, msg);
		if (istrue) {
			ResourceModelInitImpl business = ResourceModelInitImpl.getInstance(orgId);
			if (business.checkIsExistsData()) {
				// The message is filled with the item name and the organization name from
				// getOrgName.
				msg.append(String.format(ResManager.loadKDString(
						"检查项点[%1$s]已经存在本生产组织[%2$s]下的数据，本次操作将按初始化数据对其重新覆盖更新。", "InitDataUtils_18", KEY_APP),
						data.getString("inititem"), getOrgName(orgId)));
			}
		}
	}

	// 获取项点2的初始化状态
	private static void getTipMsgItem02(Long orgId, DynamicObject data, StringBuilder msg) {
		boolean istrue = checkIsEndInit(orgId, data, msg);
		if (istrue) {
			// Only the estimate configuration is checked for existing data here, not the
			// effect-range one that execInitDataItem02 also runs.
			BizPlanInitImpl business = BizPlanInitImpl.getInstance(orgId, "eco_eatimate_bizset_init",
					getInitBizPlanEstimateName());
			if (business.checkIsExistsData()) {
				msg.append(String.format(ResManager.loadKDString(
						"检查项点[%1$s]已经存在本生产组织[%2$s]下的数据，本次操作将按初始化数据对其重新覆盖更新。", "InitDataUtils_18", KEY_APP),
						data.getString("inititem"), getOrgName(orgId)));
			}
		}
	}

	// 获取项点3的初始化状态
	private static void getTipMsgItem03(Long orgId, DynamicObject data, StringBuilder msg) {
		boolean istrue = checkIsEndInit(orgId, data, msg);
		if (istrue) {
			CalPlanConfigInitImpl business = CalPlanConfigInitImpl.getInstance(orgId, "ecoeffectrange_init",
					getInitBizPlanEstimateName());
			if (business.checkIsExistsData()) {
				msg.append(String.format(ResManager.loadKDString(
						"检查项点[%1$s]已经存在本生产组织[%2$s]下的数据，本次操作将按初始化数据对其重新覆盖更新。", "InitDataUtils_18", KEY_APP),
						data.getString("inititem"), getOrgName(orgId)));
			}
		}
	}

	// 获取项点4的初始化状态
	private static void getTipMsgItem04(Long orgId, DynamicObject data, StringBuilder msg) {
		boolean istrue = checkIsEndInit(orgId, data, msg);
		if (istrue) {
			// As with item02, only the estimate program plan is checked for existing data.
			EcoProgramPlanInitImpl business = EcoProgramPlanInitImpl.getInstance(orgId, "estimate_programplan_init",
					getInitPlanProgramEstimateName());
			if (business.checkIsExistsData()) {
				msg.append(String.format(ResManager.loadKDString(
						"检查项点[%1$s]已经存在本生产组织[%2$s]下的数据，本次操作将按初始化数据对其重新覆盖更新。", "InitDataUtils_18", KEY_APP),
						data.getString("inititem"), getOrgName(orgId)));
			}
		}
	}

	// 获取项点5的初始化状态
	private static void getTipMsgItem05(Long orgId, DynamicObject data, StringBuilder msg) {
		boolean istrue = checkIsEndInit(orgId, data, msg);
		if (istrue) {
			MatchFilterlInitImpl business = MatchFilterlInitImpl.getInstance(orgId);
			if (business.checkIsExistsData()) {
				// This message has no organization placeholder and reports only the item name.
				msg.append(String.format(ResManager.loadKDString("检查项点[%1$s]已经存在基础数据，本次操作将按初始化数据对其重新覆盖更新。",
						"InitDataUtils_19", KEY_APP), data.getString("inititem")));
			}
		}
	}

	// 检查该项点是否已经初始化
	private static boolean checkIsEndInit(Long orgId, DynamicObject data, StringBuilder msg) {
		// Returns true when further checks should run, meaning the row is not yet "B". Otherwise
		// it appends the overwrite warning and returns false.
		if (checkIsInit(data)) {
			msg.append(String.format(ResManager.loadKDString(
					"检查项点[%1$s]已经进行了初始化，本次操作将按初始化数据对其重新覆盖更新。", "InitDataUtils_17", KEY_APP),
					data.getString("inititem")));
			return false;
		} else {
			return true;
		}
	}

	public static String getOrgName(Long orgId) {
		// Reads the name from the cached organization record; the caller must pass an id that the
		// cache can resolve.
		DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
		return org.getString("name");
	}
}
