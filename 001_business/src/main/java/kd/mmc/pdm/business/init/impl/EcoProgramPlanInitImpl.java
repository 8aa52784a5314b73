/*
 * Builds and saves one engineering change evaluation plan of entity pdm_planprogram_eco for an
 * organization, inside an initialization framework supplied by the base class. checkData refuses
 * setup unless the entity's default control strategy is private, and checkIsExistsData reports
 * whether the organization already has a plan under either init number. execInitData starts from
 * preset defaults and picks the estimate type from the init number. That type chooses which demand
 * model, supply model and field mapping are loaded from the root organization, and the enabled
 * data configs of those models fill the demand, supply and rule entries. Any failure inside
 * execInitData is logged and returned as text beginning with "error:", while success returns an
 * empty string.
 */
package kd.mmc.pdm.business.init.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.bom.init.InitConsts;

/**
 * 工程变更评估方案初始化
 */
public class EcoProgramPlanInitImpl extends AbstractInitBaseImpl {

	private static final Log log = LogFactory.getLog(EcoProgramPlanInitImpl.class);

	/**
	 * 返回工程变更评估方案初始化数据对象
	 *
	 * @param org 组织id
	 * @param initBaseNumber 初始化编码
	 * @param initBaseName 初始化名称
	 * @return 初始化实现对象
	 */
	public static EcoProgramPlanInitImpl getInstance(Long org, String initBaseNumber, String initBaseName) {
		// Only wraps the constructor; each call yields a new instance with its own org and init
		// number.
		return new EcoProgramPlanInitImpl(org, initBaseNumber, initBaseName);
	}

	public EcoProgramPlanInitImpl(Long orgId, String initBaseNumber, String initBaseName) {
		// Binds this initializer to entity pdm_planprogram_eco together with the organization and
		// the init number and name.
		init(orgId, initBaseNumber, initBaseName, "pdm_planprogram_eco");
	}

	@Override
	public String checkData() {
		String msg = super.checkData();
		String entityNumber = getEntityNumber();
		// The default control strategy is looked up for this entity and the organization id passed
		// as a string.
		String defCtrl= getDefaultCt(entityNumber,String.valueOf(getOrgId()));
		// A non-private strategy replaces the base check message with the localized refusal, and a
		// private one passes the base message through unchanged.
		if(!isPrivateCtrl(defCtrl)){
			msg = ResManager.loadKDString("工程变更评估方案的默认管控策略不是[私有]，不允许进行初始化设置。",
					"EcoProgramPlanInitImpl_01",
					"mmc-pdm-business");
			return msg;
		}
		return msg;
	}

	@Override
	public String execInitData() {
		try {
			// 构建一个新的工程变更评估方案数据对象
			DynamicObject newObject = getDynamicObject(getInitBaseNumber());
			// 根据预置数据加载默认数据
			newObject = buildDefault(getEntityNumber(), newObject);

			// 基本信息属性设置
			newObject.set("createorg", getOrg());
			// org copies createorg, so both fields point to the same organization.
			newObject.set("org", newObject.get("createorg"));
			newObject.set("number", getInitBaseNumber());
			newObject.set("name", getInitBaseName());
			newObject.set("planoutlook", 999);
			newObject.set("enable", "1");
			newObject.set("status", "A");
			newObject.set("type", "A");
			
			// 基本参数属性设置
			newObject.set("isestimatestatus", true);
			// The type is derived from the init number and must be stored before isEstimate reads
			// it back from the object below.
			newObject.set("estimatetype", getEstimateType());
			// 只有影响范围评估方案才需要校验是否存在该组织的有效评估方案信息，发现一条则初始化失败
			if("B".equals(getEstimateType()) && checkIsExistsDataByB(getOrgId(), newObject.getLong("id"))) {
				// Thrown inside the try block, so the caller receives it as an "error:" string.
				// The new object's own id is passed so the check cannot match this record.
				throw new KDBizException(new ErrorCode("execInitData", String.format(ResManager.loadKDString("组织[%1$s]已经存在审核可用的匹配维度为影响范围的评估方案。", "EcoProgramPlanInitImpl_05", "mmc-pdm-business"), getOrgName(getOrgId()))));
			}
			
			// 高级参数属性设置
			boolean isEstimate = isEstimate(newObject);
			// These advanced parameters overwrite whatever buildDefault loaded with fixed values.
			newObject.set("estimatestatusday", 0);
			newObject.set("shiftingtype", "A");
			newObject.set("isrefeco", true);
			newObject.set("refpktype", "A");
			newObject.set("grouppktype", "A");
			newObject.set("suppqtyexceptiontype", "A");
			newObject.set("adjusteffectset", "A");
			newObject.set("allowleadtime", 0);
			newObject.set("earlytoler", 0);
			newObject.set("allowdelaytime", 0);
			newObject.set("delaytoler", 0);
			newObject.set("considerbatchstr", false);
			newObject.set("safestockeffectset", "C");
			newObject.set("appmode", "A");
			newObject.set("computemode", "A");
			newObject.set("outofdate", "1");
			newObject.set("day", "1");
			newObject.set("scoutofdate", "1");
			newObject.set("scday", "1");
			
			// 资源注册模型属性设置
			newObject.set("demandmodel", getDemandmodel(isEstimate));
			// Each model lookup throws when its preset record is missing, so the demand and supply
			// models read below are never null here.
			newObject.set("supplymodel", getSupplymodel(isEstimate));
			newObject.set("relativetransfer", getRelativetransfer(isEstimate));

			// 需求范围分录
			DynamicObjectCollection orgentryentityColl = newObject.getDynamicObjectCollection("orgentryentity");
			// 清空原始分录数据
			orgentryentityColl.clear();
			// The demand scope always gets exactly one row, holding the organization being
			// initialized.
			DynamicObject orgentryentity = orgentryentityColl.addNew();
			orgentryentity.set("seq", 1);
			orgentryentity.set("entrydemandorg", getOrgId());

			// 规则分录
			DynamicObjectCollection rearentryentityColl = newObject.getDynamicObjectCollection("rearentryentity");
			// The rule entry is cleared once here and then filled by both the demand loop and the
			// supply loop, so it ends up holding one row per demand config plus one per supply
			// config.
			rearentryentityColl.clear();

			// 需求记录分录
			DynamicObjectCollection entryentityColl = newObject.getDynamicObjectCollection("entryentity");
			entryentityColl.clear();
			// Passing null applies only the model and enabled filters.
			DynamicObjectCollection resDataConfigs = getResourceDataConfig(newObject.getDynamicObject("demandmodel").getPkValue(), null);
			for (int i = 0; i < resDataConfigs.size(); i++) {
				DynamicObject dataSource = resDataConfigs.get(i);
				DynamicObject entryentity = entryentityColl.addNew();
				entryentity.set("seq", i+1);
				entryentity.set("entryismrpoperat", true);
				entryentity.set("resourceregister", dataSource.get("id"));
				entryentity.set("entrydemandsrc", dataSource.get("srcbill"));
				// The demand type depends on both the estimate type and the config's number.
				entryentity.set("entrydemandtype", getEntryDemandType(isEstimate, dataSource));
				
				DynamicObject rearentryentity = rearentryentityColl.addNew();
				// seq is taken from the collection size after addNew, so numbering continues
				// across both loops; with 3 demand and 2 supply configs the rule rows run 1 to 5
				// while demand rows run 1 to 3 and supply rows 1 to 2.
				rearentryentity.set("seq", rearentryentityColl.size());
				rearentryentity.set("entryentitytype", dataSource.get("srcbill"));
				rearentryentity.set("adjuststrategy", "B");
				rearentryentity.set("resulttype", "0,1,2");
			}
			
			// 供应记录分录
			DynamicObjectCollection scentryentityColl = newObject.getDynamicObjectCollection("scentryentity");
			scentryentityColl.clear();
			resDataConfigs = getResourceDataConfig(newObject.getDynamicObject("supplymodel").getPkValue(), null);
			for (int i = 0; i < resDataConfigs.size(); i++) {
				DynamicObject dataSource = resDataConfigs.get(i);
				DynamicObject scentryentity = scentryentityColl.addNew();
				scentryentity.set("seq", i+1);
				scentryentity.set("entryisscmrpoperat", true);
				scentryentity.set("resourceregisters", dataSource.get("id"));
				scentryentity.set("entrysupplyres", dataSource.get("srcbill"));
				scentryentity.set("supplypriority", 0);
				scentryentity.set("entryppdemandds", null);
				
				DynamicObject rearentryentity = rearentryentityColl.addNew();
				rearentryentity.set("seq", rearentryentityColl.size());
				rearentryentity.set("entryentitytype", dataSource.get("srcbill"));
				rearentryentity.set("adjuststrategy", "B");
				rearentryentity.set("resulttype", "0,1,2");
			}

			// 保存初始化数据
			saveDataByOperator(newObject, true);

			// 清空初始化时产生的缓存数据
			clearCache();
			// An empty string signals success to the caller.
			return "";
		} catch (Exception e) {
			log.error(e);
			// The exception message is returned with an "error:" prefix instead of being rethrown.
			return "error:" + e.getMessage();
		}
	}

	/**
	 * 评估类型是否为A
	 *
	 * @param newObject 新建的评估方案数据信息
	 * @return 评估类型是否为A
	 */
	public boolean isEstimate(DynamicObject newObject) {
		// True only for the exact value "A"; a null or any other value gives false.
		return "A".equals(newObject.getString("estimatetype"));
	}
	
	/**
	 * 获取需求类型枚举值
	 *
	 * @param isEstimate 评估类型是否为A
	 * @param dataSource 数据源配置信息
	 * @return 需求类型
	 */
	public String getEntryDemandType(boolean isEstimate, DynamicObject dataSource) {
		// 影响范围评估且数据源编码为DS_er_p_pdm_eco_S时需求类型为B，其他为A
		if (!isEstimate && "DS_er_p_pdm_eco_S".equalsIgnoreCase(dataSource.getString("number"))) {
			// For example, with estimate type B and a config numbered "ds_er_p_pdm_eco_s" the
			// comparison ignores case and returns B.
			return "B";
		}
		return "A";
	}
	
	private DynamicObjectCollection getResourceDataConfig(Object resRegistId, QFilter qFilter) {
		// cgnumber is matched against the primary key of the resource register model.
		QFilter qFilterId = new QFilter("cgnumber", "=", resRegistId);
		QFilter qFilterEnable = new QFilter("enable", "=", "1");

		// The alias srcbill is what callers read with get("srcbill").
		String selectProPerty = "id,billfieldtransfer.srcbill srcbill,number";
		QFilter[] qFilters;
		// An extra filter, when given, is appended after the two fixed ones.
		if(qFilter == null){
			qFilters = new QFilter[]{qFilterId, qFilterEnable};
		}else {
			qFilters = new QFilter[]{qFilterId, qFilterEnable, qFilter};
		}
		return QueryServiceHelper.query("mrp_resource_dataconfig", selectProPerty, qFilters);
	}

	/**
	 * 获取当前初始化的评估类型
	 *
	 * @return 评估类型
	 */
	public String getEstimateType() {
		// For example, "EFFECTRANGE_PROGRAMPLAN_INIT" yields B because the match ignores case,
		// while any other number yields A.
		String initBaseNumber = getInitBaseNumber();
		// 通过初始化方案编码判断评估类型
		if("estimate_programplan_init".equalsIgnoreCase(initBaseNumber)) {
			return "A";
		} else if("effectrange_programplan_init".equalsIgnoreCase(initBaseNumber)) {
			return "B";
		}
		// 默认返回A
		return "A";
	}

	/**
	 * 根据评估类型获取资源注册需求模型 mrp_resourceregister_cf
	 *
	 * @param isEstimate 评估类型是否为A
	 * @return 资源注册需求模型
	 */
	public DynamicObject getDemandmodel(boolean isEstimate) {
		// 编码根据评估类型获得
		String resourceModelNumber = isEstimate ? "eco_estimate_require_S" : "eco_effectrange_demand_S";
		// Only the preset model created under the root organization is used, whatever organization
		// is being initialized.
		QFilter qfilter = new QFilter("number", "=", resourceModelNumber);
		// 根组织下的预置数据
		qfilter.and(new QFilter("createorg", "=", InitConsts.ROOTORGID));
		DynamicObject demandModel = BusinessDataServiceHelper.loadSingle("mrp_resourceregister_cf", new QFilter[]{qfilter});
		// The error message names the root organization and the model number that was searched
		// for.
		if(demandModel == null) {
			throw new KDBizException(new ErrorCode("execInitData", String.format(ResManager.loadKDString("在组织[%1$s]下无法找到编码为[%2$s]的资源注册模型（需求）。", "EcoProgramPlanInitImpl_02", "mmc-pdm-business"), getOrgName(InitConsts.ROOTORGID), resourceModelNumber)));
		}
		return demandModel;
	}
	
	/**
	 * 根据评估类型获取资源注册供应模型 mrp_resourceregister_cf
	 *
	 * @param isEstimate 评估类型是否为A
	 * @return 资源注册供应模型
	 */
	public DynamicObject getSupplymodel(boolean isEstimate) {
		// 编码根据评估类型获得
		String resourceModelNumber = isEstimate ? "eco_estimate_sypply_S" : "eco_effectrange_supply_S";
		// The supply model number is chosen the same way as the demand one, and it is also looked
		// up only under the root organization.
		QFilter qfilter = new QFilter("number", "=", resourceModelNumber);
		// 根组织下的预置数据
		qfilter.and(new QFilter("createorg", "=", InitConsts.ROOTORGID));
		DynamicObject supplyModel = BusinessDataServiceHelper.loadSingle("mrp_resourceregister_cf", new QFilter[]{qfilter});
		if(supplyModel == null) {
			throw new KDBizException(new ErrorCode("execInitData", String.format(ResManager.loadKDString("在组织[%1$s]下无法找到编码为[%2$s]的资源注册模型（供应）。", "EcoProgramPlanInitImpl_03", "mmc-pdm-business"), getOrgName(InitConsts.ROOTORGID), resourceModelNumber)));
		}
		return supplyModel;
	}

	/**
	 * 根据评估类型获取实体字段映射（匹配维度）模型 mrp_billfieldtransfer
	 *
	 * @param isEstimate 评估类型是否为A
	 * @return 实体字段映射（匹配维度）模型
	 */
	public DynamicObject getRelativetransfer(boolean isEstimate) {
		// Unlike the two model lookups, this load fetches only id, number and name.
		String resourceModelNumber = isEstimate ? "estimate_s_r_S" : "er_s_r_S";
		String selectProperties = "id,number,name";
		QFilter qfilter = new QFilter("number", "=", resourceModelNumber);
		// 根组织下的预置数据
		qfilter.and(new QFilter("createorg", "=", InitConsts.ROOTORGID));
		DynamicObject relativeTransfer = BusinessDataServiceHelper.loadSingle("mrp_billfieldtransfer", selectProperties, new QFilter[]{qfilter});
		if(relativeTransfer == null) {
			throw new KDBizException(new ErrorCode("execInitData", String.format(ResManager.loadKDString("在组织[%1$s]下无法找到编码为[%2$s]的实体字段映射（匹配维度）。", "EcoProgramPlanInitImpl_04", "mmc-pdm-business"), getOrgName(InitConsts.ROOTORGID), resourceModelNumber)));
		}
		return relativeTransfer;
	}
	
	@Override
	public boolean checkIsExistsData() {
		// 判断该组织下是否存在工程变更评估方案
		QFilter qfilter = new QFilter("number", "=", "estimate_programplan_init");
		// The estimate init number is checked first, and the effect range number is queried only
		// when no match is found.
		qfilter.and(new QFilter("createorg", "=", getOrgId()));
		boolean exists = QueryServiceHelper.exists("pdm_planprogram_eco", new QFilter[]{qfilter});
		
		if(!exists) {
			// 查根据影响范围初始化的方案是否已经存在
			qfilter = new QFilter("number", "=", "effectrange_programplan_init");
			qfilter.and(new QFilter("createorg", "=", getOrgId()));
			exists = QueryServiceHelper.exists("pdm_planprogram_eco", new QFilter[]{qfilter});
		}
		return exists;
	}
	
	/**
	 * 校验是否已经存在以当前组织为需求范围的其他有效影响范围评估方案
	 *
	 * @param orgId 当前初始化组织
	 * @param id 单据ID
	 * @return 是否存在
	 */
	public boolean checkIsExistsDataByB(Long orgId, Long id) {
		// 需要是单据为启用状态、状态为审核、匹配维度为“影响范围”、需求范围的组织为当前组织信息的有效的评估单据
		QFilter qfilter = new QFilter("enable", "=", "1");
		qfilter.and(new QFilter("status", "=", "C"));
		qfilter.and(new QFilter("estimatetype", "=", "B"));
		qfilter.and(new QFilter("orgentryentity.entrydemandorg", "=", getOrgId()));
		// The record being initialized is excluded by its id.
		qfilter.and(new QFilter("id", "<>", id));
		return QueryServiceHelper.exists("pdm_planprogram_eco", new QFilter[]{qfilter});
	}
	
}
