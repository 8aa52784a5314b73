/*
 * On data binding, rebuilds the display grid entryentityshow from the log rows in entryentity.
 * Rows are grouped by ecobomentryid and sorted by changeflag, and the first two rows of each group
 * are compared field by field. A differing field gets "old -> new" text, and an equal field gets
 * empty text. All display rows are gathered in one TableValueSetter and created in one batch
 * between beginInit and endInit. The grid is then refreshed and the data-changed flag cleared.
 */
package kd.mmc.pdm.formplugin.eco;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;

/**
 * 工程变更执行日志——业务数据变更明细
 */
public class PdmEcoLogPlugin extends AbstractBillPlugIn{
    /**
     * Key of the display grid, used for clearing, for the grid control, for the batch row creation
     * and for the refresh.
     */
    private static final String ENTRYENTITYSHOW = "entryentityshow";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initEntryEntity();
        // Clears the dirty flag so the rows built for display do not count as user edits.
        getModel().setDataChanged(false);
    }

    /**
     * The order of these keys must match the order of values in each addRow array; for example,
     * the third key, entrymaterialidshow, receives entrymaterialid.
     */
    private String[] getShowFields() {
        return new String[] {
                "updateobjshow", "entrymodeshow", "entrymaterialidshow", "baseunitshow", "tranqtyshow", "transtartdateshow", "acttimeshow", "ecotypeshow",
                "entrygroupnoshow", "entryrefnoshow", "estimatestatusshow", "groupkeyshow", "refkeyshow", "othersshow", "opparentshow", "operationnoshow", "operationshow"
        };
    }
    private void initEntryEntity() {

        // Created for each call, so it is not shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //清空展示数据
        this.getModel().deleteEntryData(ENTRYENTITYSHOW);
        EntryGrid entryEntity = getControl(ENTRYENTITYSHOW);
        AbstractFormDataModel model = (AbstractFormDataModel) entryEntity.getModel();
        //开始初始化
        model.beginInit();
        //准备入参
        TableValueSetter vs = new TableValueSetter(this.getShowFields());
        DynamicObjectCollection entryentitys = this.getModel().getEntryEntity("entryentity");
        //根据变更ID进行分组
        Map<Long, List<DynamicObject>> map = entryentitys.stream().collect(Collectors.groupingBy(g -> g.getLong("ecobomentryid")));
        for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
            List<DynamicObject> values = entry.getValue();
            //排序，视图为0，新版为1。排序之后 视图为values.get(0) 新版本为 values.get(1)
            values = values.stream().sorted(Comparator.comparing(c -> c.getString("changeflag"))).collect(Collectors.toList());

            // A group with fewer than two rows produces no display row; with more than two, only
            // the first two are compared.
            if(values.size()>=2){

                // Identity columns such as object, mode, material, unit and operation come from
                // the first row only.
                DynamicObject dy0 = values.get(0);
                String updateobj = dy0.getString("updateobj");
                String entrymode = dy0.getString("entrymode");
                long entrymaterialid = dy0.getLong("entrymaterialid.id");
                long operationid = dy0.getLong("operation.id");
                String opparent = dy0.getString("opparent");
                String operationno = dy0.getString("operationno");
                DynamicObject baseunit = dy0.getDynamicObject("baseunit");
                long baseunitId = 0L;
                String precisionaccount = "";
                int precision = 0;
                // Without a base unit, the unit id stays 0 and the precision 0, and rounding falls
                // back to HALF_UP.
                if (baseunit != null) {
                    baseunitId = baseunit.getLong("id");
                    precisionaccount = baseunit.getString("precisionaccount");
                    precision = baseunit.getInt("precision");
                }
                // A precisionaccount of "2" selects DOWN, "3" selects UP, and anything else
                // HALF_UP; at precision 2, 1.235 becomes 1.24, 1.23 and 1.24 respectively.
                RoundingMode roundingMode = RoundingMode.HALF_UP;
                if("2".equals(precisionaccount)){
                    roundingMode = RoundingMode.DOWN;
                }else if("3".equals(precisionaccount)){
                    roundingMode = RoundingMode.UP;
                }

                BigDecimal tranqtyshow0 = dy0.getBigDecimal("tranqty");
                Date transtartdateshow0 = dy0.getDate("transtartdate");
                Date acttimeshow0 = dy0.getDate("acttime");
                String ecotypeshow0 = dy0.getString("ecotype.number");
                String estimatestatus0 = dy0.getString("estimatestatus");
                String others0 = dy0.getString("others");
                boolean groupkey0 = dy0.getBoolean("groupkey");
                boolean refkey0 = dy0.getBoolean("refkey");
                String entrygroupno0 = dy0.getString("entrygroupno");
                String entryrefno0 = dy0.getString("entryrefno");

                DynamicObject dy1 = values.get(1);
                BigDecimal tranqtyshow1 = dy1.getBigDecimal("tranqty");
                Date transtartdateshow1 = dy1.getDate("transtartdate");
                Date acttimeshow1 = dy1.getDate("acttime");
                String ecotypeshow1 = dy1.getString("ecotype.number");
                String estimatestatus1 = dy1.getString("estimatestatus");
                String others1 = dy1.getString("others");
                boolean groupkey1 = dy1.getBoolean("groupkey");
                boolean refkey1 = dy1.getBoolean("refkey");
                String entrygroupno1 = dy1.getString("entrygroupno");
                String entryrefno1 = dy1.getString("entryrefno");

                String tranqtyshow = "";
                if(tranqtyshow0 != null && tranqtyshow1 != null){
                    // BigDecimal.equals also compares scale, so any zero is replaced by
                    // BigDecimal.ZERO to make 0 and 0.00 compare equal.
                    if(BigDecimal.ZERO.compareTo(tranqtyshow0) == 0){
                        tranqtyshow0 = BigDecimal.ZERO;
                    }
                    if(BigDecimal.ZERO.compareTo(tranqtyshow1) == 0){
                        tranqtyshow1 = BigDecimal.ZERO;
                    }
                    if(!tranqtyshow0.equals(tranqtyshow1)){
                        // For example, 10 changing to 12.345 at precision 2 with HALF_UP shows
                        // "10.00 -> 12.35".
                        tranqtyshow = String.valueOf(tranqtyshow0.setScale(precision, roundingMode))
                                .concat(" -> ").concat(String.valueOf(tranqtyshow1.setScale(precision, roundingMode)));
                    }else{
                        tranqtyshow = "";
                    }
                }


                String transtartdate = "";
                // If either date is null, the column stays empty even when only one side has a
                // value.
                if(transtartdateshow0 != null && transtartdateshow1 != null){
                    // compareTo compares the exact instants, so a difference below one second
                    // still shows, although the format drops the milliseconds.
                    if(transtartdateshow0.compareTo(transtartdateshow1) != 0){
                        transtartdate = sdf.format(transtartdateshow0)
                                .concat(" -> ").concat(sdf.format(transtartdateshow1));
                    }else{
                        transtartdate = "";
                    }
                }

                String acttime = "";
                if(acttimeshow0 != null && acttimeshow1 != null){
                    if(acttimeshow0.compareTo(acttimeshow1) != 0){
                        acttime = sdf.format(acttimeshow0)
                                .concat(" -> ").concat(sdf.format(acttimeshow1));
                    }else {
                        acttime = "";
                    }
                }

                String ecotype = "";
                // Objects.equals treats two nulls as equal, and String.valueOf renders a null side
                // as "null", so null changing to A shows "null -> A".
                if(!Objects.equals(ecotypeshow0, ecotypeshow1)){
                    ecotype = String.valueOf(ecotypeshow0)
                            .concat(" -> ").concat(String.valueOf(ecotypeshow1));
                }else{
                    ecotype = "";
                }

                String estimatestatus = "";
                if(!Objects.equals(estimatestatus0, estimatestatus1)){
                    // Both status codes are turned into display text through getEnumName before
                    // joining.
                    estimatestatus = getEnumName(estimatestatus0)
                            .concat(" -> ").concat(String.valueOf(getEnumName(estimatestatus1)));
                }else{
                    estimatestatus = "";
                }

                String other = "";
                if(!Objects.equals(others0, others1)){
                    other = String.valueOf(others0).concat(" -> ").concat(String.valueOf(others1));
                }else{
                    other = "";
                }

                String groupkey = "";
                if(!Objects.equals(groupkey0, groupkey1)){
                    // The booleans are compared boxed and shown as the localized yes or no text.
                    groupkey = String.valueOf(getBooleanName(groupkey0)).concat(" -> ").concat(String.valueOf(getBooleanName(groupkey1)));
                }else{
                    groupkey = "";
                }

                String refkey = "";
                if(!Objects.equals(refkey0, refkey1)){
                    refkey = String.valueOf(getBooleanName(refkey0)).concat(" -> ").concat(String.valueOf(getBooleanName(refkey1)));
                }else{
                    refkey = "";
                }

                String entrygroupno = "";
                if(!Objects.equals(entrygroupno0, entrygroupno1)){
                    entrygroupno = String.valueOf(entrygroupno0).concat(" -> ").concat(String.valueOf(entrygroupno1));
                }else{
                    entrygroupno = "";
                }

                String entryrefno = "";
                if(!Objects.equals(entryrefno0, entryrefno1)){
                    entryrefno = String.valueOf(entryrefno0).concat(" -> ").concat(String.valueOf(entryrefno1));
                }else{
                    entryrefno = "";
                }
                // Values follow the getShowFields order, so opparent goes to opparentshow,
                // operationno to operationnoshow and operationid to operationshow.
                vs.addRow(new Object[]{updateobj, entrymode, entrymaterialid, baseunitId, tranqtyshow, transtartdate, acttime, ecotype,
                        entrygroupno, entryrefno, estimatestatus, groupkey, refkey, other, opparent, operationno, operationid});
            }
        }
        //批量新建行
        model.batchCreateNewEntryRow(ENTRYENTITYSHOW, vs);
        //结束初始化
        model.endInit();
        //刷新缓存，整个表格
        this.getView().updateView(ENTRYENTITYSHOW);
    }


    /**
     * Localized yes or no text for flag columns.
     */
    private String getBooleanName(boolean obj) {
        if (obj) {
            return ResManager.loadKDString("是", "PdmEcoLogPlugin_0", "mmc-pdm-formplugin");
        }else{
            return ResManager.loadKDString("否", "PdmEcoLogPlugin_1", "mmc-pdm-formplugin");
        }
    }

    /**
     * "B" maps to 评估中 (under evaluation) and "C" to 评估完成 (evaluation finished); any other value,
     * null included, maps to 未评估 (not evaluated).
     */
    private String getEnumName(String value) {
        if ("B".equals(value)) {
            return ResManager.loadKDString("评估中", "PdmEcoLogPlugin_2", "mmc-pdm-formplugin");
        }else if("C".equals(value)){
            return ResManager.loadKDString("评估完成", "PdmEcoLogPlugin_3", "mmc-pdm-formplugin");
        }else{
            return ResManager.loadKDString("未评估", "PdmEcoLogPlugin_4", "mmc-pdm-formplugin");
        }
    }

}
