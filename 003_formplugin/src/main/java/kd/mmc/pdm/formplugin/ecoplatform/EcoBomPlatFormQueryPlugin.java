package kd.mmc.pdm.formplugin.ecoplatform;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * Query platform page for BOM change rows. It reacts to field edits, hyperlink clicks and the
 * ecotype F7.
 */
public class EcoBomPlatFormQueryPlugin extends EcoPlatFormQueryBasePlugin implements BeforeF7SelectListener,
        HyperLinkClickListener {
    private static final Log log = LogFactory.getLog(EcoBomPlatFormQueryPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Null checks keep registration working on layouts without this grid or F7 field.
        EntryGrid grid = this.getControl("entryentitys");
        if (grid != null) {
            grid.addHyperClickListener(this);
        }
        this.addClickListeners(new String[]{"head", "front", "back", "atlast"});//翻页相关
        BasedataEdit ecoType = this.getControl("ecotype");
        if (ecoType != null) {
            ecoType.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Page cache flag raised around programmatic writes, so those writes are not handled as
        // user edits.
        if(this.getPageCache().get("isIgnoreChangeListener") == "true"){
            return;
        }
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();

        if ("bomecofrom_filter".equals(name)) {
            // With several BOM sources the target filter is cleared and locked. With exactly one,
            // the target takes that same BOM. With none, it is cleared and unlocked.
            MulBasedataDynamicObjectCollection strs = (MulBasedataDynamicObjectCollection)newValue;
            if(strs!=null && strs.size() > 1){
                this.getModel().setValue("bomecoto_filter", null);
                this.getView().setEnable(Boolean.FALSE, new String[] {"bomecoto_filter"});
                this.getView().updateView("bomecoto_filter");
            }else if(strs!=null && strs.size() == 1){
                this.getModel().setValue("bomecoto_filter", null);
                DynamicObject dynamicObject = strs.get(0);
                DynamicObject bomecof7 = dynamicObject.getDynamicObject("fbasedataid");
                this.getModel().setValue("bomecoto_filter", bomecof7);
                this.getView().setEnable(Boolean.TRUE, new String[] {"bomecoto_filter"});
                this.getView().updateView("bomecoto_filter");
            }else{
                this.getModel().setValue("bomecoto_filter", null);
                this.getView().setEnable(Boolean.TRUE, new String[] {"bomecoto_filter"});
                this.getView().updateView("bomecoto_filter");
            }
        }else if("materialinfofrom_filter".equals(name)
                || "materialfrom_filter".equals(name)
                || "featurefrom_filter".equals(name)){
            String toName = getFilterToFilterName(name);
            DynamicObjectCollection col = (DynamicObjectCollection)newValue;
            // With several sources the paired "to" filter is cleared and locked. Otherwise it is
            // loaded from cache from the first selected id, using the entity that belongs to this
            // filter.
            if(col!=null && col.size() > 1){
                this.getModel().setValue(toName, null);
                this.getView().setEnable(Boolean.FALSE, new String[] {toName});
            }else{
                Long id = getFirstId(col);
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id
                        , getEntityName(name));
                this.getModel().setValue(toName, obj);
                this.getView().setEnable(Boolean.TRUE, new String[] {toName});
            }
        } else if ("ecotype".equals(name)) {
            // Confirmation is asked only when both old and new types exist and adjustacttime goes
            // from true to false. The old id, new id and row are kept in the page cache for the
            // "ecotypechange" callback.
            if(newValue!=null && oldValue!=null){
                IPageCache pc = this.getPageCache();
                DynamicObject oldEcoType = (DynamicObject) oldValue;
                DynamicObject newEcoType = (DynamicObject) newValue;
                boolean adjustActTimeOld = ((DynamicObject) oldValue).getBoolean("adjustacttime");
                boolean adjustActTimeNew = ((DynamicObject) newValue).getBoolean("adjustacttime");
                if(!adjustActTimeNew && adjustActTimeOld){
                    pc.put("ecotype", String.valueOf(oldEcoType.getPkValue()));
                    pc.put("ecotypenew", String.valueOf(newEcoType.getPkValue()));
                    pc.put("ecotype-row", String.valueOf(rowIndex));
                    String number = newEcoType.getString("number");
                    String msgInfo = String.format(ResManager.loadKDString("%s变更类型对应“允许实施调整时间”字段已变更，是否将组件实施时间更新为产品信息生效时间？"
                            , "EcoBomPlatFormQueryPlugin_0", "mmc-pdm-formplugin"
                            , new Object[0]), number);
                    if(isRouteChange(rowIndex)){
                        msgInfo = String.format(ResManager.loadKDString("%s变更类型对应“允许实施调整时间”字段已变更，是否将工序信息的实施时间更新为产品信息生效时间？"
                                , "EcoBomPlatFormQueryPlugin_78", "mmc-pdm-formplugin"
                                , new Object[0]), number);
                    }
                    this.getView().showConfirm(msgInfo, MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("ecotypechange"));
                    // Returning here defers copying the new type to other rows until the user
                    // answers the confirmation.
                    return;
                }
            }
            // The new type is copied to rows of the same product entry and to the other selected
            // rows.
            DynamicObject newEcoType = (DynamicObject) newValue;
            EntryGrid entryGrid = this.getView().getControl("entryentitys");
            int[] selectRows = entryGrid.getSelectRows();
            Long ecopentryid = getLongValue("ecopentryid",rowIndex);
            String[] filedArray = new String[] {"ecotype"};
            Object[] valueArray = new Object[] {newEcoType};
            this.updateSameRowDataByPentry(selectRows , ecopentryid, filedArray, valueArray);
            this.updateSameRowDataBySelect(selectRows , filedArray, valueArray, rowIndex);
        } else if ("acttime".equals(name)) {
            this.updateOtherByActtime(newValue,rowIndex);
            //替换组号更新
            String replaceGroupNo = getStringValue("entryreplacegroup", rowIndex);
            if(!StringUtils.isEmpty(replaceGroupNo)){
                Long ecoPentryId = getLongValue("ecopentryid", rowIndex);
                String[] filedArray = new String[] {"acttime"};
                Object[] valueArray = new Object[] {newValue};
                // The guard flag stops the acttime values written to rows sharing this replace
                // group number from re-entering propertyChanged. It must be set back to "false"
                // afterwards, or every later edit on the page is ignored.
                this.getPageCache().put("isIgnoreChangeListener", "true");
                this.updateSameRowDataByReplaceGroupNo(replaceGroupNo, ecoPentryId
                        , filedArray, valueArray, rowIndex);
                this.getPageCache().put("isIgnoreChangeListener", "false");
            }
        }else if("pentryvaliddate".equals(name)){
            // Only a real change between two non-null dates counts. Clearing or first setting the
            // date does nothing here.
            if(newValue!=null && oldValue!=null
                    && !newValue.equals(oldValue)){
                // For rows in add status the change deletes non-new component or operation
                // entries, so it waits for the "pentryvaliddate" confirmation. Dates are cached as
                // "yyyy-MM-dd HH:mm:ss" text for that callback.
                if(isAddStatus(null, rowIndex)){
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    IPageCache pc = this.getPageCache();
                    pc.put("entryvaliddate", sdf.format(newValue));
                    pc.put("oldentryvaliddate", sdf.format(oldValue));
                    pc.put("entryvaliddate-row", String.valueOf(rowIndex));
                    String number = this.getStringValue("billno", rowIndex);
                    String msgInfo = String.format(ResManager.loadKDString("%1$s工程变更单，产品分录第“%2$s”行，修改“生效时间”，"
                                    + "会自动删除该产品分录对应的非新增的组件分录，确定修改？"
                            , "EcoBomPlatFormQueryPlugin_1", "mmc-pdm-formplugin"
                            , new Object[0]), number, rowIndex + 1);
                    if(this.isRouteChange(rowIndex)){
                        msgInfo = String.format(ResManager.loadKDString("修改%1$s工程变更单中第“%2$s”行产品的“生效时间”，将自动删除该产品分录中非新增的工序信息分录。是否确定修改？"
                                , "EcoBomPlatFormQueryPlugin_79", "mmc-pdm-formplugin"
                                , new Object[0]), number, rowIndex + 1);
                    }
                    this.getView().showConfirm(msgInfo, MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("pentryvaliddate"));
                }else{
                    this.pentryValidDateChangeUpdate((Date)newValue, rowIndex);
                }
            }
        }else if("tranqty".equals(name)){
            // A cleared tranqty counts as zero, and so does a missing useqty.
            BigDecimal tranqty = newValue==null ? BigDecimal.ZERO : (BigDecimal)newValue;
            BigDecimal useqty = this.getBigDecimalValue("useqty", rowIndex);
            if(useqty==null){
                useqty = BigDecimal.ZERO;
            }
            // Unused quantity may not drop below used quantity. The old value is restored under
            // the guard flag so the revert does not run this check again.
            if(tranqty.compareTo(useqty)<0){
                String msgInfo = ResManager.loadKDString("待消耗数量应大于等于已消耗数量。", "EcoBomPlatFormQueryPlugin_2", "mmc-pdm-formplugin", new Object[0]);
                this.getView().showTipNotification(msgInfo);
                this.getPageCache().put("isIgnoreChangeListener", "true");
                this.setValue("tranqty", oldValue, rowIndex);
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            this.setValue("remainderqty", tranqty.subtract(useqty), rowIndex);
            if(BigDecimal.ZERO.compareTo(tranqty)!=0){
                // Progress is used/total × 100, rounded to 10 significant digits and then padded
                // to scale 10. For example, useqty 1 and tranqty 3 give 33.33333333, stored as
                // 33.3333333300.
                this.setValue("progress", useqty.multiply(new BigDecimal("100"))
                        .divide(tranqty, new MathContext(10)).setScale(10, RoundingMode.HALF_UP), rowIndex);
            }else{
                this.setValue("progress", null, rowIndex);
            }
        }else if("entryrefno".equals(name)){
            String refNo = newValue==null ? "" : (String)newValue;
            // An empty ref number, or a row not in un-estimate status, skips the existence check
            // and is copied straight to the selected rows.
            if(PlatformUtils.isNullString(refNo) || !this.isUnEstimateStatus(rowIndex)){
                //完成更新
                EntryGrid entryGrid = this.getView().getControl("entryentitys");
                int[] selectRows = entryGrid.getSelectRows();
                String[] filedArray = new String[] {"entryrefno"};
                Object[] valueArray = new Object[] {newValue};
                this.updateSameRowDataBySelect(selectRows , filedArray, valueArray, rowIndex);
                return;
            }
            Set<String> refNoSet = new HashSet<>(16);
            refNoSet.add(refNo);
            Set<String> existsSet = null;
            // Status A passes true to checkRefnoIsEnd and status B passes false. If neither
            // applies, existsSet stays null and the value is accepted.
            if(this.isEstimateStatusA(rowIndex)){
                existsSet =  EcoUtils.checkRefnoIsEnd(refNoSet, true);
            }else if(this.isEstimateStatusB(rowIndex)){
                existsSet =  EcoUtils.checkRefnoIsEnd(refNoSet, false);
            }
            if(existsSet!=null && !existsSet.isEmpty()){
                String msgInfo = "";
                if(this.isEstimateStatusA(rowIndex)) {
                    msgInfo = String.format(ResManager.loadKDString("关联实施号%s已存在评估中或评估完成的数据，本次不允许录入。"
                            , "EcoBomPlatFormQueryPlugin_3", "mmc-pdm-formplugin"
                            , new Object[0]), existsSet.toString());
                }else if(this.isEstimateStatusB(rowIndex)) {
                    msgInfo = String.format(ResManager.loadKDString("关联实施号%1$s已存在评估完成的数据。"
                            , "EcoBomPlatFormQueryPlugin_4", "mmc-pdm-formplugin"
                            , new Object[0]), existsSet.toString());
                }
                this.getView().showTipNotification(msgInfo);
                this.getPageCache().put("isIgnoreChangeListener", "true");
                // The rejected ref number is reverted under the guard flag so the revert is not
                // checked again.
                this.setValue("entryrefno", oldValue, rowIndex);
                this.getPageCache().put("isIgnoreChangeListener", "false");
            }else{
                //完成更新
                EntryGrid entryGrid = this.getView().getControl("entryentitys");
                int[] selectRows = entryGrid.getSelectRows();
                String[] filedArray = new String[] {"entryrefno"};
                Object[] valueArray = new Object[] {newValue};
                this.updateSameRowDataBySelect(selectRows , filedArray, valueArray, rowIndex);
            }
        }else if("entrygroupno".equals(name)){
            //组号修改
            EntryGrid entryGrid = this.getView().getControl("entryentitys");
            int[] selectRows = entryGrid.getSelectRows();
            String[] filedArray = new String[] {"entrygroupno"};
            Object[] valueArray = new Object[] {newValue};
            this.updateSameRowDataBySelect(selectRows , filedArray, valueArray, rowIndex);
        }else if("refkey".equals(name)){
            //主关联勾选更新
            boolean isRefKey = (Boolean)newValue;
            String refNo = this.getStringValue("entryrefno", rowIndex);
            // Checking refkey clears refkey on the other rows with the same ref number, so only
            // one row per ref number stays the main link. Unchecking changes nothing else.
            if(isRefKey && !PlatformUtils.isNullString(refNo)){
                EntryGrid entryGrid = this.getView().getControl("entryentitys");
                int[] selectRows = entryGrid.getSelectRows();
                String[] filedArray = new String[] {"refkey"};
                Object[] valueArray = new Object[] {false};
                this.getPageCache().put("isIgnoreChangeListener", "true");
                this.updateKeyUnSelectByRefNo(selectRows, refNo, filedArray
                        , valueArray, rowIndex);
                this.getPageCache().put("isIgnoreChangeListener", "false");
            }
        }else if("groupkey".equals(name)){
            //主组件勾选更新
            boolean isGroupKey = (Boolean)newValue;
            String groupNo = this.getStringValue("entrygroupno", rowIndex);
            Long ecoPentryId = this.getLongValue("ecopentryid", rowIndex);
            // Checking groupkey clears groupkey on the other rows with the same group number under
            // the same product entry.
            if(isGroupKey && !PlatformUtils.isNullString(groupNo)){
                String[] filedArray = new String[] {"groupkey"};
                Object[] valueArray = new Object[] {false};
                this.getPageCache().put("isIgnoreChangeListener", "true");
                this.updateSameRowDataByGroupNo(groupNo, ecoPentryId, filedArray
                        , valueArray, rowIndex);
                this.getPageCache().put("isIgnoreChangeListener", "false");
            }
        }else if("pageindex".equals(name)) {
            PlatFormQueryDataHelper.toPageIndex(this.getView(), (AbstractFormDataModel) this.getModel()
                    , (Integer) this.getModel().getValue("pageindex"));
        }else if("pagesize".equals(name)) {
            if(newValue!=null){
                // The page size arrives here as a string and is parsed to an int.
                int pagesize = Integer.parseInt((String)newValue);
                PlatFormQueryDataHelper.toPageSize(this.getView(), (AbstractFormDataModel) this.getModel(), pagesize);
            }
        }else if("createtimeselect".equals(name)){
            String dataType = (String)newValue;
            // Only "D" rebuilds the creation date range.
            if("D".equals(dataType)){
                this.initCreateRange();
            }
        }else if("changetype_filter".equals(name)) {
            String changeTypes = (String) newValue;
            this.changeTypeValueChange(changeTypes);
        }
    }

    public void updateOtherByActtime(Object newValue, int rowIndex) {
        String entrymode = this.getStringValue("entrymode", rowIndex);
        // Effective date follows acttime only when the entry mode is not in values.
        if (!values.contains(entrymode)) {
            this.setValue("entryvaliddate",newValue,rowIndex);
            this.getView().updateView("entryvaliddate", rowIndex, 0);
        }
    }

    /**
     * Only changedetails and billno links do anything, and events without a field name are
     * ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if(e == null || e.getFieldName()==null){
            return;
        }
        String fieldName = e.getFieldName();
        if("changedetails".equals(fieldName)) {
            this.toPdmEcoLogView(e);
        }else if("billno".equals(fieldName)){
            this.toPdmBomEcoBillView(e);
        }
    }

    /**
     * Opens the change bill of the clicked row. At most one message is shown, for a missing row,
     * an empty or zero ecoid, or a bill that no longer exists.
     */
    private void toPdmBomEcoBillView(HyperLinkClickEvent e) {
        int rowIndex = e.getRowIndex();
        String message = "";
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentitys", rowIndex);
        if (dynamicObject == null) {
            message = ResManager.loadKDString("查询分录对象为空，无数据，请核对。"
                    , "EcoBomPlatFormQueryPlugin_6", "mmc-pdm-formplugin"
                    , new Object[0]);
        } else {
            Long billId = dynamicObject.getLong("ecoid");
            if (null==billId || billId.equals(0L)) {
                message = ResManager.loadKDString("无法查询变更单ID为空的分录行。"
                        , "EcoBomPlatFormQueryPlugin_8", "mmc-pdm-formplugin"
                        , new Object[0]);
            } else {
                boolean isExists = PlatformUtils.checkBillExist(billId);
                if(!isExists){
                    message = ResManager.loadKDString("工程变更单已不存在,请刷新重试。"
                            , "EcoBomPlatFormQueryPlugin_7", "mmc-pdm-formplugin"
                            , new Object[0]);
                }else{
                    OperationStatus value = OperationStatus.EDIT;
                    // Bills with status "C" open read-only; every other status opens for editing.
                    if("C".equals(dynamicObject.getString("billstatus"))){
                        value = OperationStatus.VIEW;
                    }
                    PlatformUtils.openBillInfoShowPage("pdm_bom_eco", billId, this.getView(), value);
                }
            }
        }
        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
        }
    }

}
