/*
 * Finds and creates BOM version records (bd_bomversion_new) for a material under a version rule.
 * The next free version is the entry of the rule with the lowest seq whose version text is not yet
 * the name of any existing version record for that material and rule. autoCreateBOMVersion fills
 * in a default rule and default dates, takes that free entry, builds the number as
 * material-rule-version, saves the record and reloads it. createBomVersionByECN drives this for
 * each selected ECN entry: it reuses a version that already carries the ECN bill number, creates
 * one otherwise, and on the first failure deletes every version it created in that call. The class
 * keeps no per-call state; its only static fields are the logger and the date patterns.
 */
package kd.mmc.pdm.common.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.errorcode.PDMErrorCode;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Description BOM版本相关工具类。
 *
 */
public class BOMVersionUtil {

    /**
     *  日志类
     */
    private static Log logger = LogFactory.getLog(BOMVersionUtil.class);

   /**
	 * @param orgId
	 *            组织
	 * @param materId
	 *            物料
	 * @param ruleId
	 *            BOM版本规则
	 * @Description 根据版本规则生成未被引用的版本号。
	 * 
	 * @return String 版本号
	 */
	public static String getAutoVersion(Object orgId, Object materId, Object ruleId) {
		// Null means the rule has no matching entry or every entry's version text is already used
		// by this material.
		DynamicObject version = getAutoVersionWithDynamicObject(orgId, materId, ruleId);
		return version == null ? null : version.getString("version");
	}

    
    /**
	 * @param orgId
	 *            组织
	 * @param materId
	 *            物料
	 * @param ruleId
	 *            BOM版本规则
	 * @Description 根据版本规则获取该物料未被引用的最小版本号，返回的DynamicObject同时包含版本规则分录id
	 * 
	 * @return DynamicObject 版本规则分录的version、id、seq
	 */
	public static DynamicObject getAutoVersionWithDynamicObject(Object orgId, Object materId, Object ruleId){
		
		 // Used names come from existing version records of this material and rule, and they are
		 // then excluded from the rule's entries.
		 final Set<String> versionNameSet = getExistsVersionNameSet(orgId, materId, ruleId);
		 
		 return  getNotBomVersionDynamicObject(ruleId, versionNameSet);
		
	}

	/**
	 * Example: a rule with entries A (seq 1), B (seq 2) and C (seq 3), where the material already
	 * uses {A}, yields B with its entry id and seq.
	 */
	private static DynamicObject getNotBomVersionDynamicObject(Object ruleId, final Set<String> versionNameSet) {
		
		final QFilter qFilter = new QFilter("id", "=", ruleId);
		// When no names are used, every entry of the rule qualifies, so the exclusion filter is
		// left out.
		if (!versionNameSet.isEmpty())
		    qFilter.and(new QFilter("entryentity.version", "not in", versionNameSet));
		final DynamicObjectCollection rules = QueryServiceHelper.query("bd_bomversionrule_new",
		        "entryentity.id id,entryentity.version version,entryentity.seq seq", new QFilter[] { qFilter });
		// Null is returned when the rule id matches nothing or every entry is excluded.
		if (PlatformUtils.isNullCollection(rules))
		    return null;
		// Sorting by seq ascending puts the lowest-seq free entry first, whatever order the query
		// returned; a single row needs no sort.
		if (rules.size() > 1)
		    rules.sort(Comparator.comparing(o -> o.getInt("seq"))); 
		return rules.get(0);
	}

	/**
	 * A set collapses duplicate names, so each used version text counts once.
	 */
	private static Set<String> getExistsVersionNameSet(Object orgId, Object materId, Object ruleId) {
		final QFilter qFilter1 = new QFilter("material", "=", materId);
		final QFilter qFilter2 = new QFilter("bomversionrule", "=", ruleId);
		final String selectProperties = "name";
		final Set<String> versionNameSet = new HashSet<>(16);
		// try-with-resources closes the DataSet even if reading a row throws; the first argument
		// is a query label built from the class name.
		try (final DataSet ds = QueryServiceHelper.queryDataSet(
		        BOMVersionUtil.class.getName() + "_getAutoVersion", "bd_bomversion_new",
		        selectProperties, new QFilter[] { qFilter1, qFilter2 }, "")) {
		    while (ds.hasNext())
		        versionNameSet.add(ds.next().getString("name"));
		}
		return versionNameSet;
	}
   
   /**
    * This runs the same lookup as getAutoVersion but returns the rule entry id, or null when there
    * is no free entry.
    */
   public static Long getAutoVersionId(Object orgId, Object materId, Object ruleId){
	   DynamicObject version = getAutoVersionWithDynamicObject( orgId,  materId, ruleId);
	   
	   return version == null ? null : version.getLong("id");
   }
    
  /**
   *  判断物料在该版本规则下是否已引用指定版本
   * 
   * @param ruleId   
   * @param materId
   * @param version  物料对应版本的 标识
   * @return 该版本已被引用或参数不全时返回true，否则返回false。
   * 
   */
    public static Boolean isQuoteVersion(Object ruleId, Object materId, String version) {
    	
		// Missing arguments are reported as already quoted, so a caller sees the version as
		// unavailable rather than free.
		if (ruleId == null || materId == null ) {
			return true;
		}
		
		
		if(StringUtils.isBlank(version)) {
			return true;
		}
    	
		QFilter qFilter = new QFilter("material", "=", materId);
		QFilter qFilter3 = new QFilter("bomversionrule", "=", ruleId);
		QFilter qFilter2 = new QFilter("name", "=", version);

		// All three filters must match at once: the same material, the same rule and a version
		// record whose name equals the given version.
		if (QueryServiceHelper.exists("bd_bomversion_new", new QFilter[] { qFilter, qFilter2, qFilter3 })) {
			return true;
		}

		return false;
	}
    
    /**
     * 
     * @Description 按物料和ECN变更单号获取BOM版本
     * 
     * @param createorg
     * @param material
     * @param ecnbillno
     * @return
     */
    public static DynamicObject getNextVersionByECN(DynamicObject createorg,DynamicObject material,String ecnbillno) {
    	

    	// Without a material there is nothing to match, so the method logs and returns null.
    	if (material == null) {
    		logger.info("---BOMVersionUtil-----material == null ,not find");
    		return null;
    	}
             Object materId = material.getPkValue();
     		 QFilter qFilter = new QFilter("material", "=", materId);
     		 QFilter qFilter2 = new QFilter("ecnbillno", "=", ecnbillno);
     		
    		// The match is on material plus ECN bill number; createBomVersionByECN treats a
    		// non-null result as an existing version and skips creation.
    		return BusinessDataServiceHelper.loadSingle("bd_bomversion_new",
    				"id,number,name,material,ecnbillno", new QFilter[] { qFilter,qFilter2 });

       
    }

   /**
    * 
    * @Description 自动创建BOM版本
    * 
    * @param createorg 
    * @param material 物料
    * @param rule BOM版本规则
    * @param validdate 生效日期
    * @param invaliddate 失效日期
    * @param ecnbillno  
    * @return 已创建BOM版本
    */
	public static DynamicObject autoCreateBOMVersion(DynamicObject createorg, DynamicObject material,
			DynamicObject rule, Date validdate, Date invaliddate, String ecnbillno) {

		// The organization and the material are mandatory; each failure throws a KDBizException
		// with a localized message keyed to that field.
		if (createorg == null) {
			ErrorCode ec = new ErrorCode("createorg",
					ResManager.loadKDString("创建组织为空，无法创建BOM版本。", "BOMVersionUtil_0", "mmc-pdm-common", new Object[0]));
			throw new KDBizException(ec, new Object[0]);
		}
		if (material == null) {
			ErrorCode ec = new ErrorCode("material",
					ResManager.loadKDString("物料为空，无法创建BOM版本。", "BOMVersionUtil_1", "mmc-pdm-common", new Object[0]));
			throw new KDBizException(ec, new Object[0]);
		}
		if (rule == null) {
			// The "A" argument only needs to be non-null, because getDefaultVersionRule does not
			// filter on the type.
			rule = getDefaultVersionRule("A");
			if (rule == null) {
				ErrorCode ec = new ErrorCode("rule", ResManager.loadKDString("未找到默认版本规则，无法创建BOM版本。", "BOMVersionUtil_2",
						"mmc-pdm-common", new Object[0]));
				throw (KDBizException) new KDBizException(ec, new Object[0]);
				
			}
		}
		
		// A missing effective date defaults to the moment of the call.
		if(validdate == null) {
			validdate = new Date();
		}
		
		if (invaliddate==null) {
			try {
				// "2999-12-31" matches the first pattern, yyyy-MM-dd, so the default invalid date
				// is parsed from that literal.
				invaliddate =parseDate("2999-12-31");
			} catch (ParseException e) {
				logger.info(e.getMessage());
				throw new KDBizException(e, PDMErrorCode.DATE_PARSE_ERROR, new Object[] { e.getMessage() });
			}
			}
	
			
				DynamicObject versionDy = getAutoVersionWithDynamicObject(createorg.getPkValue(), material.getPkValue(), rule.getPkValue());
			
				// Reaching here with null means every entry of the chosen rule is already used by
				// this material.
				if (versionDy == null) {
					ErrorCode ec = new ErrorCode("version", ResManager.loadKDString("无可用版本号，不允许创建BOM版本。", "BOMVersionUtil_3", "mmc-pdm-common", new Object[0]));
					throw (KDBizException) new KDBizException(ec, new Object[0]);
				}
				
					String version = versionDy.getString("version");
					Long versionId = versionDy.getLong("id");
			
			
			//构建版本数据
			DynamicObject bomversion = ORM.create().newDynamicObject("bd_bomversion_new");
			String materNum = material.getString("number");
			String ruleNum = rule.getString("number");
			
			// The rule entry is loaded by the free entry's id, so its localized version text can
			// go into the number and the entry itself can be stored as versionname.
			DynamicObject bd_bomversionruleentry = BusinessDataServiceHelper.loadSingleFromCache(versionId, "bd_bomversionruleentry_f7");
			ILocaleString verName = bd_bomversionruleentry.getLocaleString("version");
			String verNum = verName.getLocaleValue();
			// Example: material number "M001", rule number "R01" and version text "A" give
			// "M001-R01-A".
			String number = materNum + "-" + ruleNum + "-" + verNum;
			
			bomversion.set("number", number);
			// The name holds the version string that getExistsVersionNameSet and isQuoteVersion
			// match against, so saving this record marks the rule entry as used for the material.
			bomversion.set("name", version);
			bomversion.set("versionname", bd_bomversionruleentry);
			bomversion.set("bomversionrule", rule);
			bomversion.set("material", material);
			bomversion.set("createorg", createorg);
			bomversion.set("effectdate", validdate);
			bomversion.set("invaliddate", invaliddate);
			// These fixed values are set on every created version; status "C" and enable "1" are
			// the same literals that getDefaultVersionRule uses to filter rules.
			bomversion.set("ctrlstrategy", "5");
			bomversion.set("enable", "1");
			bomversion.set("status", "C");
			//设置ECN变更单
			bomversion.set( "ecnbillno",ecnbillno);
			
			//保存版本数据
			OperationResult operateResult = OperationServiceHelper.executeOperate("save", "bd_bomversion_new",
					new DynamicObject[] { bomversion }, OperateOption.create());
			// All error and validation messages are joined one per line; if there are none, the
			// result's overall message is used, and the save failure is then thrown.
			if (!operateResult.isSuccess()) {
				StringBuilder sb = new StringBuilder();
				for (IOperateInfo info : operateResult.getAllErrorOrValidateInfo()) {
					sb.append(info.getMessage()).append('\n');
				}
				if (sb.length() <= 0)
					sb.append(operateResult.getMessage());
				ErrorCode ec = new ErrorCode("save", sb.toString());
				throw (KDBizException) new KDBizException(ec, new Object[0]);
			}
			// Reloading by the saved ids returns a record with only id, number, name, material and
			// ecnbillno loaded.
			List<Object> addPkIds = operateResult.getSuccessPkIds();
			 final QFilter qFilter3 = new QFilter("id", "in", addPkIds);
		final DynamicObject newBomversion = BusinessDataServiceHelper.loadSingle("bd_bomversion_new",
				        "id,number,name,material,ecnbillno", new QFilter[] { qFilter3 });

		return newBomversion;
	}

	// 日期解析格式
	private static String[] parsePatterns = { "yyyy-MM-dd", getDateFormat(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy/MM/dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyyMMdd" };

	/**
	 * The localized pattern is resolved once, when parsePatterns is built during class
	 * initialization, and it is the second pattern tried.
	 */
	private static String getDateFormat() {
		return ResManager.loadKDString("yyyy年MM月dd日", "BOMVersionUtil_4", "mmc-pdm-common", new Object[0]);
	}

	/***
	 * 
	 * 将字符串转换成日期对象
	 * 
	 * @param string
	 * @return Date
	 * @throws ParseException
	 */
	public static Date parseDate(String string) throws ParseException {
		// A null input returns null before reaching DateUtils; otherwise the patterns are tried in
		// order, and a ParseException is thrown if none matches.
		if (string == null)
			return null;
		return DateUtils.parseDate(string, parsePatterns);
	}

	/**
	 * @param type
	 *            规则类型, 比如A，为空时不查询
	 * 
	 * @Description 获得默认的版本规则。
	 * 
	 * @return DynamicObject 默认版本规则
	 */
	public static DynamicObject getDefaultVersionRule(final String type) {
		// A null type returns null with no query; otherwise the rule flagged isdefault that also
		// has status "C" and enable "1" is loaded from cache.
		DynamicObject rule = null;
		if (type != null) {
			final QFilter qFilterStatus = new QFilter("status", "=", "C");
			final QFilter qFilterEnable = new QFilter("enable", "=", "1");
		    final QFilter qFilter2 = new QFilter("isdefault", "=", Boolean.TRUE);
		    rule = BusinessDataServiceHelper.loadSingleFromCache("bd_bomversionrule_new",
		        "id,number,entryentity.version", new QFilter[] { qFilter2,qFilterStatus, qFilterEnable });
		}
		return rule;
	}
	
	/**
	 * 
	 * @Description 批量生效变更自动生成BOM版本
	 * @param idxs  需要处理记录的行索引值
	 * @param pentrys bom变更单 校验分录
	 * @param ecnbillno bom变更单编号
	 * @return errorMsg
	 */
	public static String createBomVersionByECN(List<Integer> idxs, DynamicObjectCollection pentrys, String ecnbillno){
			
		// Each index picks one entry from pentrys; the return value is an empty string when every
		// entry succeeded or was skipped.
		boolean flag = true;
		String errorMsg = "";
		List<Object> newversionIds = new ArrayList<>(idxs.size());
		for (Integer k : idxs) {
			DynamicObject pentry = pentrys.get(k);
			DynamicObject mater = pentry.getDynamicObject("proentrymaterialid");
			DynamicObject pentrynewver = pentry.getDynamicObject("pentrynewversion");
			// An entry with no material, or one that already has a new version, is left untouched.
			if(mater == null || pentrynewver!= null) {
				 continue; 
			}
			
			DynamicObject bom = pentry.getDynamicObject("pentrybom");
			// The organization comes from the entry's BOM, so each entry reaching this point needs
			// a BOM.
			DynamicObject org = bom.getDynamicObject("createorg");
			
			DynamicObject pentrynewversion = getNextVersionByECN(org,mater,ecnbillno);
			// A version already tied to this material and ECN bill number is reused, so a single
			// ECN never gets two versions for the same material.
			if(pentrynewversion != null) {
				continue;
			}
             
            
			try {
				// 创建新版本
				pentrynewversion = BOMVersionUtil.autoCreateBOMVersion(org, mater, null, null, null, ecnbillno);
			} catch (KDBizException exp) {
				flag = false;
				errorMsg = exp.getMessage();
				// Breaking stops at the first failure, so later indexes are not processed and only
				// the first error message is kept.
				break;
			}
			// Only versions created in this call are recorded; versions found by the ECN lookup
			// are never removed by the rollback below.
			newversionIds.add(pentrynewversion.getPkValue());
		}
		
		// Rollback runs only when a failure occurred and at least one version was created earlier
		// in the loop.
		if (!flag && !newversionIds.isEmpty()) {
			//存在错误，删除已经新建的版本，
			 DeleteServiceHelper.delete("bd_bomversion_new", new QFilter[] { new QFilter("id", "in", newversionIds) });
			 	
		}
		
		return errorMsg;
		
	}
	
}
