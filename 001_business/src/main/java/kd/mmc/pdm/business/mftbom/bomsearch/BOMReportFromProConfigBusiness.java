/*
 * Turns a BOM expansion result held as fastjson objects into kd.bos algo DataSets for a report.
 * The constructor fills fieldMap, which maps each report column name, mostly suffixed with the no
 * argument, to a JSON key of a tree entry. parseToDataSetFromJson gets the entry array for one
 * expansion scheme through getTreeEntry and finds the root through getFirstLevelId. It then
 * converts every non-root entry into a row, formatting level codes through getNewLevel. As a side
 * effect it replaces firstDataSet with the rows hanging directly under the root, so
 * getFirstDataSet reflects the last parse call and returns null before any call.
 */
package kd.mmc.pdm.business.mftbom.bomsearch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BOMReportFromProConfigBusiness {

    private static final Log logger = LogFactory.getLog(BOMReportFromProConfigBusiness.class);

    /**
     * Maps a report column name to the JSON key of a tree entry; columns of rowMeta absent from
     * this map are left null in every row.
     */
    private Map<String, String> fieldMap;

    /**
     * Holds the rows whose pid is the root id and is rebuilt on each parse; it is an empty
     * DataSet, not null, when the scheme has no entries.
     */
    private DataSet firstDataSet;

    public BOMReportFromProConfigBusiness(String no) {
        this.initFieldOrm(no);
    }

    /**
     * 将Json转换为DataSet
     * <pre>
     * pid为"0"的节点视为根节点，不写入结果集；
     * 父节点为根节点的数据同时作为第一层数据保存
     * </pre>
     *
     * @param rowMeta    描述BOM展开字段的DataSet
     * @param retObj     传入json
     * @param configCode 展开方案编码
     * @return 展开数据的DataSet
     */
    public DataSet parseToDataSetFromJson(RowMeta rowMeta, JSONObject retObj, long configCode) {
        Algo algo = Algo.create(this.getClass().getName());
        // Each row gets one slot per field of rowMeta, in rowMeta order, so the row arrays line up
        // with the builder's columns.
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        String[] names = rowMeta.getFieldNames();
        JSONArray treeentryentity = getTreeEntry(retObj, configCode);
        // A null entry array (null response, failed status, empty data or missing scheme) yields
        // empty DataSets for both the result and firstDataSet instead of null.
        if (treeentryentity == null) {
            setFirstDataSet(null, rowMeta);
            return builder.build();
        }
        // Computed before the loop so each row can be matched against the root id in the same
        // pass.
        String firstLevelNodeId = getFirstLevelId(treeentryentity);
        List<Object[]> firstLevelData = new ArrayList<>();
        for (int i = 0; i < treeentryentity.size(); i++) {
            JSONObject treeEntryObj = treeentryentity.getJSONObject(i);
            // 跳过pid为"0"的根节点
            if (!"0".equals(treeEntryObj.getString("pid"))) {
                Object[] objArray = new Object[names.length];
                // level is filled only when the level column is reached, so the randomId branch
                // sees it only if level comes before randomId in rowMeta; otherwise level is still
                // empty and the plain id is used.
                String level = "";
                String pid = treeEntryObj.getString("pid");
                for (int k = 0; k < names.length; k++) {
                    String fieldName = names[k];
                    if (fieldMap.get(fieldName) != null) {
                        if ("level".equals(fieldName)) {
                            String levelSeq = treeEntryObj.getString(fieldMap.get(fieldName));
                            level = getNewLevel(levelSeq);
                            objArray[k] = level;
                        } else if ("randomId".equals(fieldName)) {
                            String id = treeEntryObj.getString("id");
                            // 第一层的randomId不拼接父层级的id
                            if (level.indexOf('-') < 0) {
                                objArray[k] = id;
                            } else {
                                objArray[k] = pid + '-' + id;
                            }
                        } else {
                            // Every other mapped column takes the raw JSON value as is.
                            objArray[k] = treeEntryObj.get(fieldMap.get(fieldName));
                        }
                    }
                }
                // Direct children of the root are also kept in firstLevelData while still being
                // appended to the main result, so they appear in both DataSets.
                if (firstLevelNodeId != null && !"".equals(firstLevelNodeId) && firstLevelNodeId.equals(pid)) {
                    firstLevelData.add(objArray);
                }
                builder.append(objArray);
            }
        }
        // 设置第一层的值
        setFirstDataSet(firstLevelData, rowMeta);
        return (AbstractDataSet) builder.build();
    }


    /**
     * 获取json中的第一层展开数据的id
     * 目前是根据pid为"0"来过滤的
     *
     * @param treeentryentity json
     * @return 返回第一次展开数据id
     */
    public String getFirstLevelId(JSONArray treeentryentity) {
        // If several entries have pid "0", the last one wins; null when there is none, in which
        // case parse collects no first-level rows.
        String firstLevelNodeId = null;
        for (int i = 0; i < treeentryentity.size(); i++) {
            JSONObject treeEntryObj = treeentryentity.getJSONObject(i);
            if ("0".equals(treeEntryObj.getString("pid"))) {
                firstLevelNodeId = treeEntryObj.getString("id");
            }
        }
        return firstLevelNodeId;
    }

    /**
     * 此方法根据JSONObject获取展开结果集
     *
     * @param retObj JSONObject
     * @return 返回treeentryentity的JSONArray
     */
    public JSONArray getTreeEntry(JSONObject retObj, long configCode) {
        // These checks return null rather than throw, so the caller treats a missing or failed
        // response as an empty result.
        if (retObj == null) {
            return null;
        }
        String status = retObj.getString("status");
        if ("failed".equals(status)) {
            return null;
        }
        JSONObject data = retObj.getJSONObject("data");
        if (data == null || data.isEmpty()) {
            return null;
        }
        // Results are keyed by the scheme code as text, e.g. configCode 1001 is looked up as
        // "1001".
        JSONObject obj = data.getJSONObject(String.valueOf(configCode));
        // 没有该展开方案的结果
        if (obj == null) {
            return null;
        }
        String configCodeStatus = obj.getString("status");
        // A per-scheme failure, unlike a top-level one, is thrown as KDBizException carrying the
        // message and the stack trace stored in the JSON.
        if ("failed".equals(configCodeStatus)) {
            String errorMsg = obj.getString("errorMsg");
            KDBizException e = new KDBizException(errorMsg);
            e.setStackTrace((StackTraceElement[]) obj.get("StackTrace"));
            throw e;
        }
        // May still be null when the scheme object has no treeentryentity key.
        return obj.getJSONArray("treeentryentity");
    }

    /**
     * <pre>
     * 将全层级码 levelSeq转换为  -- formatLevel
     * 例如：
     * 1.0 -------> 1
     * 1.0.0  -----> --2
     * 1.0.0.0 ----> ----3
     * </pre>
     *
     * @param levelSeq 传入全层级码
     * @return 返回格式化后的返回码
     */
    public String getNewLevel(String levelSeq) {
        String retStr = "";
        // Null or empty codes are returned unchanged, so the level column gets null or an empty
        // string.
        if (levelSeq == null || "".equals(levelSeq)) {
            return levelSeq;
        }
        // Splits on literal dots; trailing empty pieces are dropped, so "1." gives one piece and
        // the result "0".
        String[] levelSeqArray = levelSeq.split("[.]");
        int length = levelSeqArray.length;
        StringBuilder sb = new StringBuilder();

        if (length > 2) {
            for (int i = 3; i <= length; i++) {
                sb.append("--");
            }
        }
        retStr = sb.append(String.valueOf(length - 1)).toString();
        return retStr;
    }

    public final void initFieldOrm(String no) {
        fieldMap = new HashMap<>(100);

        // level and isauxbom stay unsuffixed; every other key carries the no suffix, so it matches
        // only rowMeta fields named with that same suffix. Several columns share a source key,
        // e.g. materialId and materialname both read pmaterial.
        fieldMap.put("level", "entryseq");
        fieldMap.put("isauxbom", "isauxbom");

        fieldMap.put("bomlevel" + no, "entryseq");
        fieldMap.put("materialId" + no, "pmaterial");
        fieldMap.put("materialname" + no, "pmaterial");
        fieldMap.put("bomVer" + no, "pversion");
        fieldMap.put("entrymaterialId" + no, "entrymaterial_id");
        fieldMap.put("entrymaterialname" + no, "entrymaterial_id");
        fieldMap.put("entrymaterialattr" + no, "entrymaterialattr");
        fieldMap.put("entryversion" + no, "entryversion");
        fieldMap.put("entryConfigCode" + no, "configcode");
        fieldMap.put("entryunit" + no, "entryunit");
        fieldMap.put("entryqtynumerator" + no, "entryqtynumerator");
        fieldMap.put("entryqtydenominator" + no, "entryqtydenominator");
        fieldMap.put("entryunitqty" + no, "entryunitqty");
        fieldMap.put("commonused" + no, "entryqty");
        fieldMap.put("convertrate" + no, "convertrate");
        fieldMap.put("entryqtytype" + no, "entryqtytype");
        fieldMap.put("entryauxproperty" + no, "entryauxproperty");
        // The randomId branch in parse compares against the bare name "randomId", so with a
        // non-empty no this suffixed column goes through the generic branch and copies the raw id.
        fieldMap.put("randomId" + no, "id");
        fieldMap.put("entry_Id" + no, "superbomentryid");
        fieldMap.put("productMaterialId" + no, "pmaterial");
        fieldMap.put("number" + no, "number");

        fieldMap.put("entryinvaliddate" + no, "entryinvaliddate");
        fieldMap.put("entryvaliddate" + no, "entryvaliddate");
        fieldMap.put("entrytype" + no, "entrytype");
        fieldMap.put("featuretype" + no, "featuretype");
        fieldMap.put("createorg" + no, "createorg");
        fieldMap.put("pcommonused" + no, "parentqty");
        fieldMap.put("entryscraprate" + no, "entryscraprate");
        fieldMap.put("entryfixscrap" + no, "entryfixscrap");
        fieldMap.put("entryisjumplevel" + no, "entryisjumplevel");
        fieldMap.put("entryisreplace" + no, "entryisreplace");
        fieldMap.put("entryreplaceplan" + no, "entryreplaceplan");
        fieldMap.put("entryisreplaceplanmm" + no, "entryisreplaceplanmm");
        fieldMap.put("entryreplacegroup" + no, "entryreplacegroup");

        fieldMap.put("reppriority" + no, "reppriority");
    }

    public DataSet getFirstDataSet() {
        return firstDataSet;
    }

    /**
     * Builds a fresh DataSet with the given rowMeta and assigns it in every case, replacing any
     * earlier one; null or empty input gives an empty DataSet.
     */
    public void setFirstDataSet(List<Object[]> dataArray, RowMeta rowMeta) {
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        if (dataArray == null || dataArray.isEmpty()) {
            this.firstDataSet = builder.build();
            return;
        }
        for (int i = 0; i < dataArray.size(); i++) {
            Object[] objArray = dataArray.get(i);
            builder.append(objArray);
        }
        this.firstDataSet = builder.build();
    }


    /**
     * The new map decides which columns the next parse fills; the level and randomId cases still
     * key off the bare field names.
     */
    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
