/*
 * Shared helpers for engineering change bill validators: they classify a bill by its changetype
 * (empty or A treated as a BOM change, B as a route change), inspect its product entries (pentry),
 * and query other bills, routes and BOMs to build localized error messages. In every check method
 * an empty string means the check passed, and a non-empty string is the message to report. Loader
 * methods batch-fetch change BOM or change route objects for the entries and return them keyed by
 * id. The class keeps no state of its own besides the static logger, so the helpers can be called
 * in any order.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * ECN--校验器基类
 *
 */
public class ECNBaseValidatorPlugin extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(ECNBaseValidatorPlugin.class);

	@Override
	public void validate() {

		ExtendedDataEntity[] objs = this.getDataEntities();
		// Both a null and an empty entity array end the method here.
		if (null == objs || objs.length == 0) {
			return;
		}

	}
	
	/**
	 * Status codes A and B, which checkExistsEcnBill matches against billstatus and getUnAuditIds
	 * against status. A new set is built on each call, so a caller may change the result without
	 * affecting other checks.
	 */
	public Set<String> getStatusEnumSet() {
		Set<String> statusEmunSet = new HashSet<String>();
		statusEmunSet.add("A");
		statusEmunSet.add("B");
		return statusEmunSet;
	}

	// 判断BOM类型是否为A或C
	public boolean isNeedMaterialMft(DynamicObject bomType) {
		// A null BOM type counts as not needing the material check, and so does any purpose other
		// than exactly A or C.
		if (bomType == null) {
			return false;
		} else {
			String purpose = bomType.getString("purpose");
			if ("A".equals(purpose) || "C".equals(purpose)) {
				return true;
			} else {
				// 否则不处理
				return false;
			}
		}
	}

	/**
	 * 如果工程变更类型为：BOM变更或空值
	 * 
	 * @param obj
	 */
	public boolean isBomChange(DynamicObject obj) {
		String changeType = obj.getString("changetype");
		// Because a null or empty type also lands here, a bill without a changetype goes down the
		// BOM branch in checkExistsEcnBill, getEcoBomIdSet and checkOrgPermItem.
		if (StringUtils.isEmpty(changeType) || "A".equals(changeType)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the exact code B counts. A bill of type B makes isBomChange false, so the two tests
	 * never both hold.
	 */
	public boolean isRouteChange(DynamicObject obj) {
		String changeType = obj.getString("changetype");
		if ("B".equals(changeType)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Prefers the master on proentrymaterialid and otherwise falls back to the masterid of
	 * proentrymaterial. It returns null when both are absent, and callers that read number from
	 * the result depend on one of them being set.
	 */
	public DynamicObject getMaterialMasterObj(DynamicObject pentry) {
		DynamicObject master = pentry.getDynamicObject("proentrymaterialid");
		if (master == null) {
			DynamicObject mft = pentry.getDynamicObject("proentrymaterial");
			if (mft != null) {
				master = mft.getDynamicObject("masterid");
			}
		}
		return master;
	}

	public void setDefaultEcoType(DynamicObject ecnBill, DynamicObject pentry) {
		// 设置默认的工程变更类型
		DynamicObject ecoType = pentry.getDynamicObject("ecotype");
		// Fills ecotype only when the entry has none, so a value already chosen is never
		// overwritten. Route-change bills get the route default and all others the BOM default,
		// both resolved from the bill's org id, so org must be set on the bill.
		if (ecoType == null) {
			if (isRouteChange(ecnBill)) {
				pentry.set("ecotype",
						EcoUtils.getDefaultEcoTypeByRt(Long.valueOf(ecnBill.getDynamicObject("org").getLong("id"))));
			} else {
				pentry.set("ecotype",
						EcoUtils.getDefaultEcoType(Long.valueOf(ecnBill.getDynamicObject("org").getLong("id"))));
			}
		}
	}

	/**
	 * Looks for another bill of the same changetype in status A or B whose product entries
	 * reference the same route (route change) or BOM (BOM change) as ecoSubObj. Only the first
	 * match is reported, naming its org and bill number. A null ecoSubObj passes.
	 */
	public String checkExistsEcnBill(DynamicObject obj, DynamicObject ecoSubObj) {
		if (ecoSubObj == null) {
			return "";
		}
		// The cast requires the bill's primary key to be a Long.
		Long billId = (Long) obj.getPkValue();
		QFilter qFilterStatus = new QFilter("billstatus", "in", getStatusEnumSet());
		qFilterStatus.and(new QFilter("changetype", "=", obj.getString("changetype")));
		boolean isBomChange = isBomChange(obj);
		boolean isRouteChange = isRouteChange(obj);

		Long ecoObjId = (Long) ecoSubObj.getPkValue();
		QFilter qFilterBom;
		// 按变更类型过滤引用同一工艺路线或BOM的其他工程变更单
		if (isRouteChange) {
			qFilterBom = new QFilter("pentry.pentryroute", "=", ecoObjId);
		} else {
			if (isBomChange) {
				qFilterBom = new QFilter("pentry.pentrybom", "=", ecoObjId);
			} else {
				// A changetype that is neither route nor BOM, for example C, has nothing to
				// compare and passes.
				return "";
			}
		}

		// Excludes the bill being validated, so it never conflicts with itself.
		QFilter qFilterBillNo = new QFilter("id", "!=", billId);

		QFilter qFilter = qFilterStatus.and(qFilterBom).and(qFilterBillNo);

		DynamicObjectCollection sameDatas = QueryServiceHelper.query("pdm_bom_eco", "org.name orgName, id, billno",
				new QFilter[] { qFilter });
		if (!PlatformUtils.isNullCollection(sameDatas)) {
			DynamicObject data = sameDatas.get(0);
			String orgname = data.getString("orgName");
			String ecnbillno = data.getString("billno");

			// isBomChange can only be true here when the route branch was not taken, so the route
			// message covers the B case.
			if (isBomChange) {
				return String.format(ResManager.loadKDString(
						"BOM编码%1$s在组织“%2$s”下存在“未审核”状态的工程变更单“%3$s”，请先处理。", "ECNBaseValidatorPlugin_1",
						"mmc-pdm-opplugin", new Object[0]), ecoSubObj.getString("number"), orgname, ecnbillno);
			} else {
				return String.format(ResManager.loadKDString("工艺路线编码%1$s在组织“%2$s”下存在“未审核”状态的工程变更单%3$s，请处理。",
						"ECNBaseValidatorPlugin_2", "mmc-pdm-opplugin", new Object[0]), ecoSubObj.getString("number"),
						orgname, ecnbillno);
			}
		}
		return "";
	}

	public boolean isNullString(String obj) {
		if (obj == null || "".equals(obj)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads routereplace from the change route linked through ecorouteid. When the id is empty or
	 * no row is found, it returns 0, which checkNewRtVersionIsNull then uses as its filter value.
	 */
	public Long getReplaceId(DynamicObject pentry) {
		Long ecoRouteId = pentry.getLong("ecorouteid");
		if (PlatformUtils.isNullLong(ecoRouteId)) {
			return 0L;
		}
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_ecoroute", "routereplace",
				new QFilter[] { new QFilter("id", "=", ecoRouteId) });
		if (PlatformUtils.isNullCollection(coll)) {
			return 0L;
		}
		return coll.get(0).getLong("routereplace");
	}

	/**
	 * 校验产品分录“新版本号”字段
	 *
	 */
	public String checkNewRtVersionIsNull(DynamicObject ecnBill, DynamicObject pentry) {
		// Version control B, C or D requires a new route version, and any other value passes at
		// once. The three checks run in order: missing version, unchanged version, then an
		// existing route. Only the first failure is returned.
		String versionCtr = pentry.getString("entryversioncontrol");
		if ("B".equals(versionCtr) || "C".equals(versionCtr) || "D".equals(versionCtr)) {
			DynamicObject newRtVersion = pentry.getDynamicObject("pentrynewrtversion");
			if (newRtVersion == null) {
				DynamicObject master = getMaterialMasterObj(pentry);
				return String.format(
						ResManager.loadKDString("第%1$s行产品分录的产品编码%2$s没有录入新版本号，请先进行处理。", "ECNBaseValidatorPlugin_3",
								"mmc-pdm-opplugin", new Object[0]),
						pentry.getString("seq"), master.getString("number"));
			}

			DynamicObject oldRtVersion = pentry.getDynamicObject("pentryoldrtversion");
			// When PlatformUtils reports no difference between the old and new version objects,
			// the entry is rejected.
			if (!PlatformUtils.isDiffDynamicObject(oldRtVersion, newRtVersion)) {
				DynamicObject master = getMaterialMasterObj(pentry);
				return String.format(
						ResManager.loadKDString("第%1$s行产品分录的产品编码%2$s的新版本号与旧版本号完全一致，不允许。", "ECNBaseValidatorPlugin_4",
								"mmc-pdm-opplugin", new Object[0]),
						pentry.getString("seq"), master.getString("number"));
			}

			// 是否已经存在新版工艺路线
			Long orgId = (Long) ecnBill.getDynamicObject("org").getPkValue();
			Long materialId = (Long) getMaterialMasterObj(pentry).getPkValue();
			// Stays 0 when the entry has no bomauxproperty, so the filter then compares
			// auxproperty with 0.
			Long auxpropertyId = 0L;
			if (pentry.getDynamicObject("bomauxproperty") != null) {
				auxpropertyId = (Long) pentry.getDynamicObject("bomauxproperty").getPkValue();
			}

			Long routereplaceID = getReplaceId(pentry);

			// All seven conditions must match together: org, new version, process type A, material
			// master, main-process flag, aux property and replace value. Any existing pdm_route
			// hit rejects the entry.
			QFilter qfilter = new QFilter("createorg", "=", orgId);
			qfilter.and(new QFilter("version", "=", newRtVersion.getPkValue()));
			qfilter.and(new QFilter("processtype", "=", "A"));
			qfilter.and(new QFilter("material", "=", materialId));
			qfilter.and(new QFilter("ismainprocess", "=", true));
			qfilter.and(new QFilter("auxproperty", "=", auxpropertyId));
			qfilter.and(new QFilter("routereplace", "=", routereplaceID));
			if (QueryServiceHelper.exists("pdm_route", new QFilter[] { qfilter })) {
				DynamicObject master = getMaterialMasterObj(pentry);
				return String.format(
						ResManager.loadKDString(
								"第%1$s行产品分录的产品编码%2$s已经存在工艺路线(相同的组织、 版本 、物料 、辅助属性、替代号、 主工艺路线维度)，不允许。",
								"ECNBaseValidatorPlugin_6", "mmc-pdm-opplugin", new Object[0]),
						pentry.getString("seq"), master.getString("number"));
			}
		}
		return "";
	}

	/**
	 * 校验产品分录“工艺路线名称”字段
	 *
	 * @param ecnBill
	 * @param pentry
	 */
	public String checkRouteNameIsNull(DynamicObject ecnBill, DynamicObject pentry) {
		String versionCtr = pentry.getString("entryversioncontrol");
		// Only version control D requires a route name. A null or empty name is reported, while a
		// name made only of spaces passes isNullString.
		if ("D".equals(versionCtr)) {
			String routeName = pentry.getString("pentryroutename");
			if (isNullString(routeName)) {
				DynamicObject master = getMaterialMasterObj(pentry);
				return String.format(
						ResManager.loadKDString("第%1$s行产品分录的产品编码%2$s没有录入工艺路线名称，请先进行处理。", "ECNBaseValidatorPlugin_5",
								"mmc-pdm-opplugin", new Object[0]),
						pentry.getString("seq"), master.getString("number"));
			}
		}
		return "";
	}

	/**
	 * Asks the permission service which orgs the current user may use for the given permission
	 * item on entityNumber in the pdm app. The check passes when that covers all orgs or includes
	 * this org's pk, which must be a Long.
	 */
	public boolean checkAddAuth(DynamicObject org, String entityNumber) {
		// 获取当前登陆用户
		RequestContext requestContext = RequestContext.get();
		long userID = requestContext.getCurrUserId();
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID,
				BizAppServiceHelp.getAppIdByAppNumber("pdm"), entityNumber, "47156aff000000ac");
		if (!(hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains((Long) org.getPkValue()))) {
			return Boolean.FALSE;
		} else {
			return Boolean.TRUE;
		}
	}

	/**
	 * Collects ecorouteid from every product entry of route-change bills only. Repeats across
	 * entries or bills collapse into one id in the set.
	 */
	public Set<Long> getEcoRouteIdSet(ExtendedDataEntity[] objs) {
		Set<Long> ecoRouteIdSet = new HashSet<Long>(16);
		for (ExtendedDataEntity obj : objs) {
			DynamicObject dObject = obj.getDataEntity();
			if (isRouteChange(dObject)) {
				DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
				if (pentrys.isEmpty()) {
					continue;
				}
				for (int i = 0; i < pentrys.size(); i++) {
					DynamicObject entry = pentrys.get(i);
					Long ecoRouteId = entry.getLong("ecorouteid");
					ecoRouteIdSet.add(ecoRouteId);
				}
			}
		}
		return ecoRouteIdSet;
	}

	/**
	 * Same as getEcoRouteIdSet but reads ecobomid from bills that isBomChange accepts, which
	 * includes bills with an empty changetype.
	 */
	public Set<Long> getEcoBomIdSet(ExtendedDataEntity[] objs) {
		Set<Long> ecoBomIdSet = new HashSet<Long>(16);
		for (ExtendedDataEntity obj : objs) {
			DynamicObject dObject = obj.getDataEntity();
			if (isBomChange(dObject)) {
				DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
				if (pentrys.isEmpty()) {
					continue;
				}
				for (int i = 0; i < pentrys.size(); i++) {
					DynamicObject entry = pentrys.get(i);
					Long ecoBomId = entry.getLong("ecobomid");
					ecoBomIdSet.add(ecoBomId);
				}
			}
		}
		return ecoBomIdSet;
	}

	/**
	 * Loads all change routes referenced by the batch in a single call and keys them by their id.
	 * A batch with no route-change entries skips the load and gets an empty map.
	 */
	public Map<Long, DynamicObject> getEcoRoutes(ExtendedDataEntity[] objs) {
		Set<Long> ecoRouteIdSet = getEcoRouteIdSet(objs);
		if (ecoRouteIdSet.isEmpty()) {
			return new HashMap<Long, DynamicObject>(16);
		}

		Map<Long, DynamicObject> maps = new HashMap<Long, DynamicObject>(16);
		// The blank object is created only to obtain the pdm_ecoroute type that load requires.
		DynamicObject ecoRoute = BusinessDataServiceHelper.newDynamicObject("pdm_ecoroute");
		DynamicObject[] ecoRoutes = BusinessDataServiceHelper.load(ecoRouteIdSet.toArray(),
				ecoRoute.getDynamicObjectType());
		for (DynamicObject dy : ecoRoutes) {
			maps.put(dy.getLong("id"), dy);
		}
		return maps;
	}

	/**
	 * Returns the ids whose record has status A or B, or has enable equal to 0; either condition
	 * counts the record as not audited and usable. Example: ids {1, 2, 3}, where 2 has status B
	 * and 3 has enable 0, gives {2, 3}.
	 */
	private Set<Long> getUnAuditIds(Set<Long> ids, String entityNumber) {
		QFilter qfilter = new QFilter("id", "in", ids);
		QFilter statusQfilter = new QFilter("status", "in", getStatusEnumSet());
		QFilter enableQfilter = new QFilter("enable", "=", "0");
		qfilter.and(statusQfilter.or(enableQfilter));
		DynamicObjectCollection coll = QueryServiceHelper.query(entityNumber, "id", new QFilter[] { qfilter });
		if (PlatformUtils.isNullCollection(coll)) {
			return new HashSet<Long>(16);
		}
		return (coll.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
	}

	/**
	 * Gathers every route and BOM referenced by the product entries. If any route id was found,
	 * only routes are checked and the result is returned there. BOMs are checked only when no
	 * entry has a route.
	 */
	public String checkBomRtIsAuditStatus(DynamicObject dObject) {
		Set<Long> ecoRouteIdSet = new HashSet<Long>(16);
		Set<Long> ecoBomIdSet = new HashSet<Long>(16);
		DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
		for (int i = 0; i < pentrys.size(); i++) {
			DynamicObject entry = pentrys.get(i);
			DynamicObject route = entry.getDynamicObject("pentryroute");
			if (route != null) {
				ecoRouteIdSet.add(route.getLong("id"));
			}
			DynamicObject bom = entry.getDynamicObject("pentrybom");
			if (bom != null) {
				ecoBomIdSet.add(bom.getLong("id"));
			}
		}

		if (!PlatformUtils.isNullSet(ecoRouteIdSet)) {
			Set<Long> unAuditIds = getUnAuditIds(ecoRouteIdSet, "pdm_route");
			return getUnAuditStatusData(pentrys, unAuditIds, "B");
		}

		if (!PlatformUtils.isNullSet(ecoBomIdSet)) {
			Set<Long> unAuditIds = getUnAuditIds(ecoBomIdSet, "pdm_mftbom");
			return getUnAuditStatusData(pentrys, unAuditIds, "A");
		}

		return "";
	}

	/**
	 * Builds one CRLF-terminated line for each entry whose BOM (type A) or route (type B) is in
	 * unAuditIds. Example: type A with seq 1 on BOM 10 and seq 2 on BOM 11, and unAuditIds {10},
	 * gives one line for row 1.
	 */
	public String getUnAuditStatusData(DynamicObjectCollection pentrys, Set<Long> unAuditIds, String changeType) {
		if (PlatformUtils.isNullSet(unAuditIds)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pentrys.size(); i++) {
			DynamicObject entry = pentrys.get(i);
			String msg = "";
			DynamicObject bom = entry.getDynamicObject("pentrybom");
			// changeType decides which reference is examined, so a type B call ignores BOMs even
			// if their ids happened to be in the set.
			if (bom != null && "A".equals(changeType)) {
				if (unAuditIds.contains(bom.getLong("id"))) {
					msg = String.format(
							ResManager.loadKDString("第%1$s行产品分录的BOM编码%2$s不处于已审核可用状态，请先进行处理。", "ECNBaseValidatorPlugin_7",
									"mmc-pdm-opplugin", new Object[0]),
							entry.getString("seq"), bom.getString("number"));
				}
			}
			DynamicObject route = entry.getDynamicObject("pentryroute");
			if (route != null && "B".equals(changeType)) {
				if (unAuditIds.contains(route.getLong("id"))) {
					msg = String.format(
							ResManager.loadKDString("第%1$s行产品分录的工艺路线编码%2$s不处于已审核可用状态，请先进行处理。",
									"ECNBaseValidatorPlugin_8", "mmc-pdm-opplugin", new Object[0]),
							entry.getString("seq"), route.getString("number"));
				}
			}
			if (msg != null && !"".equals(msg)) {
				sb.append(msg).append("\r\n");
			}
		}
		return sb.toString();
	}

	/**
	 * 新增产品分录行校验当前组织是否有权限，
	 * 
	 * @param ecnBill
	 */
	public String checkOrgPermItem(DynamicObject ecnBill) {
		Long orgId = ecnBill.getDynamicObject("org").getLong("id");
		DynamicObjectCollection pentrys = ecnBill.getDynamicObjectCollection("pentry");
		boolean isAdd = false;
		int size = pentrys.size();
		// The org check is needed only when some entry has version control B, C or D, and the loop
		// stops at the first such entry. Example: versions A, C, A stop at the second entry.
		for (int i = 0; i < size; i++) {
			DynamicObject pentry = pentrys.get(i);
			String versionCtr = pentry.getString("entryversioncontrol");
			if ("B".equals(versionCtr) || "C".equals(versionCtr) || "D".equals(versionCtr)) {
				isAdd = true;
				break;
			}
		}
		if (!isAdd) {
			return "";
		}
		String entity = "pdm_mftbom";
		String entityName = ResManager.loadKDString("BOM维护", "ECNBaseValidatorPlugin_9", "mmc-pdm-opplugin",
				new Object[0]);
		// Route-change bills are checked against pdm_route, and every other type, including empty,
		// against pdm_mftbom.
		if (isRouteChange(ecnBill)) {
			entity = "pdm_route";
			entityName = ResManager.loadKDString("工艺路线", "ECNBaseValidatorPlugin_10", "mmc-pdm-opplugin",
					new Object[0]);
		}
		// Lists the orgs allowed to create the target entity in the pdm app. An empty list gets
		// its own message because no org at all qualifies.
		List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, "pdm");
		if (createOrgs.isEmpty()) {
			return String.format(
					ResManager.loadKDString("找不到有权创建%1$s的业务组织，请检查功能权限或者控制规则是否配置正确。", "ECNBaseValidatorPlugin_11",
							"mmc-pdm-opplugin", new Object[0]),
					entityName);
		}
		if (!createOrgs.contains(orgId)) {
			return String.format(ResManager.loadKDString("当前组织%1$s不允许创建%2$s基础数据。", "ECNBaseValidatorPlugin_12",
					"mmc-pdm-opplugin", new Object[0]), ecnBill.getDynamicObject("org").getString("name"), entityName);
		}
		return "";
	}

	/**
	 * 获取bom需要查询的属性
	 */
	private String getEcoBomSelectProperties() {
		// 已知 or 已选属性
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",number");
		sb.append(",materialid");
		sb.append(",entry");
		sb.append(",entry.id");
		sb.append(",entry.entrytype");
		sb.append(",entry.entrymaterial");
		sb.append(",entry.entrymaterialid");
		sb.append(",entry.entryversion");
		sb.append(",entry.entryauxproperty");
		sb.append(",entry.featuretype");
		sb.append(",entry.entryrefno");
		sb.append(",entry.entrygroupno");
		sb.append(",entry.estimatestatus");
		sb.append(",entry.entrymaterialattr");
		sb.append(",entry.refkey");
		sb.append(",entry.groupkey");
		sb.append(",entry.entrymode");
		sb.append(",entry.entrybomentryid");
		sb.append(",entry.entryvaliddate");
		sb.append(",entry.entryinvaliddate");
		sb.append(",entry.bomentry");
		sb.append(",entry.acttime");
		sb.append(",entry.entryreplacegroup");
		sb.append(",entry.entryreplaceplan");
		sb.append(",entry.entryisreplace");
		sb.append(",entry.seq");
		sb.append(",entry.entryqtytype");
		sb.append(",entry.qtyentry");
		sb.append(",entry.qtyentry.id");
		sb.append(",copentry");
		sb.append(",copentry.id");
		sb.append(",copentry.oldcopentryid");
		sb.append(",copentry.newcopentryid");
		sb.append(",copentry.copacttime");
		sb.append(",copentry.copestimatestatus");
		sb.append(",copentry.copentryvaliddate");
		sb.append(",copentry.copentryinvaliddate");
		sb.append(",copentry.copentrymode");
		sb.append(",copentry.copentrytype");
		sb.append(",copentry.copentrymaterial");
		sb.append(",copentry.copentrymaterialid");
		sb.append(",copentry.copentryversion");
		sb.append(",copentry.copentryauxproperty");
		sb.append(",copentry.copentryqty");
		sb.append(",copentry.seq");
		return sb.toString();
	}

	/**
	 * Loads the pdm_ecobom objects with the limited field list and keys them by id. Ids that match
	 * no record are simply absent from the map.
	 */
	public Map<Long, DynamicObject> getEcoBomDatas(Set<Long> ecoBomIdSet) {
		if (PlatformUtils.isNullSet(ecoBomIdSet)) {
			return new HashMap<Long, DynamicObject>(16);
		}
		String selectProperties = getEcoBomSelectProperties();
		DynamicObject[] datas = BusinessDataServiceHelper.load("pdm_ecobom", selectProperties,
				new QFilter[] { new QFilter("id", "in", ecoBomIdSet) });
		if (datas == null || datas.length < 1) {
			// 并无数据
			return new HashMap<Long, DynamicObject>(16);
		}

		Map<Long, DynamicObject> map = new HashMap<Long, DynamicObject>(16);
		for (DynamicObject dy : datas) {
			map.put(dy.getLong("id"), dy);
		}
		return map;
	}

	/**
	 * 获取工艺路线需要查询的属性
	 */
	private String getEcoRouteSelectProperties() {
		// 已知 or 已选属性
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",number");
		sb.append(",processentry");
		sb.append(",processentry.id");
		sb.append(",processentry.operationno");
		sb.append(",processentry.parent");
		sb.append(",processentry.storagepoint");
		sb.append(",processentry.entrymode");
		sb.append(",processentry.oldprocessentryid");
		sb.append(",processentry.entryvaliddate");
		sb.append(",processentry.entryinvaliddate");
		sb.append(",processentry.newprocessentryid");
		sb.append(",processentry.acttime");
		sb.append(",processentry.seq");
		return sb.toString();
	}

	/**
	 * Same pattern as getEcoBomDatas, applied to pdm_ecoroute with the route field list.
	 */
	public Map<Long, DynamicObject> getEcoRouteDatas(Set<Long> ecoRouteIdSet) {
		if (PlatformUtils.isNullSet(ecoRouteIdSet)) {
			return new HashMap<Long, DynamicObject>(16);
		}

		String selectProperties = getEcoRouteSelectProperties();
		DynamicObject[] datas = BusinessDataServiceHelper.load("pdm_ecoroute", selectProperties,
				new QFilter[] { new QFilter("id", "in", ecoRouteIdSet) });
		if (datas == null || datas.length < 1) {
			// 并无数据
			return new HashMap<Long, DynamicObject>(16);
		}

		Map<Long, DynamicObject> map = new HashMap<Long, DynamicObject>(16);
		for (DynamicObject dy : datas) {
			map.put(dy.getLong("id"), dy);
		}
		return map;
	}

	/**
	 * Adds the entrymaterialid of each entry row of one pdm_mftbom to the caller's set. The query
	 * returns one row per entry, so a BOM with three entries adds up to three ids. Nothing is
	 * added when no rows come back.
	 */
	public void queryMftBomEntryIdSet(Long bomId, Set<Long> materialMasterIdSet) {
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbom",
				"entry.entrymaterialid entrymaterialid", new QFilter[] { new QFilter("id", "=", bomId) });
		if (coll != null && !coll.isEmpty()) {
			for (DynamicObject entry : coll) {
				materialMasterIdSet.add(entry.getLong("entrymaterialid"));
			}
		}
	}

	/**
	 * Same as queryMftBomEntryIdSet but reads the copentry rows. The field is aliased to
	 * entrymaterialid so the loop reads the same name.
	 */
	public void queryMftBomCopEntryIdSet(Long bomId, Set<Long> materialMasterIdSet) {
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbom",
				"copentry.copentrymaterialid entrymaterialid", new QFilter[] { new QFilter("id", "=", bomId) });
		if (coll != null && !coll.isEmpty()) {
			for (DynamicObject entry : coll) {
				materialMasterIdSet.add(entry.getLong("entrymaterialid"));
			}
		}
	}

}
