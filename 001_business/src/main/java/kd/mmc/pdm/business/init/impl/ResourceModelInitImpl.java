/*
 * Sets up the shared resource-model configuration for the root production organization by running
 * scripted SQL for four groups of records: bill field transfers, resource registers, data sources
 * and algorithm registers. checkData refuses any organization that is not the root.
 * checkIsExistsData checks the four entities in turn and stops at the first match. execSqlData
 * runs updateModelSqlData in a new transaction, rolls back on any returned message or exception,
 * and clears the four entity caches only on success. updateModelSqlData handles the groups in a
 * fixed order and stops at the first group that fails.
 */
package kd.mmc.pdm.business.init.impl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.init.InitDataUtils;
import kd.mmc.pdm.common.bom.init.InitConsts;

/**
 * 资源模型初始化
 */
public class ResourceModelInitImpl extends AbstractInitBaseImpl{

	private static final Log log = LogFactory.getLog(ResourceModelInitImpl.class);

	@Override
	public String checkData() {
		// The parent's message is returned only when the root check passes; for a non-root org it
		// is replaced by the tip below.
		String msg = super.checkData();
		if(!InitDataUtils.isRootOrg(getOrgId())) {
			// The tip is filled with the root org's name, looked up through InitConsts.ROOTORGID.
			String tipStr = String.format(
					ResManager.loadKDString("当前生产组织不是根组织[%1$s]，不允许进行全局共享类数据的初始化设置。",
							"ResourceModelInitImpl_01",
							"mmc-pdm-business",
							new Object[] {}),
					getOrgName(InitConsts.ROOTORGID));

			return tipStr;
		}
		return msg;
	}

	/**
	 * Builds a new HashSet on each call, so callers may change it freely. Its iteration order is
	 * unspecified, so the scripts run in no guaranteed order. Each entry is used both as a query
	 * filter and as the suffix of the script name "billfieldtransfer_" + number.
	 */
	public static Set<String> getBillFieldTransferNumberSet() {
		Set<String> numberSet = new HashSet<String>(64);

		numberSet.add("er_cop_pdm_eco_S");
		numberSet.add("er_c_pdm_eco_S");
		numberSet.add("er_inv_realbala_S");
		numberSet.add("er_mrp_planorder_cp_S");
		numberSet.add("er_mrp_planorder_S");
		numberSet.add("er_om_mftorder_S");
		numberSet.add("er_om_purorder_S");
		numberSet.add("er_pm_purapply_S");
		numberSet.add("er_pm_purorder_S");
		numberSet.add("er_pom_mftorder_S");
		numberSet.add("er_p_pdm_eco_S");
		numberSet.add("er_s_r_S");
		numberSet.add("estimate_om_stock_S");
		numberSet.add("estimate_pdm_eco_S");
		numberSet.add("estimate_pom_stock_S");
		numberSet.add("estimate_s_r_S");

		return numberSet;
	}

	/**
	 * Resource-register numbers, also used as suffixes of "resourceregister_" script names.
	 */
	public static Set<String> getResourceRegisterNumberSet() {
		Set<String> numberSet = new HashSet<String>(64);
		numberSet.add("eco_effectrange_demand_S");
		numberSet.add("eco_effectrange_supply_S");
		numberSet.add("eco_estimate_require_S");
		numberSet.add("eco_estimate_sypply_S");

		return numberSet;
	}

	/**
	 * Data-source numbers, also used as suffixes of "datasource_" script names.
	 */
	public static Set<String> getDataSourceNumberSet() {
		Set<String> numberSet = new HashSet<String>(64);
		numberSet.add("DS_er_cop_pdm_eco_S");
		numberSet.add("DS_er_c_pdm_eco_S");
		numberSet.add("DS_er_p_pdm_eco_S");
		numberSet.add("DS_er_inv_realbala_S");
		numberSet.add("DS_er_mrp_planorder_cp_S");
		numberSet.add("DS_er_mrp_planorder_S");
		numberSet.add("DS_er_om_mftorder_S");
		numberSet.add("DS_er_om_purorder_S");
		numberSet.add("DS_er_pm_purapply_S");
		numberSet.add("DS_er_pm_purorder_S");
		numberSet.add("DS_er_pom_mftorder_S");
		numberSet.add("DS_estimate_om_mftstock_S");
		numberSet.add("DS_estimate_pom_mftstock_S");
		numberSet.add("DS_estimate_pdm_eco_S");
		return numberSet;
	}

	/**
	 * Algorithm-register numbers, also used as suffixes of "algoregister_" script names.
	 */
	public static Set<String> getAlgoRegisterNumberSet() {
		Set<String> numberSet = new HashSet<String>(64);
		numberSet.add("ecoeffectrange_getrequire_S");
		numberSet.add("ecoeffectrange_getsupply_S");
		numberSet.add("ecoeffectrange_srmatch_S");
		numberSet.add("ecoestimate_effectorder_S");
		numberSet.add("ecoestimate_getrequire_S");
		numberSet.add("ecoestimate_getsupply_S");
		numberSet.add("ecoestimate_srbalance_S");
		numberSet.add("ecoestimate_writedata_S");
		numberSet.add("ecoestimate_clearhisdata_S");
		return numberSet;
	}

	@Override
	public boolean checkIsExistsData() {
		// Matches any listed number created by the current org.
		QFilter qfilter = new QFilter("number", "in", getBillFieldTransferNumberSet());
		qfilter.and(new QFilter("createorg", "=", getOrgId()));
		boolean exists = QueryServiceHelper.exists("mrp_billfieldtransfer", new QFilter[] {qfilter});
		if (!exists) {
			qfilter = new QFilter("number", "in", getResourceRegisterNumberSet());
			qfilter.and(new QFilter("createorg", "=", getOrgId()));
			exists = QueryServiceHelper.exists("mrp_resourceregister_cf", new QFilter[] {qfilter});
		}

		if (!exists) {
			qfilter = new QFilter("number", "in", getDataSourceNumberSet());
			// This group has no createorg condition, matching the stamping update on
			// t_mrp_rsdataconfig, which filters by fnumber alone.
			exists = QueryServiceHelper.exists("mrp_resource_dataconfig", new QFilter[] {qfilter});
		}

		if (!exists) {
			qfilter = new QFilter("number", "in", getAlgoRegisterNumberSet());
			qfilter.and(new QFilter("createorg", "=", getOrgId()));
			exists = QueryServiceHelper.exists("mrp_algoregister", new QFilter[] {qfilter});
		}
		// True as soon as any one entity holds any listed number. Later queries are skipped once a
		// match is found.
		return exists;
	}

	public ResourceModelInitImpl(Long orgId) {
		setOrgId(orgId);
	}

	public static ResourceModelInitImpl getInstance(Long org) {
		return new ResourceModelInitImpl(org);
	}

	@Override
	public String execSqlData() {
		String errorMsg = "";
		// requiresNew opens a separate transaction. Closing the handle at the end of the
		// try-with-resources block commits it unless markRollback was called.
		try (final TXHandle required = TX.requiresNew("ResourceModelInitBusiness-execSqlData")) {
			try {
				errorMsg = updateModelSqlData();
				if (!StringUtils.isEmpty(errorMsg)) {
					// updateModelSqlData catches its own group failures and returns a message, so
					// this branch is the usual rollback path.
					required.markRollback();
				}
			} catch (Exception e) {
				// Reached only by exceptions thrown outside those group blocks, for example while
				// getting the DB route or the request context.
				log.error(e);
				errorMsg = "error:" + e.getMessage();
				required.markRollback();
			}
		}
		// Runs after the transaction block has closed, and only when no error message was
		// produced.
		if (StringUtils.isEmpty(errorMsg)) {
			// 清除缓存
			clearCache("mrp_algoregister");
			clearCache("mrp_billfieldtransfer");
			clearCache("mrp_resourceregister_cf");
			clearCache("mrp_resource_dataconfig");
		}
		return errorMsg;
	}

	private String updateModelSqlData() {
		String errorMsg = "";
		int sqlLoop = 0;
		String fileName = "";
		// Taken once, so every row stamped in this run gets the same user and modify time.
		DBRoute dbRoute = getScmDBRoute();
		Date currentTime = new Date();
		Long currentUserId = RequestContext.get().getCurrUserId();
		// The stamping updates match rows by the root org constant, not by getOrgId().
		Long orgId = InitConsts.ROOTORGID;
		try {
			Set<String> numberSet = getBillFieldTransferNumberSet();
			for (String number : numberSet) {
				fileName = "billfieldtransfer_" + number;
				// sqlLoop is passed into each call and its returned value is kept, so the number
				// shown in an error message is the latest value. fileName is set before the call
				// so a failure names the script that was running.
				sqlLoop = execSqlFieldData(dbRoute, fileName, sqlLoop, true);
				// After each script, the matching row is stamped with the current modifier and
				// time.
				DB.execute(dbRoute,
						"update t_mrp_bftransfer set FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? And FCREATEORGID = ? ",
						new Object[] { currentUserId, currentTime, number, orgId });
			}

			// These two extra scripts run after the loop with the flag set to false and get no
			// stamping update.
			String pomLargeUpdateFieldNumber = "billfieldtransfer_estimate_pom_stock_S_updatelargetext";
			String omLargeUpdateFieldNumber = "billfieldtransfer_estimate_om_stock_S_updatelargetext";

			fileName = pomLargeUpdateFieldNumber;
			sqlLoop = execSqlFieldData(dbRoute, pomLargeUpdateFieldNumber, sqlLoop, false);
			fileName = omLargeUpdateFieldNumber;
			sqlLoop = execSqlFieldData(dbRoute, omLargeUpdateFieldNumber, sqlLoop, false);

		} catch (Exception e) {
			log.error(e);
			errorMsg = String.format(
					ResManager.loadKDString("执行实体字段映射脚本文件[%1$s]里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
							"ResourceModelInitImpl_02",
							"mmc-pdm-business",
							new Object[] {}),
					fileName, sqlLoop, e.getMessage());
			// Returning here skips all later groups. The non-empty message makes execSqlData roll
			// back everything done so far.
			return errorMsg;
		}

		try {
			Set<String> numberSet = getResourceRegisterNumberSet();
			for (String number : numberSet) {
				fileName = "resourceregister_" + number;
				sqlLoop = execSqlFieldData(dbRoute, fileName, sqlLoop, true);
				DB.execute(dbRoute,
						"update t_mrp_rsregister set FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? And FCREATEORGID = ? ",
						new Object[] { currentUserId, currentTime, number, orgId });
			}
		} catch (Exception e) {
			log.error(e);
			errorMsg = String.format(
					ResManager.loadKDString("执行资源注册模型脚本文件[%1$s]里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
							"ResourceModelInitImpl_03",
							"mmc-pdm-business",
							new Object[] {}),
					fileName, sqlLoop, e.getMessage());
			return errorMsg;
		}

		try {
			Set<String> numberSet = getDataSourceNumberSet();
			for (String number : numberSet) {
				fileName = "datasource_" + number;
				sqlLoop = execSqlFieldData(dbRoute, fileName, sqlLoop, true);
				// Data-source rows are stamped by number only, with no org filter.
				DB.execute(dbRoute,
						"update t_mrp_rsdataconfig set FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? ",
						new Object[] { currentUserId, currentTime, number });
			}
		} catch (Exception e) {
			log.error(e);
			errorMsg = String.format(
					ResManager.loadKDString("执行数据源脚本文件[%1$s]里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
							"ResourceModelInitImpl_04",
							"mmc-pdm-business",
							new Object[] {}),
					fileName, sqlLoop, e.getMessage());
			return errorMsg;
		}

		try {
			Set<String> numberSet = getAlgoRegisterNumberSet();
			for (String number : numberSet) {
				fileName = "algoregister_" + number;
				sqlLoop = execSqlFieldData(dbRoute, fileName, sqlLoop, true);
				DB.execute(dbRoute,
						"update t_mrp_algoregister set FMODIFIERID = ?,FMODIFYTIME = ? where fnumber = ? And FCREATEORGID = ? ",
						new Object[] { currentUserId, currentTime, number, orgId });
			}
			// An empty string tells execSqlData that every group succeeded.
			return "";
		} catch (Exception e) {
			log.error(e);
			errorMsg = String.format(
					ResManager.loadKDString("执行算法注册配置脚本文件[%1$s]里的初始化语句失败，当前执行序号：%2$s，错误信息如下：%3$s",
							"ResourceModelInitImpl_05",
							"mmc-pdm-business",
							new Object[] {}),
					fileName, sqlLoop, e.getMessage());
			// The algorithm group is the last one, so this message ends the run and triggers the
			// rollback.
			return errorMsg;

		}

	}

}
