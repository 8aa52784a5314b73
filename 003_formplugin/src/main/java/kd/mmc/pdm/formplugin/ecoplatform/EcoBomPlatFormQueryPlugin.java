/*
 * Runs an engineering-change query platform form. It fills a grid of change rows ("entryentitys")
 * through PlatFormQueryDataHelper, spreads cell edits to related rows, and runs save, submit,
 * unsubmit, delete, audit, BOM update, manual estimate-end and order update on the selected rows.
 * Edits enter through propertyChanged, which the plugin's own bulk writes bypass via the
 * page-cache flag "isIgnoreChangeListener". Choices that need the user are kept in the page cache
 * and finished in confirmCallBack. Each operation first passes a chain of checks in
 * beforeDoOperation, any of which cancels it; afterDoOperation then locks the selection, calls
 * saveData or the helper's executeOperation, releases locks in a finally block and refreshes the
 * grid.
 */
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.mmc.pdm.business.ecoplatform.ActTimeBean;
import kd.mmc.pdm.business.ecoplatform.ActTimeCopBean;
import kd.mmc.pdm.business.ecoplatform.ActTimeCopValidataBusiness;
import kd.mmc.pdm.business.ecoplatform.ActTimeRouteBean;
import kd.mmc.pdm.business.ecoplatform.ActTimeRouteValidataBusiness;
import kd.mmc.pdm.business.ecoplatform.ActTimeValidataBusiness;
import kd.mmc.pdm.common.util.MMCUtils;
import java.util.ArrayList;
import java.util.List;
import kd.bos.form.MessageTypes;
import kd.mmc.pdm.formplugin.eco.ECNAfterAuditUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.AddEcoLogUtils;
import kd.mmc.pdm.business.ecoplatform.EcoCopUtils;
import kd.mmc.pdm.business.ecoplatform.EcoRouteUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectManuftechBusiness;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import java.text.ParseException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.FormShowParameter;
import kd.mmc.pdm.business.ecoplatform.ext.AbstractEstimateEndExtPlugin;
import kd.mmc.pdm.business.ecoplatform.ext.EcoEstimateStatusUpdateUtils;
import kd.mmc.pdm.common.util.PdmParamSetHelper;
import java.util.Arrays;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.mmc.pdm.common.bom.ecoplatform.EcoBomPlatformConst;

/**
 * Query plugin for the change platform grid. It registers itself as the hyperlink listener of the
 * grid and as the F7 listener of the row-level "ecotype" field, and inherits row accessors, status
 * tests and lock helpers from EcoPlatFormQueryBasePlugin.
 */
public class EcoBomPlatFormQueryPlugin extends EcoPlatFormQueryBasePlugin implements BeforeF7SelectListener,
        HyperLinkClickListener {
    /**
     * Shared logger; it records failures of the downstream order and manufacturing updates,
     * date-parse errors in confirmCallBack and the timing of the estimate-end extension plugin.
     */
    private static final Log log = LogFactory.getLog(EcoBomPlatFormQueryPlugin.class);

    /**
     * Called once when the view is built; listeners added here stay in place for the life of the
     * form.
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first so its own listeners are in place before these are
        // added.
        super.registerListener(e);
        // The grid control can be missing on a layout without it, so each control is null-checked
        // before a listener is attached.
        EntryGrid grid = this.getControl("entryentitys");
        if (grid != null) {
            grid.addHyperClickListener(this);
        }
        // The four paging buttons are all handled in click, which moves the page through
        // PlatFormQueryDataHelper.
        this.addClickListeners(new String[]{"head", "front", "back", "atlast"});//翻页相关
        // Only the "ecotype" F7 is filtered here; beforeF7Select narrows its list for route-change
        // rows.
        BasedataEdit ecoType = this.getControl("ecotype");
        if (ecoType != null) {
            ecoType.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Central edit dispatcher, keyed by field name. Each branch either fixes a paired filter,
     * copies the new value to related rows, or caches state and asks the user before continuing in
     * confirmCallBack.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Bulk helpers set this flag to "true" while they write many cells and put "false" back
        // afterwards, so their own setValue calls do not re-enter this method and cascade.
        if("true".equals(this.getPageCache().get("isIgnoreChangeListener"))){
            return;
        }
        // Only the first element of the change set is read; the branches below assume one cell
        // changed at a time.
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // The old value is kept for reverting a rejected edit and for telling a real change from a
        // no-op.
        Object oldValue = changeData[0].getOldValue();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();

        // Multi-select "from" BOM filter: with more than one value the "to" filter makes no sense,
        // so it is cleared and disabled. With exactly one value, the "to" filter gets the same
        // record and stays enabled. With none, it is cleared and enabled.
        if ("bomecofrom_filter".equals(name)) {
            MulBasedataDynamicObjectCollection strs = (MulBasedataDynamicObjectCollection)newValue;
            // A null collection goes to the final else, which clears and enables the "to" filter.
            if(strs!=null && strs.size() > 1){
                this.getModel().setValue("bomecoto_filter", null);
                this.getView().setEnable(Boolean.FALSE, new String[] {"bomecoto_filter"});
                this.getView().updateView("bomecoto_filter");
            }else if(strs!=null && strs.size() == 1){
                this.getModel().setValue("bomecoto_filter", null);
                // Entries of a multi-basedata collection wrap the referenced record under
                // "fbasedataid", so that is unwrapped before it is copied.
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
            // The same pairing rule applies to the material-info, material and feature filters;
            // getFilterToFilterName gives the matching "to" field for the edited "from" field.
            String toName = getFilterToFilterName(name);
            // These three fields arrive as a plain DynamicObjectCollection rather than the
            // multi-basedata type cast above.
            DynamicObjectCollection col = (DynamicObjectCollection)newValue;
            // More than one selected record: the "to" field is cleared and disabled, as for the
            // BOM filter.
            if(col!=null && col.size() > 1){
                this.getModel().setValue(toName, null);
                this.getView().setEnable(Boolean.FALSE, new String[] {toName});
            }else{
                // Zero or one selected record: the "to" field receives the record loaded from
                // cache by the first id, using the entity returned by getEntityName for this
                // filter.
                Long id = getFirstId(col);
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id
                        , getEntityName(name));
                this.getModel().setValue(toName, obj);
                this.getView().setEnable(Boolean.TRUE, new String[] {toName});
            }
        } else if ("ecotype".equals(name)) {
            // A change-type switch needs confirmation only when both the old and new types are set
            // and the "adjustacttime" flag goes from true to false. Every other switch, including
            // a first assignment, falls through and is applied at once.
            if(newValue!=null && oldValue!=null){
                // The page cache carries state across the confirm round trip, because the dialog
                // answer arrives in a later request handled by confirmCallBack.
                IPageCache pc = this.getPageCache();
                DynamicObject oldEcoType = (DynamicObject) oldValue;
                DynamicObject newEcoType = (DynamicObject) newValue;
                boolean adjustActTimeOld = ((DynamicObject) oldValue).getBoolean("adjustacttime");
                boolean adjustActTimeNew = ((DynamicObject) newValue).getBoolean("adjustacttime");
                // Example: the old type allows adjusting the implementation time and the new one
                // does not, so the user is asked whether to reset implementation times to the
                // product valid date.
                if(!adjustActTimeNew && adjustActTimeOld){
                    // Old id, new id and row index are stored as strings; confirmCallBack parses
                    // "ecotypenew" and "ecotype-row" back to long and int.
                    pc.put("ecotype", String.valueOf(oldEcoType.getPkValue()));
                    pc.put("ecotypenew", String.valueOf(newEcoType.getPkValue()));
                    pc.put("ecotype-row", String.valueOf(rowIndex));
                    String number = newEcoType.getString("number");
                    String msgInfo = String.format(ResManager.loadKDString("%s变更类型对应“允许实施调整时间”字段已变更，是否将组件实施时间更新为产品信息生效时间？"
                            , "EcoBomPlatFormQueryPlugin_0", "mmc-pdm-formplugin"
                            , new Object[0]), number);
                    // Route-change rows get a wording about operation entries instead of component
                    // entries.
                    if(isRouteChange(rowIndex)){
                        msgInfo = String.format(ResManager.loadKDString("%s变更类型对应“允许实施调整时间”字段已变更，是否将工序信息的实施时间更新为产品信息生效时间？"
                                , "EcoBomPlatFormQueryPlugin_78", "mmc-pdm-formplugin"
                                , new Object[0]), number);
                    }
                    // The answer arrives in confirmCallBack under id "ecotypechange", which
                    // applies the cached new type to the related rows.
                    this.getView().showConfirm(msgInfo, MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("ecotypechange"));
                    // Propagation is deferred until the user answers, so nothing more happens in
                    // this event.
                    return;
                }
            }
            // Direct path: the new type is copied to every row of the same product entry, then to
            // the other selected rows.
            DynamicObject newEcoType = (DynamicObject) newValue;
            EntryGrid entryGrid = this.getView().getControl("entryentitys");
            int[] selectRows = entryGrid.getSelectRows();
            Long ecopentryid = getLongValue("ecopentryid",rowIndex);
            String[] filedArray = new String[] {"ecotype"};
            Object[] valueArray = new Object[] {newEcoType};
            // Both helpers raise the ignore flag themselves, so these writes do not come back
            // through this method.
            this.updateSameRowDataByPentry(selectRows , ecopentryid, filedArray, valueArray);
            // The edited row is passed as the exception row so it is not written a second time.
            this.updateSameRowDataBySelect(selectRows , filedArray, valueArray, rowIndex);
        } else if ("acttime".equals(name)) {
            // The valid date follows the implementation time except for the entry modes held in
            // the base-class set "values".
            this.updateOtherByActtime(newValue,rowIndex);
            //替换组号更新
            String replaceGroupNo = getStringValue("entryreplacegroup", rowIndex);
            // Rows that share a replacement group within the same product entry must keep one
            // implementation time, so the new time is copied to them.
            if(!StringUtils.isEmpty(replaceGroupNo)){
                Long ecoPentryId = getLongValue("ecopentryid", rowIndex);
                String[] filedArray = new String[] {"acttime"};
                Object[] valueArray = new Object[] {newValue};
                // The flag is raised here as well as inside the helper, and the helper puts it
                // back to "false" before this line does.
                this.getPageCache().put("isIgnoreChangeListener", "true");
                this.updateSameRowDataByReplaceGroupNo(replaceGroupNo, ecoPentryId
                        , filedArray, valueArray, rowIndex);
                this.getPageCache().put("isIgnoreChangeListener", "false");
            }
        }else if("pentryvaliddate".equals(name)){
            // Only a real change of a product valid date that was already set is handled; a first
            // assignment or clearing the date is ignored.
            if(newValue!=null && oldValue!=null
                    && !newValue.equals(oldValue)){
                // For bills still in add status the change rewrites stored entries and removes
                // non-added component or operation entries, so confirmation is required first.
                if(isAddStatus(null, rowIndex)){
                    // Both dates are cached as "yyyy-MM-dd HH:mm:ss" text because the page cache
                    // stores strings; confirmCallBack parses them back with the same pattern.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    IPageCache pc = this.getPageCache();
                    // The new date is kept to apply on Yes, the old one to restore the cell on No.
                    pc.put("entryvaliddate", sdf.format(newValue));
                    pc.put("oldentryvaliddate", sdf.format(oldValue));
                    pc.put("entryvaliddate-row", String.valueOf(rowIndex));
                    String number = this.getStringValue("billno", rowIndex);
                    String msgInfo = String.format(ResManager.loadKDString("%1$s工程变更单，产品分录第“%2$s”行，修改“生效时间”，"
                                    + "会自动删除该产品分录对应的非新增的组件分录，确定修改？"
                            , "EcoBomPlatFormQueryPlugin_1", "mmc-pdm-formplugin"
                            , new Object[0]), number, rowIndex + 1);
                    // Route changes name operation entries instead of component entries in the
                    // prompt.
                    if(this.isRouteChange(rowIndex)){
                        msgInfo = String.format(ResManager.loadKDString("修改%1$s工程变更单中第“%2$s”行产品的“生效时间”，将自动删除该产品分录中非新增的工序信息分录。是否确定修改？"
                                , "EcoBomPlatFormQueryPlugin_79", "mmc-pdm-formplugin"
                                , new Object[0]), number, rowIndex + 1);
                    }
                    // The answer is handled in confirmCallBack under id "pentryvaliddate".
                    this.getView().showConfirm(msgInfo, MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("pentryvaliddate"));
                }else{
                    // For other statuses nothing is deleted, so the date is copied straight into
                    // the grid rows without asking.
                    this.pentryValidDateChangeUpdate((Date)newValue, rowIndex);
                }
            }
        }else if("tranqty".equals(name)){
            // Pending quantity: null counts as zero. It may not fall below the quantity already
            // used; otherwise the edit is reverted with a tip.
            BigDecimal tranqty = newValue==null ? BigDecimal.ZERO : (BigDecimal)newValue;
            // A missing used quantity is also taken as zero, so an empty row accepts any
            // non-negative pending quantity.
            BigDecimal useqty = this.getBigDecimalValue("useqty", rowIndex);
            if(useqty==null){
                useqty = BigDecimal.ZERO;
            }
            // Example: useqty 30 and a new tranqty of 20 gives 20 < 30, so the old value is put
            // back and nothing else changes.
            if(tranqty.compareTo(useqty)<0){
                String msgInfo = ResManager.loadKDString("待消耗数量应大于等于已消耗数量。", "EcoBomPlatFormQueryPlugin_2", "mmc-pdm-formplugin", new Object[0]);
                this.getView().showTipNotification(msgInfo);
                // The revert is written under the ignore flag so it does not run this validation
                // again.
                this.getPageCache().put("isIgnoreChangeListener", "true");
                this.setValue("tranqty", oldValue, rowIndex);
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            // Remaining quantity is pending minus used; with tranqty 80 and useqty 20 it becomes
            // 60.
            this.setValue("remainderqty", tranqty.subtract(useqty), rowIndex);
            // Progress is only computed for a non-zero pending quantity, which avoids dividing by
            // zero; zero clears progress.
            if(BigDecimal.ZERO.compareTo(tranqty)!=0){
                // Progress is used * 100 / pending with ten significant digits, then scaled to ten
                // decimals half-up; 20 * 100 / 80 gives 25.0000000000.
                this.setValue("progress", useqty.multiply(new BigDecimal("100"))
                        .divide(tranqty, new MathContext(10)).setScale(10, RoundingMode.HALF_UP), rowIndex);
            }else{
                // A null progress means no pending quantity to measure against.
                this.setValue("progress", null, rowIndex);
            }
        }else if("entryrefno".equals(name)){
            // Related implementation number: a null value is treated as an empty string so the
            // emptiness test below works.
            String refNo = newValue==null ? "" : (String)newValue;
            // An empty number, or a row whose estimate status is not "un-estimated", needs no
            // conflict check; the value is simply copied to the other selected rows.
            if(PlatformUtils.isNullString(refNo) || !this.isUnEstimateStatus(rowIndex)){
                //完成更新
                EntryGrid entryGrid = this.getView().getControl("entryentitys");
                int[] selectRows = entryGrid.getSelectRows();
                String[] filedArray = new String[] {"entryrefno"};
                Object[] valueArray = new Object[] {newValue};
                this.updateSameRowDataBySelect(selectRows , filedArray, valueArray, rowIndex);
                return;
            }
            // A single-element set is built because EcoUtils.checkRefnoIsEnd takes a set of
            // numbers.
            Set<String> refNoSet = new HashSet<>(16);
            refNoSet.add(refNo);
            Set<String> existsSet = null;
            // Estimate status A looks for data that is in estimation or already estimated (true);
            // status B only for finished estimation (false). Other statuses leave existsSet null
            // and skip the check.
            if(this.isEstimateStatusA(rowIndex)){
                existsSet =  EcoUtils.checkRefnoIsEnd(refNoSet, true);
            }else if(this.isEstimateStatusB(rowIndex)){
                existsSet =  EcoUtils.checkRefnoIsEnd(refNoSet, false);
            }
            // Any hit rejects the edit: a tip names the numbers found and the old value is
            // restored under the ignore flag.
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
                // The message stays empty when the status changed between the two checks; the old
                // value is still restored.
                this.getView().showTipNotification(msgInfo);
                // The ignore flag keeps the restore from running this branch again.
                this.getPageCache().put("isIgnoreChangeListener", "true");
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
            // Ticking the related-key box makes this row the only key for its implementation
            // number, so the same box is cleared on the other rows with that number.
            String refNo = this.getStringValue("entryrefno", rowIndex);
            // Unticking, or ticking a row without a number, changes nothing else.
            if(isRefKey && !PlatformUtils.isNullString(refNo)){
                EntryGrid entryGrid = this.getView().getControl("entryentitys");
                int[] selectRows = entryGrid.getSelectRows();
                String[] filedArray = new String[] {"refkey"};
                Object[] valueArray = new Object[] {false};
                // updateKeyUnSelectByRefNo also raises the flag; both put "false" back afterwards.
                this.getPageCache().put("isIgnoreChangeListener", "true");
                // Only rows in un-estimated status with entry mode A or E are cleared, as enforced
                // in updateRowDataByRefNo.
                this.updateKeyUnSelectByRefNo(selectRows, refNo, filedArray
                        , valueArray, rowIndex);
                this.getPageCache().put("isIgnoreChangeListener", "false");
            }
        }else if("groupkey".equals(name)){
            //主组件勾选更新
            boolean isGroupKey = (Boolean)newValue;
            // Group key works like related key, but its scope is the same product entry plus the
            // same group number.
            String groupNo = this.getStringValue("entrygroupno", rowIndex);
            // The product entry id limits the clearing to rows of the same product.
            Long ecoPentryId = this.getLongValue("ecopentryid", rowIndex);
            // Only ticking the box on a row with a group number clears the other rows.
            if(isGroupKey && !PlatformUtils.isNullString(groupNo)){
                String[] filedArray = new String[] {"groupkey"};
                Object[] valueArray = new Object[] {false};
                // Writes happen inside beginInit/endInit in updateSameRowDataByGroupNo, and the
                // flag is raised around them as well.
                this.getPageCache().put("isIgnoreChangeListener", "true");
                this.updateSameRowDataByGroupNo(groupNo, ecoPentryId, filedArray
                        , valueArray, rowIndex);
                this.getPageCache().put("isIgnoreChangeListener", "false");
            }
        }else if("pageindex".equals(name)) {
            // Paging field: the grid reloads the page number now held in the model.
            PlatFormQueryDataHelper.toPageIndex(this.getView(), (AbstractFormDataModel) this.getModel()
                    , (Integer) this.getModel().getValue("pageindex"));
        }else if("pagesize".equals(name)) {
            // A cleared page-size field is ignored rather than reloading with no size.
            if(newValue!=null){
                // The page-size field delivers text, so it is parsed to an int before use.
                int pagesize = Integer.parseInt((String)newValue);
                PlatFormQueryDataHelper.toPageSize(this.getView(), (AbstractFormDataModel) this.getModel(), pagesize);
            }
        }else if("createtimeselect".equals(name)){
            // Choosing "D" as the creation-time mode presets the range fields through
            // initCreateRange; other values leave them untouched.
            String dataType = (String)newValue;
            if("D".equals(dataType)){
                this.initCreateRange();
            }
        }else if("changetype_filter".equals(name)) {
            // The change-type filter decides which column groups are visible.
            String changeTypes = (String) newValue;
            this.changeTypeValueChange(changeTypes);
        }
    }

    /**
     * Copies a new implementation time into the row's "entryvaliddate" and refreshes that cell.
     * Called from the acttime edit branch and from the bulk row helpers whenever they write
     * "acttime".
     */
    public void updateOtherByActtime(Object newValue, int rowIndex) {
        String entrymode = this.getStringValue("entrymode", rowIndex);
        // Entry modes listed in the base-class set "values" keep their own valid date and are left
        // unchanged.
        if (!values.contains(entrymode)) {
            // After setValue the single cell is refreshed through updateView with row and index 0,
            // so the grid shows the new date at once.
            this.setValue("entryvaliddate",newValue,rowIndex);
            this.getView().updateView("entryvaliddate", rowIndex, 0);
        }
    }

    /**
     * Grid hyperlink handler; only "changedetails" and "billno" cells react, other fields are
     * ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // Events without a field name come from elsewhere and are ignored.
        if(e == null || e.getFieldName()==null){
            return;
        }
        // "changedetails" opens the change log list; "billno" opens the change bill itself.
        String fieldName = e.getFieldName();
        // Both targets read the clicked row from the model by the event row index.
        if("changedetails".equals(fieldName)) {
            this.toPdmEcoLogView(e);
        }else if("billno".equals(fieldName)){
            this.toPdmBomEcoBillView(e);
        }
    }

    /**
     * Opens the engineering change bill of the clicked row. Checks run in order: row present, bill
     * id non-zero, bill still in the database. Only the first failure is reported as a tip.
     */
    private void toPdmBomEcoBillView(HyperLinkClickEvent e) {
        int rowIndex = e.getRowIndex();
        String message = "";
        // The row is read from the model rather than the event so the bill id matches the
        // displayed data.
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentitys", rowIndex);
        if (dynamicObject == null) {
            message = ResManager.loadKDString("查询分录对象为空，无数据，请核对。"
                    , "EcoBomPlatFormQueryPlugin_6", "mmc-pdm-formplugin"
                    , new Object[0]);
        } else {
            // "ecoid" holds the change bill id; null or 0 means the row carries no bill.
            Long billId = dynamicObject.getLong("ecoid");
            // A zero id is treated like null, so no empty form is opened.
            if (null==billId || billId.equals(0L)) {
                message = ResManager.loadKDString("无法查询变更单ID为空的分录行。"
                        , "EcoBomPlatFormQueryPlugin_8", "mmc-pdm-formplugin"
                        , new Object[0]);
            } else {
                // The bill may have been deleted after the grid was loaded, so its existence is
                // checked against the database before opening.
                boolean isExists = PlatformUtils.checkBillExist(billId);
                if(!isExists){
                    message = ResManager.loadKDString("工程变更单已不存在,请刷新重试。"
                            , "EcoBomPlatFormQueryPlugin_7", "mmc-pdm-formplugin"
                            , new Object[0]);
                }else{
                    // Bills default to edit mode; only billstatus "C" opens read-only.
                    OperationStatus value = OperationStatus.EDIT;
                    // Status "C" is the status this code also requires for audit-only actions such
                    // as manual estimate end.
                    if("C".equals(dynamicObject.getString("billstatus"))){
                        value = OperationStatus.VIEW;
                    }
                    // The bill form "pdm_bom_eco" is opened through PlatformUtils with the chosen
                    // status.
                    PlatformUtils.openBillInfoShowPage("pdm_bom_eco", billId, this.getView(), value);
                }
            }
        }
        // The message is empty when the bill opened, so no tip is shown.
        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
        }
    }


    /**
     * 打开日志单据视图
     * @param e 超链接点击事件
     */
    private void toPdmEcoLogView(HyperLinkClickEvent e) {
        // The log list is filtered by both the bill id and the BOM entry id, so only changes of
        // this one row appear.
        int rowIndex = e.getRowIndex();
        // 获取单据分录行数据对象（发布分录）
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentitys", rowIndex);
        // A click on a row that is not in the model does nothing.
        if(dynamicObject == null) {
            return;
        }
        // A list page of "pdm_ecochangelog" is shown, not a single form, because one row can have
        // many log records.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("pdm_ecochangelog");
        // The log opens in a new main tab and the platform stays open.
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter listFilter = new ListFilterParameter();
        Long ecobomid = dynamicObject.getLong("ecoid");
        Long ecobomentryid = dynamicObject.getLong("ecoentryid");
        // Log records store the bill id under "bomecoid" and the row's BOM entry id under
        // "ecobomentryid".
        QFilter qFilter = new QFilter("bomecoid", "=", ecobomid);
        qFilter.and(new QFilter("ecobomentryid", "=", ecobomentryid));
        listFilter.setFilter(qFilter);
        listShowParameter.setListFilterParameter(listFilter);
        // showForm opens the filtered list.
        this.getView().showForm(listShowParameter);
        
    }
        /**
         * F7 pre-select hook; only the row-level "ecotype" field in a real grid row (row >= 0)
         * gets a filter.
         */
        @Override
        public void beforeF7Select(BeforeF7SelectEvent event) {
          // Row -1 means a header-level field, which is left unfiltered.
          int rowIndex = event.getRow();
          IDataEntityProperty srcDEP = event.getProperty();
          // A missing property gives a null name, which the empty check below treats as nothing to
          // do.
          String srcDEPName = srcDEP == null ? null : srcDEP.getName();
          // The field name is compared case-insensitively.
          if (MMCUtils.isEmptyString(srcDEPName)) {
            return;
          }
          // 变更类型
          if ("ecotype".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
            this.createEcoTypef7(event);
          }
        }
    
    /**
     * 变更类型 F7
     * 
     * @param e 事件
     */
    private void createEcoTypef7(BeforeF7SelectEvent e) {
        // Route-change rows may only pick change types whose "statustype" is "A"; BOM rows see the
        // full list.
        int rowIndex = e.getRow();
        // The cast is valid because the base-data edit opens a list form here.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // 工艺路线变更
        if (isRouteChange(rowIndex)) {
            // 变更类型为使用状态
            QFilter filter = new QFilter("statustype", "=", "A");
            // The filter is added to the list's existing QFilters, so filters already there stay
            // in effect.
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * After the page model is created, sets the user's default organization and, when group
     * numbers are disabled, hides their columns.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The base model setup must finish before the organization fields are filled.
        super.afterCreateNewData(e);
        // 初始化用户默认生产组织
        this.initOrg();
        //是否隐藏分组号、分类
        if (isDisableGroupNo()) {
            // "entrygroupno" and "groupkey" are hidden together; showFieldVisible hides them again
            // whenever a field group is shown.
            this.getView().setVisible(false, "entrygroupno", "groupkey");
        }
    }
    
    /**
     * Runs the first query automatically, but only when an organization is selected.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
      // Base defaults fill the query parameter before the organization check reads the model.
      super.initDefaultQueryParam(queryParam);
      // 判断选择的组织中是否为空
      if (verifyOrgisNull()){
          return;
      }
      // Calling search on the report filter starts the query, which ends in beforeQuery and
      // querydata.
      ReportFilter rptFilter = this.getControl("reportfilterap");
      rptFilter.search();
    
    }
    
    /**
     * Fills the grid through PlatFormQueryDataHelper.fillDatas from the current filters;
     * beforeQuery calls it on every query.
     */
    public void querydata() {
         // 新增、修改、查询
        PlatFormQueryDataHelper.fillDatas(getView(), (AbstractFormDataModel) getModel());
    }
    
    /**
     * 初始化创建时间
     */
    public void initCreateRange() {
        // Sets both ends of the creation-time range to the same instant, the current time, so the
        // range starts at zero width and the user widens it.
        DateRangeEdit createRangeEdit = (DateRangeEdit) this.getView().getControl("createtime_filter");
        String key_createdatestart = createRangeEdit.getStartDateFieldKey();
        String key_createdateend = createRangeEdit.getEndDateFieldKey();
        // One Date object is used for both ends, so start equals end exactly.
        Date createdateend = new Date();
        this.getModel().setValue(key_createdatestart, createdateend);
        this.getModel().setValue(key_createdateend, createdateend);
    }

    /**
     * Each report query refills the grid through querydata instead of using the default data
     * source.
     */
    @Override
    public void beforeQuery(final ReportQueryParam queryParam) {
        // 设置清单数据
        querydata();
    }

    /**
     * Maps the form operation keys to the shorter keys that doBeforeVerfiy expects; "updateorder"
     * has its own check. A check that fails calls setCancel on the event, and the operation does
     * not run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Base checks run first and may already have cancelled the event.
        super.beforeDoOperation(e);
        // The source of the event is the FormOperate that carries the operation key.
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // 保存 
        if ("saveeco".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("save", e);
        }
        // 提交
        else if ("submiteco".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("submit", e);
        }
        // 反提交
        else if ("unsubmiteco".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("unsubmit", e);
        }
        // 删除
        else if ("deleteeco".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("delete", e);
        }
        // 审批
        else if ("auditeco".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("audit", e);
        }
        // 同步BOM
        else if ("updatebomdata".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("updatebom", e);
        }
        // 处理评估结果归档
        else if ("handestimateend".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("handestimateend", e);
        }
        //整单更新
        else if ("updateorder".equalsIgnoreCase(operateKey)) {
            this.doBeforeUpdateOrderData(e);
        }
    }

    /**
     * After-hook. Key mapping matches beforeDoOperation. Success for most keys is checked inside
     * doAfterExecOp; "updateorder" checks it here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The operation key comes from the event itself, not from FormOperate as in the
        // before-hook.
        String operateKey = e.getOperateKey();
        // 保存
        if ("saveeco".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("save", e);
        }
        // 提交
        else if ("submiteco".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("submit", e);
        }
        // 反提交
        else if ("unsubmiteco".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("unsubmit", e);
        }
        // 删除
        else if ("deleteeco".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("delete", e);
        }
        // 审批
        else if ("auditeco".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("audit", e);
        }
        // 同步BOM
        else if ("updatebomdata".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("updatebom", e);
        }
        // 处理评估结果归档
        else if ("handestimateend".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("handestimateend", e);
        }
        //整单更新
        else if ("updateorder".equalsIgnoreCase(operateKey) && e.getOperationResult().isSuccess()) {
            this.doAfterUpdateOrderData(operateKey);
        }
    }
    
    /**
     * Paging buttons. "head" and "front" need no total; "back" and "atlast" need the total row
     * count cached under "count_cache".
     */
    @Override
    public void click(EventObject evt) {
        // Base click handling runs before the paging buttons.
        super.click(evt);
        Control source = (Control) evt.getSource();
        String btnKey = source.getKey();
        IDataModel model=this.getModel();
        // Any button key other than the four paging keys falls through to default and does
        // nothing.
        switch (btnKey) {
        case "head":
            PlatFormQueryDataHelper.atFirst(model);
            break;
        case "front":
            
            PlatFormQueryDataHelper.toFront(model);
            break;
        case "back":
            // Without a cached count, the next and last buttons do nothing.
            if (null!=this.getPageCache().get("count_cache")) {
                PlatFormQueryDataHelper.toBack(model, Integer.parseInt(this.getPageCache().get("count_cache")));
            }

            break;
        case "atlast":
            if (null!=this.getPageCache().get("count_cache")) {
                PlatFormQueryDataHelper.toLast(model, Integer.parseInt(this.getPageCache().get("count_cache")));
            }
          
            break;
        default:       
            break;
        }
}
    
    /**
     * 获取选中的 单据ID
     * 
     * @return 选中的 单据ID
     */
    private Set<Long> getSelectBillIdSet() {
        // Returns the distinct change-bill ids of the selected rows. An empty selection shows a
        // tip and returns an empty set, which every caller treats as "cancel".
        EntryGrid entryGrid = this.getView().getControl("entryentitys");
        // 判断是否选中 变更单
        if (entryGrid.getSelectRows().length == 0) {
            // The tip is shown here, so callers only need to check for an empty result.
            this.getView().showTipNotification(ResManager.loadKDString("请至少选中一条变更单数据。", "EcoBomPlatFormQueryPlugin_9", "mmc-pdm-formplugin", new Object[0]));
            return Collections.emptySet();
        }
        // 获取选中的单据ID
        int[] selectRows = entryGrid.getSelectRows();
        // getIdSet reads "ecoid" of each selected row; several rows of one bill collapse into a
        // single id.
        return this.getIdSet(selectRows, "ecoid");
    }
    
    /**
     * 校验提交的数据
     * 
     * @param idSet           变更单ID集合
     * @param selectRows      选中的变更单分录索引集合
     * @return {@link Boolean}
     */
    private boolean verifySubmitData(Set<Long> idSet, int[] selectRows) {
        // 错误消息
        StringBuilder message = new StringBuilder();
        // 循环校验选中的单据
        for (int i = 0; i < selectRows.length; i++) {
            // 变更单分录索引
            int rowIndex = selectRows[i];
            // realSeq is the 1-based row number shown to users; rowIndex is 0-based.
            int realSeq = rowIndex + 1;
            // 校验是否为暂存状态
            if (!isAddStatus(null, rowIndex)) {
                // 变更单单据编号
                String ecnBillNo = this.getStringValue("billno", rowIndex);
                // A row whose bill is not in add status is reported and its other checks are
                // skipped.
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”不是暂存状态。", "EcoBomPlatFormQueryPlugin_10",
                        "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } else {
                // 校验必录项
                String mustInput = this.checkMustInput(rowIndex);
                // Validity is only checked when nothing mandatory is missing, because the
                // validators read the mandatory fields.
                if (mustInput.length() > 0) {
                    message.append(mustInput);
                } else {
                    // 校验数据有效性
                    String dataValide = this.checkDataValidate(rowIndex);
                    if (dataValide.length() > 0) {
                        message.append(dataValide);
                    }
                }
            }
        }
        // 判断是否有错误信息
        if (message.length() > 0) {
            // All problems of all selected rows are gathered and shown in one tip; any problem
            // returns false.
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }
    
    /**
     * 校验审批的数据
     * 
     * @param idSet           变更单ID集合
     * @param selectRows      选中的变更单分录索引集合
     * @return {@link Boolean}
     */
    private boolean verifyAuditData(Set<Long> idSet, int[] selectRows) {
        // 错误消息
        StringBuilder message = new StringBuilder();
        // 循环校验选中的单据
        for (int i = 0; i < selectRows.length; i++) {
            // 变更单分录索引
            int rowIndex = selectRows[i];
            // Audit uses the same rules as submit, except the row must be in submit status.
            int realSeq = rowIndex + 1 ;
            // 校验是否为提交状态
            if (!isSubmitStatus(null, rowIndex)) {
                // 变更单单据编号
                String ecnBillNo = this.getStringValue("billno", rowIndex);
                // The message key "_11" is shared with the unsubmit check, which also needs submit
                // status.
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”不是提交状态。", "EcoBomPlatFormQueryPlugin_11",
                        "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } else {
                // 校验必录项
                String mustInput = this.checkMustInput(rowIndex);
                if (mustInput.length() > 0) {
                    message.append(mustInput);
                } else {
                    // 校验数据有效性
                    String dataValide = this.checkDataValidate(rowIndex);
                    if (dataValide.length() > 0) {
                        message.append(dataValide);
                    }
                }
            }
        }
        // 判断是否有错误信息
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }
    
    /**
     * 校验反提交数据
     * 
     * @param idSet           变更单ID集合
     * @param selectRows      选中的变更单分录索引集合
     * @return {@link Boolean}
     */
    private boolean verifyUnSubmitData(Set<Long> idSet, int[] selectRows) {
        // 错误消息
        StringBuilder message = new StringBuilder();
        // 循环校验选中的单据
        for (int i = 0; i < selectRows.length; i++) {
            // 变更单分录索引
            int rowIndex = selectRows[i];
            // Unsubmit only checks the status; no field checks apply.
            int realSeq = rowIndex + 1 ;
            // 校验是否为提交状态
            if (!isSubmitStatus(null, rowIndex)) {
                // 变更单单据编号
                String ecnBillNo = this.getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”不是提交状态。", "EcoBomPlatFormQueryPlugin_11",
                        "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } 
        }
        // 判断是否有错误信息
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }
    
    /**
     * 校验删除数据
     * 
     * @param idSet           变更单ID集合
     * @param selectRows      选中的变更单分录索引集合
     * @return {@link Boolean}
     */
    private boolean verifyDeleteData(Set<Long> idSet, int[] selectRows) {
        // 错误消息
        StringBuilder message = new StringBuilder();
        // 循环校验选中的单据
        for (int i = 0; i < selectRows.length; i++) {
            // 变更单分录索引
            int rowIndex = selectRows[i];
            // Delete only checks the status; only bills in add status pass.
            int realSeq = rowIndex + 1;
            // 校验是否为暂存状态
            if (!isAddStatus(null, rowIndex)) {
                // 变更单单据编号
                String ecnBillNo = this.getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”不是暂存状态。", "EcoBomPlatFormQueryPlugin_10",
                        "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } 
        }
        // 判断是否有错误信息
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }
   
    /**
     * 校验必录项
     * @param rowIndex 分录行索引
     * @return 错误信息
     */
    private String checkMustInput(int rowIndex) {
        // Returns one line per missing value, or an empty string when all mandatory values are
        // present.
        StringBuilder message = new StringBuilder();
         // The implementation time is required for every kind of change.
         if (this.getValue("acttime", rowIndex) == null) {
             message.append(String.format(ResManager.loadKDString("第“%s”行单据的“实施时间”必录。", "EcoBomPlatFormQueryPlugin_12", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
         }
        // 消耗数量
        if(isBomChange(rowIndex) && !isCopChange(rowIndex)) {            
        	  // The used quantity is required only for BOM changes that are not co/by-product
        	  // (COP) changes.
        	  if(this.getValue("useqty", rowIndex) == null) {
                  message.append(String.format(ResManager.loadKDString("第“%s”行单据的“消耗数量”必录。", "EcoBomPlatFormQueryPlugin_13", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
              }
        }
        return message.toString();     
    }
   
    /**
     * 校验数据有效性
     * @param rowIndex 分录行索引
     * @return 错误信息
     */
    private String checkDataValidate(int rowIndex) {
    	   // Without an implementation time no validator runs; checkMustInput already reports the
    	   // missing value.
    	   if (this.getValue("acttime", rowIndex) == null) {
               return "";
           }
        // An empty result means the row passed.
        String chkMsg = "";
        // The validator is chosen by kind: COP BOM changes, plain BOM changes, then route changes.
        // Each validator gets a bean built from this row.
        if (isBomChange(rowIndex)) {
            if(this.isCopChange(rowIndex)) {
                ActTimeCopBean bean = this.genActtimeBomCopBean(rowIndex);
                chkMsg =  ActTimeCopValidataBusiness.getInstance().checkValidData(bean);
            }else {
                ActTimeBean bean = this.genActtimeBean(rowIndex);
                chkMsg =  ActTimeValidataBusiness.getInstance().checkValidData(bean);
            }
         }
        else if (isRouteChange(rowIndex)) {
            ActTimeRouteBean bean = this.genActtimeRouteBean(rowIndex);
            chkMsg =  ActTimeRouteValidataBusiness.getInstance().checkValidData(bean);
        }
        // The first validator message is returned at once, prefixed with the 1-based row number.
        if (!StringUtils.isEmpty(chkMsg))
            return String.format(ResManager.loadKDString("第%1$s行：%2$s。", "EcoBomPlatFormQueryPlugin_14", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1, chkMsg);
        // When the change type has "adjusttype" "B", the product valid date must be set.
        if (this.getValue("pentryvaliddate", rowIndex) == null) {
        	DynamicObject ecoType=this.getDynamicObjectValue("ecotype", rowIndex);
        	if (ecoType!=null&&"B".equals(ecoType.getString("adjusttype"))) {
        		return String.format(ResManager.loadKDString("第“%1$s”行:“产品信息-生效时间”不能为空。", "EcoBomPlatFormQueryPlugin_15", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1);
        	}
            }
        return chkMsg;
    }
    
    /**
     * 检测选择数据中，同一个产品行上是否存在不同的变更类型
     * @param selectRows 选择的分录行
     * @return 是否校验通过
     */
    private boolean checkSelectDataCoType(int[] selectRows) {
        // Rejects a selection in which rows of the same product entry carry different change
        // types.
        StringBuilder message = new StringBuilder();
        // The map keeps, per product entry id, the change type id of the first selected row seen.
        Map<Long, Long> selectMap = new HashMap<Long, Long>(16);
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1 ;
            //产品
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            //变更类型
            DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
            // A row without a change type counts as id 0, so a missing type conflicts with a set
            // one.
            Long ecoTypeId = 0L;
            if (ecoType != null) {
                ecoTypeId = ecoType.getLong("id");
            }
            // Example: rows 1 and 3 both on product entry 7 with types 10 and 11 give row 3 a
            // message; row 1 is fine because it came first.
            Long ecoTypeOldId = selectMap.get(pentryId);
            if (ecoTypeOldId == null) {
                selectMap.put(pentryId, ecoTypeId);
            } else if (!ecoTypeId.equals(ecoTypeOldId)) {
                // Conflicts are gathered; the tip and the false result come after the loop.
                message.append(String.format(ResManager.loadKDString("第“%s”行变更单的同一产品类型，存在不同的变更类型，请重新设置。"  , 
                        "EcoBomPlatFormQueryPlugin_16", "mmc-pdm-formplugin", new Object[0]), realSeq));
            }
        }
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * 校验变更单中各种组号使用的合法性
     */
    private boolean checkSelectDataGroupNo(int[] selectRows, String opKey, BeforeDoOperationEventArgs e) {
        // 如果不处理组号，则不进行相关校验
        if (isDisableGroupNo()) {
            // With group numbers disabled the column is hidden and no group rules apply, so the
            // check passes at once.
            return true;
        }
        // The check runs in passes, and each pass stops with its own tip if any message was
        // gathered. Keys are the product entry id joined with the group number by
        // PlatformUtils.getUnionString.
        StringBuilder message = new StringBuilder();
        // addMap and disableMap record which group keys have selected rows of entry mode A and E;
        // each holds the last formatted implementation time.
        Map<String, String> addMap = new HashMap<>(16);
        Map<String, String> disableMap = new HashMap<>(16);
        // Per group key: latest implementation time, latest entry valid date and earliest entry
        // invalid date seen in the selection.
        Map<String, Date> maxActtimeMap = new HashMap<>(16);
        Map<String, Date> maxValidDateMap = new HashMap<>(16);
        Map<String, Date> minInValidDateMap = new HashMap<>(16);
        // keyDateMap keeps the implementation time of the selected group-key row of each group.
        Map<String, Date> keyDateMap = new HashMap<>(16);
        // rowMap holds, per product entry id, the last selected row index; the later passes use it
        // for the BOM id and the reported row number.
        Map<Long, Integer> rowMap = new HashMap<>(16);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // selectEcoEntryIdSet lists selected entries that reached the group checks; it is passed
        // to EcoUtils.checkHasGroupKey.
        Set<Long> selectEcoEntryIdSet = new HashSet<>(16);
        // The ids of every BOM row considered (before the group-number tests) go to
        // EcoUtils.getOtherGroupNos, with the ids of rows that have no group number.
        Set<Long> updateEcoEntryIdSet = new HashSet<>(16);
        Set<Long> updatePEntryIdSet = new HashSet<>(16);
        // keyStringActTimeMap keeps only the first formatted implementation time seen per group
        // key.
        Map<String, String> keyStringActTimeMap = new HashMap<>(16);
        Map<String, String> groupMap = new HashMap<>(16);
        Map<String, Long> keyRowMap = new HashMap<>(16);
        // hasKeyMap records, per group key on rows where the group key can be edited, whether a
        // key row was selected.
        Map<String, Boolean> hasKeyMap = new HashMap<>(16);
        // Entries with an empty group number; their stored group data is excluded from the
        // add/disable pairing in the last pass.
        Set<Long> noGroupNoEntryIdSet = new HashSet<>(16);
        // 遍历选择的行数据
        for (int i = 0; i < selectRows.length; i++) {
            // First pass: collects per-group data and reports problems on single rows.
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            // 不处理工艺路线变更和 COP 变更的数据
            if (isRouteChange(rowIndex) || isCopChange(rowIndex)) {
                // Route and COP rows do not use group numbers.
                continue;
            }
            Long ecoEntryId = getLongValue("ecoentryid", rowIndex);
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            String groupNo = getStringValue("entrygroupno", rowIndex);
            String refNo = getStringValue("entryrefno", rowIndex);
            String entrymode = getStringValue("entrymode", rowIndex);
            Date actTime = getDateValue("acttime", rowIndex);
            Date entryValidDate = getDateValue("entryvaliddate", rowIndex);
            Date entryInValidDate = getDateValue("entryinvaliddate", rowIndex);
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            // isEditGroupKey comes from the base class; the key-row rules apply only where it is
            // true.
            boolean isEditGroupKey = isEditGroupKey(rowIndex);
            // These sets are filled before any skip, so every BOM row counts in the later query of
            // other group numbers.
            updateEcoEntryIdSet.add(ecoEntryId);
            updatePEntryIdSet.add(pentryId);
            // A later selected row of the same product entry overwrites the earlier index.
            rowMap.put(pentryId, rowIndex);
            // 成组主键行必须录入成组号
            if (isGroupKey && PlatformUtils.isNullString(groupNo) && isEditGroupKey) {
                // An editable key row without a group number is an error, and the row takes no
                // further part.
                message.append(String.format(ResManager.loadKDString("第“%1$s”行变更单为成组主键行，不允许未录入成组号。",
                        "EcoBomPlatFormQueryPlugin_17", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(realSeq)));
                continue;
            }
            // 未录入成组号的，不用校验
            if (PlatformUtils.isNullString(groupNo)) {
                // 记录未录入成组号的分录ID
                noGroupNoEntryIdSet.add(ecoEntryId);
                // Rows with no group number take no part in group checks; their ids were recorded
                // just above.
                continue;
            }
            // 变更方式为 B 或 C 的，不用校验
            if ("B".equals(entrymode) || "C".equals(entrymode)) {
                // Entry modes B and C are exempt from all group checks in every pass.
                continue;
            }
            // 有成组号时实施时间不能为空
            if (actTime == null) {
                // A grouped row needs an implementation time for the time comparisons below.
                message.append(String.format(ResManager.loadKDString("第“%1$s”行变更单存在成组号“%2$s”，不允许实施时间为空。",
                        "EcoBomPlatFormQueryPlugin_18", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(realSeq), groupNo));
                continue;
            }
            // Only rows that passed the checks above count as selected group members.
            selectEcoEntryIdSet.add(ecoEntryId);
            // Example key: product entry 7 with group "G1" gives one key for all its rows in that
            // group.
            String keyString = PlatformUtils.getUnionString(pentryId, groupNo);
            // Only one key row per group key is allowed; the first one wins, and it also provides
            // the group's reference time.
            if (isGroupKey) {
                Long keyRowEntryId = keyRowMap.get(keyString);
                if (PlatformUtils.isNullLong(keyRowEntryId)) {
                    keyRowMap.put(keyString, ecoEntryId);
                    keyDateMap.put(keyString, actTime);
                } else {
                    // 不允许有多行成组主键
                    message.append(String.format(
                            ResManager.loadKDString("不允许第“%1$s”行变更单的成组号“%2$s”存在多行成组主键。",
                                    "EcoBomPlatFormQueryPlugin_19", "mmc-pdm-formplugin", new Object[0]),
                            Integer.valueOf(realSeq), groupNo));
                    continue;
                }
            }
            // Latest valid date per group: the implementation time must not fall before it.
            Date maxEntryValidDate = maxValidDateMap.get(keyString);
            if (maxEntryValidDate == null || maxEntryValidDate.compareTo(entryValidDate) < 0) {
                maxValidDateMap.put(keyString, entryValidDate);
            }
            // Earliest invalid date per group: the implementation time must not fall after it.
            Date minEntryInValidDate = minInValidDateMap.get(keyString);
            if (minEntryInValidDate == null || minEntryInValidDate.compareTo(entryInValidDate) > 0) {
                minInValidDateMap.put(keyString, entryInValidDate);
            }
            // Times are compared as "yyyy-MM-dd HH:mm:ss" text, so they are equal when they match
            // to the second.
            String actTimeString = sdf.format(actTime);
            // Latest implementation time per group key.
            Date oldActtime = maxActtimeMap.get(keyString);
            if (oldActtime == null || oldActtime.before(actTime)) {
                maxActtimeMap.put(keyString, actTime);
            }
            // Only the first formatted time is kept for each group key.
            if (keyStringActTimeMap.get(keyString) == null) {
                keyStringActTimeMap.put(keyString, actTimeString);
            }
            if ("A".equals(entrymode)) {
                // 变更方式为新增
                addMap.put(keyString, actTimeString);
            } else if ("E".equals(entrymode)) {
                // 变更方式为失效
                disableMap.put(keyString, actTimeString);
            }
            // A group may carry only one related implementation number; a second different number
            // is reported.
            if (!PlatformUtils.isNullString(refNo)) {
                if (groupMap.containsKey(keyString)) {
                    // 同一成组号不允许有多个关联实施号
                    String oldEntryrefno = groupMap.get(keyString);
                    // The first number stored for the group is the reference, and a later row with
                    // another value is the one reported.
                    if (!oldEntryrefno.equals(refNo)) {
                        message.append(String.format(ResManager.loadKDString(
                                "不允许第“%1$s”行变更单的成组号“%2$s”存在多个关联实施号。",
                                "EcoBomPlatFormQueryPlugin_20", "mmc-pdm-formplugin", new Object[0]),
                                Integer.valueOf(realSeq), groupNo));
                        continue;
                    }
                }
                // The map keeps the latest number; it only changes when the number is the same.
                groupMap.put(keyString, refNo);
            }
            // A group counts as having a key only if one of its editable selected rows has the
            // group key ticked.
            if (isEditGroupKey) {
                // 记录成组号是否有成组主键
                if (!hasKeyMap.containsKey(keyString)) {
                    hasKeyMap.put(keyString, false);
                }
                if (isGroupKey && !PlatformUtils.isNullString(groupNo)) {
                    hasKeyMap.put(keyString, true);
                }
            }
        }
        // First-pass problems stop the check here.
        if (message.length() > 0) {
            getView().showTipNotification(message.toString());
            return false;
        }
        // A group without a selected key row may still have one that is not selected;
        // EcoUtils.checkHasGroupKey looks it up, given the selected entry ids.
        for (Map.Entry<String, Boolean> keyMaps : hasKeyMap.entrySet()) {
            String keyString = keyMaps.getKey();
            boolean isKey = keyMaps.getValue();
            if (isKey) {
                continue;
            }
            // The union key is split back into product entry id and group number.
            Long pentryId = PlatformUtils.getEcoBomId(keyString);
            String groupNo = PlatformUtils.getGroupNo(keyString);
            // Groups still without a key row get a message each.
            if (!EcoUtils.checkHasGroupKey(pentryId, groupNo, selectEcoEntryIdSet)) {
                message.append(String.format(ResManager.loadKDString("成组号“%1$s”不存在成组主键。",
                        "EcoBomPlatFormQueryPlugin_21", "mmc-pdm-formplugin", new Object[0]), groupNo));
            }
        }
        if (message.length() > 0) {
            getView().showTipNotification(message.toString());
            return false;
        }
        // 第二次遍历选择的行数据，校验成组号下各行的实施时间
        for (int i = 0; i < selectRows.length; i++) {
            // Second pass: time ranges and key-row time equality.
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            // 不处理工艺路线变更的数据
            if (isRouteChange(rowIndex)) {
                // Only route rows are skipped here; COP rows with a group number can still reach
                // the range test.
                continue;
            }
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            String groupNo = getStringValue("entrygroupno", rowIndex);
            String entrymode = getStringValue("entrymode", rowIndex);
            Date actTime = getDateValue("acttime", rowIndex);
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            // 未录入成组号或变更方式为 B、C 的，不用校验
            if (PlatformUtils.isNullString(groupNo) || "B".equals(entrymode) || "C".equals(entrymode)) {
                continue;
            }
            // The same union key as in the first pass, so the per-group maps line up.
            String keyString = PlatformUtils.getUnionString(pentryId, groupNo);
            Date maxEntryValidDate = maxValidDateMap.get(keyString);
            Date minEntryInValidDate = minInValidDateMap.get(keyString);
            // 实施时间应介于成组号对应的最大生效时间与最小失效时间之间
            if (maxEntryValidDate != null && minEntryInValidDate != null
                    && (actTime.before(maxEntryValidDate) || actTime.after(minEntryInValidDate))) {
                // The implementation time must lie in [latest valid date, earliest invalid date]
                // of its group. Example: valid dates T1 and T3 with T3 later, earliest invalid
                // date T5; a time before T3 or after T5 is reported.
                message.append(String.format(ResManager.loadKDString(
                        "第“%1$s”行变更单存在成组号“%2$s”，但实施时间“%3$s”应介于成组号对应的最大生效时间“%4$s”与最小失效时间“%5$s”之间。",
                        "EcoBomPlatFormQueryPlugin_22", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(realSeq), groupNo, sdf.format(actTime), sdf.format(maxEntryValidDate),
                        sdf.format(minEntryInValidDate)));
                continue;
            }
            // 非成组主键行，必须与成组主键行的实施时间相同
            if (!isGroupKey && isAuditStatus(null, rowIndex)) {
                // On audited bills a non-key row must share the key row's time; the selected key
                // row is used first, else EcoUtils.getGroupNoEcoBomKeyActtime reads the stored
                // one.
                Date keyRowActTime = keyDateMap.get(keyString);
                if (keyRowActTime == null) {
                    // 未选择成组主键行时，从已有数据中取成组主键行的实施时间
                    keyRowActTime = EcoUtils.getGroupNoEcoBomKeyActtime(pentryId, groupNo);
                }
                // When no key time can be found the row passes; the comparison is at one-second
                // precision.
                if (keyRowActTime != null && !sdf.format(actTime).equals(sdf.format(keyRowActTime))) {
                    message.append(String.format(ResManager.loadKDString(
                            "第“%1$s”行变更单存在成组号“%2$s”，实施时间“%3$s”应等于成组主键行的实施时间“%4$s”。",
                            "EcoBomPlatFormQueryPlugin_23", "mmc-pdm-formplugin", new Object[0]),
                            Integer.valueOf(realSeq), groupNo, sdf.format(actTime), sdf.format(keyRowActTime)));
                    continue;
                }
            }
        }
        if (message.length() > 0) {
            getView().showTipNotification(message.toString());
            return false;
        }
        // 同一成组号需同时存在新增与失效的数据
        // 取其他未选择的成组号数据
        Map<String, Map<String, String>> typeMap = EcoUtils.getOtherGroupNos(updatePEntryIdSet, updateEcoEntryIdSet,
                noGroupNoEntryIdSet);
        // Stored group numbers of rows that are not selected are combined with this selection by
        // EcoUtils.addToMap, so the pairing check covers data outside the grid.
        if (typeMap != null) {
            // 变更方式为“新增”的成组号集合
            Map<String, String> addGroupNos = typeMap.get("A");
            // 将本次操作参与校验的成组号数据合并到其中
            EcoUtils.addToMap(addGroupNos, addMap);
            // 变更方式为“失效”的成组号集合
            Map<String, String> disableGroupNos = typeMap.get("E");
            // 将本次操作参与校验的成组号数据合并到其中
            EcoUtils.addToMap(disableGroupNos, disableMap);
        }
        // A group with added components must also have disabled ones. A group key with only "A"
        // rows needs stored "E" entries under the same BOM and group number.
        for (Map.Entry<String, String> addEntrys : addMap.entrySet()) {
            String keyString = addEntrys.getKey();
            if (disableMap.containsKey(keyString)) {
                continue;
            }
            // The union key is split back to find the product entry and group number.
            Long pentryid = PlatformUtils.getEcoBomId(keyString);
            String groupNo = PlatformUtils.getGroupNo(keyString);
            // rowMap gives the selected row of this product entry, used for the BOM id and the
            // reported 1-based row.
            int rowIndex = rowMap.get(pentryid).intValue();
            Long ecoBomId = getLongValue("ecobomid", rowIndex);
            // Ids of all stored entries of that BOM with this group number and mode "E".
            Set<Long> inValidGroupNoRowIdSet = PlatFormQueryDataHelper.getEcoBomEntryAllGroupNoData(ecoBomId, groupNo,
                    "E");
            if (inValidGroupNoRowIdSet != null && !inValidGroupNoRowIdSet.isEmpty() && noGroupNoEntryIdSet != null
                    && !noGroupNoEntryIdSet.isEmpty()) {
                // Entries whose group number was cleared in this selection no longer count as
                // members.
                inValidGroupNoRowIdSet.removeAll(noGroupNoEntryIdSet);
            }
            // No remaining counterpart means the group has adds without disables.
            if (inValidGroupNoRowIdSet == null || inValidGroupNoRowIdSet.isEmpty()) {
                message.append(String.format(
                        ResManager.loadKDString("第“%1$s”行数据的成组号“%2$s”没有同时存在新增与失效的组件数据。",
                                "EcoBomPlatFormQueryPlugin_24", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(rowIndex + 1), groupNo));
            }
        }
        // Mirror check: groups with only disable rows need stored "A" entries.
        for (Map.Entry<String, String> disableEntrys : disableMap.entrySet()) {
            String keyString = disableEntrys.getKey();
            if (addMap.containsKey(keyString)) {
                continue;
            }
            Long pentryid = PlatformUtils.getEcoBomId(keyString);
            String groupNo = PlatformUtils.getGroupNo(keyString);
            // Same row lookup as in the add branch.
            int rowIndex = rowMap.get(pentryid).intValue();
            Long ecoBomId = getLongValue("ecobomid", rowIndex);
            // Ids of all stored entries of that BOM with this group number and mode "A".
            Set<Long> validGroupNoRowIdSet = PlatFormQueryDataHelper.getEcoBomEntryAllGroupNoData(ecoBomId, groupNo,
                    "A");
            if (validGroupNoRowIdSet != null && !validGroupNoRowIdSet.isEmpty() && noGroupNoEntryIdSet != null
                    && !noGroupNoEntryIdSet.isEmpty()) {
                validGroupNoRowIdSet.removeAll(noGroupNoEntryIdSet);
            }
            if (validGroupNoRowIdSet == null || validGroupNoRowIdSet.isEmpty()) {
                message.append(String.format(
                        ResManager.loadKDString("第“%1$s”行数据的成组号“%2$s”没有同时存在新增与失效的组件数据。",
                                "EcoBomPlatFormQueryPlugin_24", "mmc-pdm-formplugin", new Object[0]),
                        Integer.valueOf(rowIndex + 1), groupNo));
            }
        }
        // Pairing problems are shown together, then the check fails.
        if (message.length() > 0) {
            getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

	// 校验所选行的关联实施号、关联主键、变更类型及实施时间的一致性
	private boolean checkSelectDataRefNo(int[] selectRows, String opKey, BeforeDoOperationEventArgs e) {

		// Like the group check, this runs in passes that each stop on messages. It also returns
		// early on the first failure found in the database-backed checks.
		StringBuilder message = new StringBuilder();
		Set<String> refNoSet = new HashSet<>(16);
		Set<String> refNoSetA = new HashSet<>(16);
		Set<String> refNoSetB = new HashSet<>(16);
		// 关联实施号-关联主键行的变更单明细id
		Map<String, Long> keyRowMap = new HashMap<>(16);
		// 判断最终实施时间一致性
		Map<String, Date> keyDateMap = new HashMap<>(16);
		// 判断非关联的明细与关联实施号存在多次修改
		Set<Long> noRefEcoEntryIdSet = new HashSet<Long>(16);
		// Ids of selected entries whose related key is editable; passed to
		// EcoUtils.checkHasRefKey.
		Set<Long> ecoEntryIdSet = new HashSet<Long>(16);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// hasKeyMap: per related implementation number, whether a selected editable row is its
		// key.
		Map<String,Boolean> hasKeyMap = new HashMap<>(16);
		// pMap maps entry id to related number for A/E rows already visited, so the continuity
		// check only sees earlier rows of the loop.
		Map<Long,String> pMap = new HashMap<>(16);
		// 不同变更单变更类型一致性校验
		Map<String, Map<Long, Long>> refNoEcoTypeMap = new HashMap<>(16);// 变更单明细id-变更类型
		// Ids of BOMs in the selection; they bound the stored change-type lookup later.
		Set<Long> ecoBomIdSet = new HashSet<Long>(16);
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			int realSeq = rowIndex + 1;
			// 路线变更和COP变更不用判断
			if (isRouteChange(rowIndex) || isCopChange(rowIndex)) {
				continue;
			}
			// First pass: each BOM row's related number, key flag, time and change type.
			Long ecoEntryId = getLongValue("ecoentryid", rowIndex);
			String refNo = getStringValue("entryrefno", rowIndex);
			boolean isRefKey = getBooleanValue("refkey", rowIndex);
			Date actTime = getDateValue("acttime", rowIndex);
			DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
			Long ecoBomId = getLongValue("ecobomid", rowIndex);
			// isEditRefKey comes from the base class and gates both the key-required rule and the
			// key bookkeeping.
			boolean isEditRefKey = isEditRefKey(rowIndex);

			// An editable key row must carry a related implementation number.
			if (isRefKey && PlatformUtils.isNullString(refNo) && isEditRefKey) {
				message.append(String.format(
						ResManager.loadKDString("第“%1$s”行变更单为关联主键行，不允许未录入关联实施号。",
								"EcoBomPlatFormQueryPlugin_25", "mmc-pdm-formplugin", new Object[0]),
						realSeq));
				continue;
			}
			// Rows without a related number take no part in the following rules.
			if (PlatformUtils.isNullString(refNo)) {
				continue;
			}
			// A related number requires an implementation time for the time comparisons.
			if (actTime == null) {
				message.append(String.format(
						ResManager.loadKDString("第“%1$s”行变更单存在关联实施号“%2$s”，不允许实施时间为空。",
								"EcoBomPlatFormQueryPlugin_26", "mmc-pdm-formplugin", new Object[0]),
						realSeq, refNo));
				continue;
			}
			// All rows with one related number must use one change type. The map holds, per
			// number, BOM id to change type id, and the first stored type is the reference.
			if (ecoType != null) {
				Map<Long, Long> oldEcoBomMap = refNoEcoTypeMap.get(refNo);
				if (oldEcoBomMap == null) {
					oldEcoBomMap = new HashMap<>(16);
				}
				// The first value from the map serves as the reference type; a null or zero
				// reference means no type was stored yet.
				Long oldEcotypeId = getFirstLongValueFromMap(oldEcoBomMap);
				if (!PlatformUtils.isNullLong(oldEcotypeId) && !oldEcotypeId.equals(ecoType.getLong("id"))) {
					message.append(String.format(
							ResManager.loadKDString("不允许第“%1$s”行变更单关联实施号“%2$s”存在不同的变更类型。",
									"EcoBomPlatFormQueryPlugin_27", "mmc-pdm-formplugin", new Object[0]),
							realSeq, refNo));
					continue;
				}
				// The BOM and type are stored only after a row passes, so a conflicting row does
				// not become a reference.
				oldEcoBomMap.put(ecoBomId, ecoType.getLong("id"));
				refNoEcoTypeMap.put(refNo, oldEcoBomMap);
				// Only rows with a change type add their BOM id to the stored-type lookup.
				ecoBomIdSet.add(ecoBomId);
			}
			// Every numbered row with a time goes into refNoSet for the stored-data checks.
			refNoSet.add(refNo);

			// Status B numbers are later checked for finished estimation only; status A for
			// in-progress or finished.
			if (isEstimateStatusB(rowIndex)) {
				refNoSetB.add(refNo);
			} else if (isEstimateStatusA(rowIndex)) {
				refNoSetA.add(refNo);
			}
			// At most one selected key row per number; its entry id and implementation time become
			// the reference.
			if (isRefKey) {
				// A second key row for the same number is reported and skipped.
				Long keyRowEntryId = keyRowMap.get(refNo);
				if (!PlatformUtils.isNullLong(keyRowEntryId)) {
					message.append(String.format(
							ResManager.loadKDString("不允许第“%1$s”行变更单的关联实施号“%2$s”存在多行关联主键。",
									"EcoBomPlatFormQueryPlugin_28", "mmc-pdm-formplugin", new Object[0]),
							realSeq, refNo));
					continue;
				}
				// 判断最终实施时间必须一致
				keyRowMap.put(refNo, ecoEntryId);
				keyDateMap.put(refNo, actTime);
			} else {
				// Non-key rows are kept so a stored key row that is being changed to non-key in
				// this selection is not counted as a conflict later.
				noRefEcoEntryIdSet.add(ecoEntryId);
			}

			// 关联主键和关联实施号一对一
			if (isEditRefKey) {
				// Only editable rows join ecoEntryIdSet and hasKeyMap.
				ecoEntryIdSet.add(ecoEntryId);
				if (!hasKeyMap.containsKey(refNo)) {
					hasKeyMap.put(refNo, false);
				}
				if (isRefKey && !PlatformUtils.isNullString(refNo)) {
					hasKeyMap.put(refNo, true);
				}
			}
			
			// Rows that add or disable components (entry mode A or E) may not share their related
			// number with consecutive break-point changes of the same BOM entry.
			String entryMode = getStringValue("entrymode", rowIndex);
			if ("E".equals(entryMode) || "A".equals(entryMode)) {
				// Recorded before the lookup, so later rows can compare against this one.
				pMap.put(ecoEntryId, refNo);
				Set<Long> mftBomEntryIdSet = new HashSet<>(16);
				Long mftBomEntryId = getLongValue("bomentryid", rowIndex);
				Long ecoId = getLongValue("ecoid", rowIndex);
				mftBomEntryIdSet.add(mftBomEntryId);
				// EcoUtils.getRefNoContinuPointEcnData returns, per manufacturing BOM entry id,
				// another change bill that uses the same number; a hit is reported with that bill
				// number.
				Map<Long, String> chkRefPointMaps = EcoUtils.getRefNoContinuPointEcnData(refNo,mftBomEntryIdSet ,ecoId);
	            // No stored conflict: the consecutive change entries from
	            // EcoUtils.getContinuityEcnIdMap are compared with numbers of rows already
	            // visited.
	            if (chkRefPointMaps == null || chkRefPointMaps.get(mftBomEntryId) == null) {
	            	//校验连续断点变更关联实施号不一致
	            	Set<Long> sSet = new HashSet<>(16);
	            	sSet.add(ecoEntryId);
	            	// The set holds only this entry id, so the map has at most the consecutive
	            	// entries of this one row.
	            	Map<Long, Set<Long>> pointMap = EcoUtils.getContinuityEcnIdMap(sSet);
	            	if(pointMap != null) {
	            		Set<Long> tSet = pointMap.get(ecoEntryId);
	    				if(tSet != null && !tSet.isEmpty()) {
	    					for (Long tid : tSet) {
	    						// A consecutive entry that is earlier in this selection with the
	    						// same number is reported.
	    						String tRefNo = pMap.get(tid);
	    						if(tRefNo != null && tRefNo.equals(refNo)) {
	    							message.append(String.format(
	    									ResManager.loadKDString("不允许“%1$s”行变更单的关联实施号“%2$s”与连续断点变更单“%3$s”的关联实施号一致。",
	    											"EcoBomPlatFormQueryPlugin_30", "mmc-pdm-formplugin", new Object[0]),
	    									realSeq, refNo));
	    						}
							}
	    				}
	            	}
	            }else {
	            	// The stored conflict provides the other bill number for the message.
	            	String otherEcnNo = chkRefPointMaps.get(mftBomEntryId);
	            	message.append(String.format(
							ResManager.loadKDString("不允许“%1$s”行变更单的关联实施号“%2$s”与连续断点变更单“%3$s”的关联实施号一致。",
									"EcoBomPlatFormQueryPlugin_29", "mmc-pdm-formplugin", new Object[0]),
							realSeq, refNo,otherEcnNo));
	            }
			}

		}
		if (message.length() > 0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		// Numbers whose editable rows include no key row must have a key row elsewhere;
		// EcoUtils.checkHasRefKey looks it up, given the editable entry ids.
		for (Map.Entry<String, Boolean> keyMaps : hasKeyMap.entrySet()) {
			String keyString = keyMaps.getKey();
			boolean isKey = keyMaps.getValue();
			if(!isKey) {
				// Found elsewhere: no message for this number.
				if(EcoUtils.checkHasRefKey(keyString,ecoEntryIdSet)) {
					continue;
				}
				// 不存在关联主键
				message.append(String.format(
						ResManager.loadKDString("关联实施号“%1$s”不存在关联主键。", "EcoBomPlatFormQueryPlugin_31",
								"mmc-pdm-formplugin", new Object[0]),
						keyString));
			}
		}
		
		if (message.length() > 0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		// 判断实施号是否存在评估或者评估完成的数据
		if (!refNoSet.isEmpty()) {
			// Numbers of status A rows may not already have in-progress or finished estimation
			// data.
			if (!refNoSetA.isEmpty()) {
				// A hit stops the check at once and returns false, unlike the gathered messages
				// above.
				Set<String> existEndSet = EcoUtils.checkRefnoIsEnd(refNoSetA, true);
				if (existEndSet != null && !existEndSet.isEmpty()) {
					message.append(String.format(
							ResManager.loadKDString("关联实施号%1$s已经存在处于评估中或评估完成的数据，不允许。",
									"EcoBomPlatFormQueryPlugin_32", "mmc-pdm-formplugin", new Object[0]),
							existEndSet.toString()));
					getView().showTipNotification(message.toString());
					return false;
				}
			}
			if (!refNoSetB.isEmpty()) {
				// Numbers of status B rows may not already have finished estimation data.
				Set<String> existEndSet = EcoUtils.checkRefnoIsEnd(refNoSetB, false);
				if (existEndSet != null && !existEndSet.isEmpty()) {
					message.append(String.format(
							ResManager.loadKDString("关联实施号%1$s已经存在处于评估完成的数据，不允许。", "EcoBomPlatFormQueryPlugin_33",
									"mmc-pdm-formplugin", new Object[0]),
							existEndSet.toString()));
					getView().showTipNotification(message.toString());
					return false;
				}
			}
			// 判断其他变更单中是否存在同一关联实施号的关联主键行
			Map<Long, String> otherKeyEntryIdMap = EcoUtils.getRefKeyEntryIdSet(refNoSet);
			if (otherKeyEntryIdMap != null && !otherKeyEntryIdMap.isEmpty()) {
				for (Map.Entry<String, Long> rowKeyMaps : keyRowMap.entrySet()) {
					String refNo = rowKeyMaps.getKey();
					Long rowKeyEntryId = rowKeyMaps.getValue();
					for (Map.Entry<Long, String> entrys : otherKeyEntryIdMap.entrySet()) {
						Long rowKeyEntryId2 = entrys.getKey();
						String refNo2 = entrys.getValue();
						// A different entry with the same number is also a key row, so the number
						// would end up with two keys.
						if (refNo2.equals(refNo) && !rowKeyEntryId2.equals(rowKeyEntryId)) {
							// 不是关联ECO
							if (noRefEcoEntryIdSet.contains(rowKeyEntryId2)) {
								// The stored key row is in this selection as a non-key row, so its
								// key flag is being cleared and it is no conflict.
								continue;
							}
							message.append(String.format(
									ResManager.loadKDString("不允许关联实施号“%1$s”存在其它变更单中的关联主键行。",
											"EcoBomPlatFormQueryPlugin_34", "mmc-pdm-formplugin", new Object[0]),
									entrys.getValue()));
							getView().showTipNotification(message.toString());
							return false;
						}
					}
				}
			}
			// 判断ref关联号下变更类型的唯一
			Map<String, Map<Long, Long>> refNoEcoTypeMap2 = EcoUtils.getRefnoEcoTypeMap(refNoSet, ecoBomIdSet);
			// 判断当前数据与其它关联实施号的变更类型一致
			if (refNoEcoTypeMap2 != null && !refNoEcoTypeMap2.isEmpty()) {
				// Stored change types per number and BOM, limited by EcoUtils.getRefnoEcoTypeMap
				// to the selected numbers and BOMs.
				for (Map.Entry<String, Map<Long, Long>> refNoEcoTypeMap2s : refNoEcoTypeMap2.entrySet()) {
					String refNo = refNoEcoTypeMap2s.getKey();
					Map<Long, Long> ecoBomDataMap = refNoEcoTypeMap.get(refNo);
					if(ecoBomDataMap== null) {
						continue;
					}
					// Reference type of this number in the selection; non-null because the map was
					// filled only for rows with a type.
					Long currentEcoTypeId = getFirstLongValueFromMap(ecoBomDataMap);
					Map<Long, Long> ecoBomDataMap2 = refNoEcoTypeMap2s.getValue();
					for (Map.Entry<Long, Long> ecoBomDataMap2s : ecoBomDataMap2.entrySet()) {
						Long ecoBomId = ecoBomDataMap2s.getKey();
						Long ecoTypeId = ecoBomDataMap2s.getValue();
						// Missing, zero or equal stored types are fine.
						if (ecoTypeId == null || ecoTypeId.equals(0L) || currentEcoTypeId.equals(ecoTypeId)) {
							continue;
						}
						// 当前没有包括其它的id
						if (!ecoBomDataMap.containsKey(ecoBomId)) {
							// A different stored type counts only for a BOM outside this
							// selection; a BOM in the selection takes the selected type when
							// saved.
							message.append(String.format(
									ResManager.loadKDString("关联实施号“%1$s”对应的变更类型不唯一。",
											"EcoBomPlatFormQueryPlugin_35", "mmc-pdm-formplugin", new Object[0]),
									refNo));
							getView().showTipNotification(message.toString());
							return false;
						} 
					}
				}
			}

		}
		// 获取关联实施号的最终实施时间
		Map<String, Date> dbRefNoActtimeMap = EcoUtils.getRefEcoBomKeyActtime(refNoSet);
		// Last pass: on audited bills, non-key rows must match their key row's time. The time
		// comes from a selected key row first, then from the stored times in dbRefNoActtimeMap.
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			int realSeq = rowIndex + 1;
			// 路线变更不用判断
			if (isRouteChange(rowIndex)) {
				continue;
			}
			String refNo = getStringValue("entryrefno", rowIndex);
			boolean isRefKey = getBooleanValue("refkey", rowIndex);
			Date actTime = getDateValue("acttime", rowIndex);
			if (PlatformUtils.isNullString(refNo)) {
				continue;
			}
			// Key rows set the reference time and are not compared.
			if (isRefKey) {
				continue;
			}
			// 不是审核状态不管，审核要判断时间
			if (!isAuditStatus(null, rowIndex)) {
				// Bills not yet audited may still carry differing times.
				continue;
			}
			// The selected key row wins over the stored one, because its value is the one about to
			// be saved.
			Date keyRowActTime = keyDateMap.get(refNo);
			if (keyRowActTime == null) {
				keyRowActTime = dbRefNoActtimeMap.get(refNo);
			}
			// No key time anywhere means nothing to compare.
			if (keyRowActTime == null) {
				continue;
			}
			// Compared at one-second precision by formatting both times.
			if (!sdf.format(actTime).equals(sdf.format(keyRowActTime))) {
				message.append(String.format(
						ResManager.loadKDString(
								"第“%1$s”行变更单存在关联实施号“%2$s”，实施时间“%3$s”应等于关联主键行的实施时间“%4$s”。",
								"EcoBomPlatFormQueryPlugin_36", "mmc-pdm-formplugin", new Object[0]),
						realSeq, refNo, sdf.format(actTime), sdf.format(keyRowActTime)));
			}
		}
		if (message.length() > 0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		return true;
	}

	/**
	 * Writes the given fields on every row of one product entry and refreshes the changed cells,
	 * with the ignore flag raised around the writes.
	 */
	private void updateSameRowDataByPentry(int[] selectRows,Long pentryId,String[] fieldArray,Object[] valueArray) {
		// With more than 100 grid rows and at least two selected, only the selected rows are
		// scanned, and unselected rows of that product entry are left as they are.
		int rowCount= this.getModel().getEntryRowCount("entryentitys");
		this.getPageCache().put("isIgnoreChangeListener","true");
		Set<Integer> updateRowSet=new HashSet<>(16);
		// Example: 150 rows with 3 selected means 3 checks instead of 150.
		if (rowCount > 100 && selectRows.length >= 2) {
			rowCount=selectRows.length;
			for(int i=0;i<rowCount;i++) {
				int rowIndex=selectRows[i];
				updateRowDataByPentryId(rowIndex,fieldArray,valueArray,pentryId,updateRowSet);
			}
		}else {
			for(int i=0;i<rowCount;i++) {
				updateRowDataByPentryId(i,fieldArray,valueArray,pentryId,updateRowSet);
			}

		}
		// Only cells that changed are refreshed, once per row in updateRowSet for each field.
		refreshFiledValue(updateRowSet,fieldArray);
		this.getPageCache().put("isIgnoreChangeListener","false");
	}

	/**
	 * Copies the values to every selected row except exceptionRow. A negative exceptionRow
	 * includes all selected rows.
	 */
	private void updateSameRowDataBySelect(int[] selectRows,String[] fieldArray,Object[] valueArray,int exceptionRow) {
		int rowCount= this.getModel().getEntryRowCount("entryentitys");
		this.getPageCache().put("isIgnoreChangeListener","true");
		Set<Integer> updateRowSet=new HashSet<>(16);
		// The loop runs over the selection, so the total row count read above is not used.
		rowCount=selectRows.length;
		for(int i=0;i<rowCount;i++) {
			int rowIndex=selectRows[i];
			// The edited row is skipped because the user already set it.
			if(exceptionRow<0||exceptionRow!=rowIndex) {
				for(int j=0;j<fieldArray.length;j++) {
					this.setValue(fieldArray[j], valueArray[j],rowIndex);
					// Writing "acttime" also moves the valid date through updateOtherByActtime,
					// the same as a user edit would.
					if("acttime".equalsIgnoreCase(fieldArray[j])){
						//修改生效早期时间，则更新排期计划中
						updateOtherByActtime(valueArray[j],rowIndex);
					}
					updateRowSet.add(rowIndex);
				}
			}
		}
		refreshFiledValue(updateRowSet,fieldArray);
		this.getPageCache().put("isIgnoreChangeListener","false");
	}

	/**
	 * Writes the values on all rows (except exceptionRow) that share the product entry and group
	 * number and are still un-estimated.
	 */
	private void updateSameRowDataByGroupNo(String groupNo,Long pentryId,String[] fieldArray,Object[] valueArray,int exceptionRow) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		int rowCount= this.getModel().getEntryRowCount("entryentitys");
		this.getPageCache().put("isIgnoreChangeListener","true");
		Set<Integer> updateRowSet=new HashSet<>(16);
		// The writes run between beginInit and endInit on the form model, with the ignore flag
		// also raised.
		model.beginInit();
		for(int i=0;i<rowCount;i++) {
			// The whole grid is scanned; updateRowDataByGroupNo decides which rows match.
			if(exceptionRow!=i) {
				updateRowDataByGroupNo(i,fieldArray,valueArray,pentryId,groupNo,updateRowSet);
			}
		}
		model.endInit();
		refreshFiledValue(updateRowSet,fieldArray);
		this.getPageCache().put("isIgnoreChangeListener","false");
	}

	/**
	 * Same as the group-number variant, but matches on the replacement group "entryreplacegroup".
	 */
	private void updateSameRowDataByReplaceGroupNo(String replaceGroupNo,Long pentryId,String[] fieldArray,Object[] valueArray,int exceptionRow) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		int rowCount= this.getModel().getEntryRowCount("entryentitys");
		this.getPageCache().put("isIgnoreChangeListener","true");
		Set<Integer> updateRowSet=new HashSet<>(16);
		// The writes are wrapped in beginInit/endInit, as in the group-number variant.
		model.beginInit();
		for(int i=0;i<rowCount;i++) {
			if(exceptionRow!=i) {
				updateRowDataByReplaceGroupNo(i,fieldArray,valueArray,pentryId,replaceGroupNo,updateRowSet);
			}
		}
		model.endInit();
		refreshFiledValue(updateRowSet,fieldArray);
		this.getPageCache().put("isIgnoreChangeListener","false");
	}

	/**
	 * Writes the values on one row if it belongs to the given product entry; each written index is
	 * added to updateRowSet.
	 */
	private void updateRowDataByPentryId(int rowIndex,String[] fieldArray,Object[] valueArray,Long pentryId,Set<Integer> updateRowSet) {

		Long currentPentryId=(Long)this.getLongValue("ecopentryid", rowIndex);
		// The row's product entry id is compared by value with equals.
		if(currentPentryId.equals(pentryId)) {
			for(int i=0;i<fieldArray.length;i++) {
				this.setValue(fieldArray[i], valueArray[i],rowIndex);
				// "acttime" writes also carry the valid date along, as in
				// updateSameRowDataBySelect.
				if("acttime".equalsIgnoreCase(fieldArray[i])){
					//修改生效早期时间，则更新排期计划中
					updateOtherByActtime(valueArray[i],rowIndex);
				}
				updateRowSet.add(rowIndex);
			}
		}
	}

	/**
	 * Writes the values on one row if it has the same product entry, the same replacement group
	 * and is un-estimated. Rows already in estimation keep their times.
	 */
	private void updateRowDataByReplaceGroupNo(int rowIndex,String[] fieldArray,Object[] valueArray,Long pentryId,String replaceGroupNo,Set<Integer> updateRowSet) {

		Long currentPentryId=(Long)this.getLongValue("ecopentryid", rowIndex);
		String currentReplaceGroupNo=this.getStringValue("entryreplacegroup", rowIndex);
		// All three conditions must hold; the estimate-status test comes from the base class.
		if(currentPentryId.equals(pentryId)&&currentReplaceGroupNo.equals(replaceGroupNo)&&isUnEstimateStatus(rowIndex)) {
			for(int i=0;i<fieldArray.length;i++) {
				this.setValue(fieldArray[i], valueArray[i],rowIndex);
				updateRowSet.add(rowIndex);
			}
		}
	}

	/**
	 * Writes the values on one row if it has the same product entry and group number and is
	 * un-estimated.
	 */
	private void updateRowDataByGroupNo(int rowIndex,String[] fieldArray,Object[] valueArray,Long pentryId,String groupNo,Set<Integer> updateRowSet) {
		// With group numbers disabled no row is changed.
		if(isDisableGroupNo()) {
			return;
		}
		Long currentPentryId=(Long)this.getLongValue("ecopentryid", rowIndex);
		String currentGroupNo=this.getStringValue("entrygroupno", rowIndex);
		// Rows of other products with the same group number are never touched.
		if(currentPentryId.equals(pentryId)&&currentGroupNo.equals(groupNo)&&isUnEstimateStatus(rowIndex)) {
			for(int i=0;i<fieldArray.length;i++) {
				this.setValue(fieldArray[i], valueArray[i],rowIndex);
				updateRowSet.add(rowIndex);
			}
		}
	}

	/**
	 * Writes the values on one row if it has the same related implementation number, is
	 * un-estimated and has entry mode A or E. Product entries are not compared, so rows of any
	 * product can match.
	 */
	private void updateRowDataByRefNo(int rowIndex,String[] fieldArray,Object[] valueArray,String refNo,Set<Integer> updateRowSet) {
		String currentRefNo=this.getStringValue("entryrefno", rowIndex);
		String entrymode=this.getStringValue("entrymode", rowIndex);
		// Entry modes B and C keep their key flag.
		if(currentRefNo.equals(refNo)&&isUnEstimateStatus(rowIndex)&&("A".equals(entrymode)||"E".equals(entrymode))) {
			for(int i=0;i<fieldArray.length;i++) {
				this.setValue(fieldArray[i], valueArray[i],rowIndex);
				updateRowSet.add(rowIndex);
			}
		}
	}

	/**
	 * Runs the check chain for a mapped operation key and cancels the event on failure. An empty
	 * selection cancels at once; each check shows its own tip.
	 */
	private void doBeforeVerfiy(String opKey,BeforeDoOperationEventArgs e) {
		// getSelectBillIdSet shows the "select at least one" tip itself.
		Set<Long> idSet = this.getSelectBillIdSet();
		if(idSet==null||idSet.isEmpty()) {
			e.setCancel(true);
			return;
		}
		EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentitys");
		int[] selectRows = entryGrid.getSelectRows();

		// Save and submit: status and field checks, one change type per product, group rules,
		// related-number rules and replacement-group rules, in that order.
		if("save".equals(opKey)||"submit".equals(opKey)) {
			boolean veryifyFlag=verifySubmitData(idSet,selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			// One change type per product entry.
			veryifyFlag=checkSelectDataCoType(selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			// Group-number rules; passes at once when group numbers are disabled.
			veryifyFlag=checkSelectDataGroupNo(selectRows,opKey,e);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			// Related implementation number rules.
			veryifyFlag=checkSelectDataRefNo(selectRows,opKey,e);
			if(!veryifyFlag) {
				e.setCancel(true);
			}
			// Replacement-group rules: same time and related number per group, and the whole group
			// selected when either changed.
			veryifyFlag=checkSelectDataReplaceGroupNo(selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
		}else if("audit".equals(opKey)) {
			// Audit: status and field checks only.
			boolean veryifyFlag=verifyAuditData(idSet,selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
			}
		}else if("unsubmit".equals(opKey)) {
			// Unsubmit: submit status only.
			boolean veryifyFlag=verifyUnSubmitData(idSet,selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
			}
		}else if("delete".equals(opKey)) {
			// Delete: add status only.
			boolean veryifyFlag=verifyDeleteData(idSet,selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
			}
		}else if("updatebom".equals(opKey)) {
			// BOM update on audited bills: the save rules plus the product valid date rule and,
			// when the parameter is on, the adjustment remark rule.
			boolean veryifyFlag=verifyUpdateBomData(idSet,selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			veryifyFlag=checkSelectDataCoType(selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			veryifyFlag=checkSelectDataGroupNo(selectRows,opKey,e);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			veryifyFlag=checkSelectDataRefNo(selectRows,opKey,e);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			// A changed product valid date needs all entries of that product selected.
			veryifyFlag=checkSelectDataPEntryValidDate(selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			// Replacement-group rules, as for save.
			veryifyFlag=checkSelectDataReplaceGroupNo(selectRows);
			if(!veryifyFlag) {
				e.setCancel(true);
				return;
			}
			// A null or empty result means the remark rule is off or no time changed without a
			// remark.
			String actIsAdjust=checkActtimeIsChange(selectRows);
			if(!StringUtils.isEmpty(actIsAdjust)) {
				this.getView().showTipNotification(actIsAdjust);
				e.setCancel(true);
			}
		}else if("handestimateend".equals(opKey)) {
			// Manual estimate end: the check returns how many stored entries would change, and
			// zero cancels.
			int updateSize=verifyHandEstimateEnd(idSet,selectRows);
			if(updateSize==0) {
				e.setCancel(true);
			}
		}
	}

	/**
	 * Executes an operation that passed its checks. The steps are: lock the selected data, run it,
	 * release the locks in a finally block, report, and refresh either the view or the changed
	 * rows.
	 */
	private void doAfterExecOp(String opKey, AfterDoOperationEventArgs e){

		// A failed platform operation leaves the grid as it was.
		if (!e.getOperationResult().isSuccess()) {
			return;
		}
		// The selection is read again; an empty set returns silently because the tip was already
		// shown.
		Set<Long> idSet = getSelectBillIdSet();
		if(idSet==null||idSet.isEmpty()) {
			return;
		}

		EntryGrid	entryGrid = (EntryGrid)this.getView().getControl("entryentitys");
		int[] selectRows = entryGrid.getSelectRows();

		// 锁-解锁机制
		boolean isExecOp = false;
		// For submit, audit, unsubmit and delete the lock is only a check and is released before
		// executeOperation runs. Save, updatebom and handestimateend keep their locks until the
		// finally block.
		if ("submit".equalsIgnoreCase(opKey) || "audit".equalsIgnoreCase(opKey)|| "unsubmit".equalsIgnoreCase(opKey)|| "delete".equalsIgnoreCase(opKey)) {
			isExecOp = true;
		}
		// Selected data keyed by id, from getSelectDataMap, is what batchRequire tries to lock.
		Map<Long, String> selectMap = getSelectDataMap(selectRows);// 所有选中的数据
		Set<Long> lockSuccessfulIdSet = new HashSet<>(selectRows.length);// 锁定成功后的ID集合，方便后续解锁
		// batchRequire fills lockSuccessfulIdSet with what it locked and returns a message when
		// locking failed; that message stops the operation.
		String message = batchRequire(selectMap, lockSuccessfulIdSet);// 执行加锁
		if (!StringUtils.isEmpty(message)) {
			this.getView().showTipNotification(message);
			return;
		}
		// The set is cleared after release, so the finally block has nothing left to release.
		if (isExecOp && !lockSuccessfulIdSet.isEmpty()) {
			releaseLock(lockSuccessfulIdSet);
			lockSuccessfulIdSet.clear();
		}

		//正式处理操作
		String errorMsg="";
		// successIds collects the bill ids to report or refresh; it stays null if nothing
		// succeeded.
		List<Object> successIds=null;
		List<Object> auditSuccessIds=null;
		// Result of saveData or handEstimateEnd: -1 failed check, 1 nothing changed, 2 data
		// written.
		int saveBomDataExecResult=0;
		try {
			// Save and BOM update only write grid edits; when something was written, all selected
			// bills count as successful.
			if("save".equals(opKey)||"updatebom".equals(opKey)) {
				saveBomDataExecResult=saveData(idSet,selectRows);
				// Only result 2 fills successIds; 1 and -1 leave it null.
				if(saveBomDataExecResult==2) {
					successIds=new ArrayList<>(idSet);
				}
			}else if("handestimateend".equals(opKey)) {
				// handEstimateEnd returns 2 in all normal cases, so all selected bills count as
				// successful.
				saveBomDataExecResult=handEstimateEnd(idSet,selectRows);
				if(saveBomDataExecResult==2) {
					successIds=new ArrayList<>(idSet);
				}
			}else {
				// Submit first saves pending grid edits, so the submitted bills hold what the user
				// sees; a failed check stops it.
				if("submit".equals(opKey)) {
					saveBomDataExecResult=saveData(idSet,selectRows);
					if(saveBomDataExecResult==-1) {
						return;
					}
				}
				// executeOperation returns a map with error text under "msg" and processed ids
				// under "successpkids"; null means no result came back.
				Map<String, Object> returnMap = PlatFormQueryDataHelper.executeOperation(idSet, opKey);
				if (returnMap == null) {
					this.getView().showTipNotification(ResManager.loadKDString("未收到任何执行数据结果信息，请联系系统管理员。",
							"EcoBomPlatFormQueryPlugin_37", "mmc-pdm-formplugin", new Object[] {}));
					return;
				} else {
					// Error text is kept even when some bills succeeded, and the error dialog is
					// then shown instead of a success tip.
					if(returnMap.get("msg") != null) {
						errorMsg = returnMap.get("msg").toString();
					}
					// Bill ids the operation processed.
					successIds = (List<Object>)returnMap.get("successpkids");
					if (successIds != null && !successIds.isEmpty()) {
						// When getSubmitAndAudit is true, bills that submitted successfully are
						// audited at once, and audit errors are appended to the submit errors.
						if(("submit".equals(opKey)) &&this.getSubmitAndAudit()){

							// The id list is converted to a set as executeOperation requires.
							Set<Long> auditIds=PlatformUtils.ListToSet(successIds);
							returnMap = PlatFormQueryDataHelper.executeOperation(auditIds, "audit");
							if (returnMap == null) {
								this.getView().showTipNotification(ResManager.loadKDString("未收到任何执行数据结果信息，请联系系统管理员。",
										"EcoBomPlatFormQueryPlugin_37", "mmc-pdm-formplugin", new Object[] {}));
								return;
							} else {
								if(returnMap.get("msg") != null) {
									errorMsg += " "+ returnMap.get("msg").toString();
								}
								auditSuccessIds = (List<Object>)returnMap.get("successpkids");
							}
						}
					}
					// For a direct audit the processed ids are the audited ids.
					if ("audit".equals(opKey)){
						auditSuccessIds=successIds;
					}
				}

			}

		}finally {
			// Locks are released on every exit from the try block, including the early returns and
			// exceptions.
			releaseLock(lockSuccessfulIdSet);
		}

		// A failed check has already shown its message.
		if(saveBomDataExecResult==-1) {
			return;
		}else if(saveBomDataExecResult==1&&(!"submit".equals(opKey))) {
			// "No data changed" is shown for save and updatebom; a submit without edits goes on
			// with the submit message.
			this.getView().showTipNotification(ResManager.loadKDString("没有修改任何数据,未触发保存操作。",
					"EcoBomPlatFormQueryPlugin_38","mmc-pdm-formplugin", new Object[] {}));
			return;
		}

		// Any error text is shown in a message dialog; otherwise errorMsg is reused to hold the
		// success text of the operation.
		if(!StringUtils.isEmpty(errorMsg))
		{
			this.getView().showMessage(
					ResManager.loadKDString("操作发生错误", "EcoBomPlatFormQueryPlugin_39", "mmc-pdm-formplugin", new Object[0]),
					errorMsg, MessageTypes.Default);
		}
		else
		{
			if ("save".equals(opKey))
			{
				// Each operation has its own success text; a key not listed leaves it empty and no
				// tip is shown.
				errorMsg = ResManager.loadKDString("保存成功", "EcoBomPlatFormQueryPlugin_40", "mmc-pdm-formplugin",
						new Object[0]);
			}
			else if ("submit".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("提交成功", "EcoBomPlatFormQueryPlugin_41", "mmc-pdm-formplugin",
						new Object[0]);
			}
			else if ("audit".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("审核成功", "EcoBomPlatFormQueryPlugin_42", "mmc-pdm-formplugin",
						new Object[0]);
				// The audited bill ids and the view are passed to ECNAfterAuditUtils.throwMsg.
				ECNAfterAuditUtils.throwMsg(auditSuccessIds, this.getView());
			}
			else if ("unsubmit".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("撤销成功", "EcoBomPlatFormQueryPlugin_43", "mmc-pdm-formplugin",
						new Object[0]);
			}
			else if ("delete".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("删除成功", "EcoBomPlatFormQueryPlugin_44", "mmc-pdm-formplugin",
						new Object[0]);
			}
			else if ("updatebom".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("更新数据成功", "EcoBomPlatFormQueryPlugin_45", "mmc-pdm-formplugin",
						new Object[0]);
			}
			else if ("handestimateend".equals(opKey))
			{
				errorMsg = ResManager.loadKDString("手工评估已成功完成。", "EcoBomPlatFormQueryPlugin_46", "mmc-pdm-formplugin",
						new Object[0]);
			}
			// The success text is shown as a notification.
			if (!StringUtils.isEmpty(errorMsg)) {
				this.getView().showSuccessNotification(errorMsg);
			}
		}
		// Every operation except save reloads the whole view, since statuses and visible rows may
		// change; save only patches the rows of the processed bills.
		if ("delete".equals(opKey)||"audit".equals(opKey)||"updatebom".equals(opKey)||"unsubmit".equals(opKey)||
				"handestimateend".equals(opKey)||"submit".equals(opKey))
		{
			this.getView().invokeOperation("refresh");
		}
		else
		{
			// afterOpRefreshBill updates the affected rows in place with their stored values.
			afterOpRefreshBill(successIds,selectRows);
		}

	}

	/**
	 * Refreshes bill status, audit date and change type of the affected rows from stored data,
	 * without reloading the grid.
	 */
	private void afterOpRefreshBill(List<Object> successIds,int[] selectRows) {
		// Nothing succeeded, so no row needs refreshing.
		if(successIds==null||successIds.isEmpty()) {
			return;
		}
		//数据加载
		Map<Long,Map<String,Object>>	dataMap = PlatFormQueryDataHelper.getEcoBillEntryNewData(successIds);
		//更新单据内容
		int rowCount=this.getModel().getEntryRowCount("entryentitys");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		this.getPageCache().put("isIgnoreChangeListener","true");
		model.beginInit();
		Set<Integer> updateRowSet=new HashSet<>(16);
		// The same large-grid rule as updateSameRowDataByPentry: above 100 rows with two or more
		// selected, only selected rows are updated.
		if (rowCount > 100&&selectRows.length>=2) {
			rowCount=selectRows.length;
			for(int i=0;i<rowCount;i++) {
				int rowIndex=selectRows[i];
				updateRowDataById(rowIndex,dataMap,updateRowSet);
			}
		}else {
			for(int i=0;i<rowCount;i++) {
				updateRowDataById(i,dataMap,updateRowSet);
			}
		}
		model.endInit();
		// The cells named in the base-class "fieldArray" are refreshed for the updated rows.
		if(!updateRowSet.isEmpty()) {
			refreshFiledValue(updateRowSet,fieldArray);
		}
		this.getPageCache().put("isIgnoreChangeListener","false");

	}

	/**
	 * Looks up the reloaded values by the row's "ecopentryid" and writes status, audit date and
	 * change type when found; rows without an entry stay unchanged.
	 */
	private void updateRowDataById(int rowIndex,Map<Long,Map<String,Object>> dataMap,Set<Integer> updateRowSet) {
		// The key is the product entry id, so every grid row of one product entry gets the same
		// values.
		Long id=(Long)this.getLongValue("ecopentryid", rowIndex);
		Map<String,Object> newMap=dataMap.get(id);
		// No map entry means the row was not part of the reloaded data.
		if(newMap!=null) {
			this.setValue("billstatus",newMap.get("billstatus"),rowIndex);
			this.setValue("auditdate",newMap.get("auditdate"),rowIndex);
			this.setValue("ecotype",newMap.get("ecotype"),rowIndex);
			updateRowSet.add(rowIndex);
		}
	}


    /**
     * Applies the changes of the selected rows to ECO bills and BOM or route entries, writes the change logs
     * and commits the updates in one transaction.
     *
     * @return -1 on a failed difference check, 2 if something changed, otherwise 1
     */
    private int saveData(Set<Long> idSet, int[] selectRows) {
        // Set sizes start at the selection size; the sets collect ids of all rows and, separately,
        // of audited rows.
        int selectSize = selectRows.length;
        Set<Long> ecoIdSet = new HashSet<>(selectSize);
        Set<Long> ecoBomentryIdSet = new HashSet<>(selectSize);
        Set<Long> ecoBomCopentryIdSet = new HashSet<>(selectSize);
        Set<Long> ecoRouteEntryIdSet = new HashSet<>(selectSize);
        Set<Long> auditEcoIdSet = new HashSet<>(selectSize);
        Set<Long> auditEcoBomentryIdSet = new HashSet<>(selectSize);
        Set<Long> auditEcoBomCopentryIdSet = new HashSet<>(selectSize);
        Set<Long> auditEcoRouteEntryIdSet = new HashSet<>(selectSize);

        // Per BOM id, the related numbers given by initEcoBomRefNoMap; used when key flags are
        // recomputed.
        Map<Long, Set<String>> ecoBomRefNoMap = new HashMap<>(16);

        // Fills the id sets and clears key ticks that have no number on rows where they cannot be
        // edited, before any value is compared.
        this.initDealSaveData(selectRows, ecoIdSet, ecoBomentryIdSet, ecoBomCopentryIdSet, ecoRouteEntryIdSet, auditEcoIdSet, auditEcoBomentryIdSet, auditEcoBomCopentryIdSet, auditEcoRouteEntryIdSet);

        //获取审核的单据赋主键的临时数据
        Map<Long, DynamicObject> keyMap = getTempKeyData(auditEcoIdSet, auditEcoBomentryIdSet, selectRows);

        // Fresh stored copies serve both for the compare in isDiff and as the objects that get
        // written.
        Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
        Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
        Map<Long, DynamicObject> ecoBomCopEntryDataMap = PlatFormQueryDataHelper.getEcoBomCopData(ecoBomCopentryIdSet);
        Map<Long, DynamicObject> ecoRouteEntryDataMap = PlatFormQueryDataHelper.getEcoRouteData(ecoRouteEntryIdSet);
        List<DynamicObject> updateEcoBillList = new ArrayList<>(selectSize);
        List<DynamicObject> updateEcoBomEntryList = new ArrayList<>(selectSize);
        List<DynamicObject> updateEcoBomCopEntryList = new ArrayList<>(selectSize);
        List<DynamicObject> updateEcoRouteEntryList = new ArrayList<>(selectSize);
        // New change-log records; the map groups them per key given by AddEcoLogUtils.
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(selectSize);
        // Passed with the list to AddEcoLogUtils.addEcoLog on every call.
        Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(selectSize);
        //是否存在变更
        boolean hasChange = false;
        // Extension-field update statements built from each row's "extchangejson", run inside the
        // transaction.
        List<String> updateExtDBList = new ArrayList<>(16);

        Set<Long> updateEcoBomEntryIdSet = new HashSet<>(16);
        Set<Long> updateEcoBomCopEntryIdSet = new HashSet<>(16);
        Set<Long> updateEcoRouteEntryIdSet = new HashSet<>(16);
        Set<Long> allEcoBomEntryIdSet = new HashSet<>(16);
        Set<Long> allEcoRouteEntryIdSet = new HashSet<>(16);

        // BOMs whose key flags must be recomputed as a whole; their rows skip the single-row key
        // clearing.
        Set<Long> updateKeyEcoBomIdSet = new HashSet<>(16);

        // Rows whose time was overridden by the key row's time are listed here and shown as a tip
        // at the end.
        StringBuilder acttimeAutoAdjustSb = new StringBuilder();


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String logremark = ResManager.loadKDString("工程变更控制平台-实施调整", "EcoBomPlatFormQueryPlugin_47", "mmc-pdm-formplugin");

        // Entries that lose their group key or related key because another row became the key;
        // saved by saveUnKeyAndAddLogs.
        List<DynamicObject> updateUnGroupKeyList = new ArrayList<>(16);
        List<DynamicObject> updateUnRefKeyList = new ArrayList<>(16);

        // Main loop: compare each selected row with stored data and stage the writes.
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            Long ecoId = getLongValue("ecoid", rowIndex);
            Long ecoPEntryId = getLongValue("ecopentryid", rowIndex);
            Long ecoBomEntryId = getLongValue("ecoentryid", rowIndex);
            Long ecoBomEntryAfterId = getLongValue("ecoentryafterid", rowIndex);
            String entryGroupno = getStringValue("entrygroupno", rowIndex);
            String entryRefno = getStringValue("entryrefno", rowIndex);

            boolean isRefKey = getBooleanValue("refkey", rowIndex);
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            String estimateStatus = getStringValue("estimatestatus", rowIndex);
            DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
            Date transtartdate = getDateValue("transtartdate", rowIndex);
            Date acttime = getDateValue("acttime", rowIndex);
            Date pentryValidDate = getDateValue("pentryvaliddate", rowIndex);
            BigDecimal tranQty = getBigDecimalValue("tranqty", rowIndex);

            // Changes to extension fields come in as JSON and force a write even when isDiff finds
            // nothing.
            String extchangejson = getStringValue("extchangejson", rowIndex);
            String changeType = getStringValue("changetype", rowIndex);
            String productType = getStringValue("producttype", rowIndex);

            // The COP test uses the product type read from this row.
            boolean isBomChange = this.isBomChange(rowIndex);
            boolean isRouteChange = this.isRouteChange(rowIndex);
            // COP rows write COP-specific fields and are stored in a separate list.
            boolean isCopChange = this.isCopChange(productType);

            // Present only for audited BOM rows that the test write touched.
            DynamicObject keyDy = keyMap.get(ecoBomEntryId);

            // When the entry is its own key row, the key object takes the new time. Otherwise a
            // differing key-row time replaces the row's time in the grid and is reported, so
            // grouped rows keep one time.
            if (keyDy != null) {
                Long entryId = keyDy.getLong("entryid");
                // Entry and key ids are compared by value.
                if (entryId.equals(ecoBomEntryId)) {
                    keyDy.set("acttime", acttime);
                } else {
                    // A key row without a time leaves the row's time as it is.
                    Date acttime2 = keyDy.getDate("acttime");
                    if (acttime2 != null) {
                        // Example: key time T1, row time T2, different at one-second precision;
                        // the row is set to T1 and a message lists both.
                        if (PlatformUtils.isDiffDate(acttime2, acttime)) {
                            acttimeAutoAdjustSb.append(String.format(ResManager.loadKDString("第“%1$s”行的实施时间“%2$s”与主键行的实施时间“%3$s”不一致，请调整。",
                                            "EcoBomPlatFormQueryPlugin_48",
                                            "mmc-pdm-formplugin"),
                                    (rowIndex + 1),
                                    sdf.format(acttime),
                                    sdf.format(acttime2)));
                        }
                        // The grid value is written before isDiff runs, so the compare and the
                        // writes use the key row's time.
                        this.setValue("acttime", acttime2, rowIndex);
                    }
                }
            }

            // 0 same, 1 product entry changed, 2 component or operation entry changed, 3 both, -1
            // data missing or status changed.
            int diffType = this.isDiff(rowIndex, ecoBillDataMap, ecoBomEntryDataMap, ecoBomCopEntryDataMap, ecoRouteEntryDataMap);

            // A failed compare stops the whole save before anything is written; isDiff has already
            // shown its message.
            if (diffType == -1){
                return -1;
            }

            // Unchanged rows without extension changes are skipped.
            if (diffType == 0 && StringUtils.isEmpty(extchangejson)) {
                continue;
            }

            // Extension updates target the after-entry when one exists (non-zero id), otherwise
            // the entry itself.
            this.genExtUpdateSql(extchangejson, "fentryid", "fentryid", ecoPEntryId, (ecoBomEntryAfterId == null || ecoBomEntryAfterId.equals(0L)) ? ecoBomEntryId : ecoBomEntryAfterId, updateExtDBList, changeType, productType);
            hasChange = true;
            DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
            // The product entry of the stored bill that this row belongs to.
            DynamicObject ecoBillEntry = getEcoBillEntryDynamicObject(ecoBill, ecoPEntryId);
            // The stored change type is kept for the change log before it is replaced.
            DynamicObject oldEcoType = ecoBillEntry == null ? null : ecoBillEntry.getDynamicObject("ecotype");
            //替换种类
            if (ecoBillEntry != null && (diffType == 1 || diffType == 3)) {
                // Product-entry changes (1 or 3) write the change type and product valid date to
                // the bill; addList adds each bill only once.
                ecoBillEntry.set("ecotype", ecoType);
                ecoBillEntry.set("pentryvaliddate", pentryValidDate);
                PlatformUtils.addList(updateEcoBillList, ecoBill);
            }
            //表示有实施时间的变更
            if (diffType == 2 || diffType == 3 || !StringUtils.isEmpty(extchangejson)) {
                // BOM entries: times, group and related fields, pending quantity and estimate
                // status are written.
                if (isBomChange) {
                    DynamicObject ecoBomEntry = getEntryFromMap(ecoBomEntryDataMap, ecoBomCopEntryDataMap, ecoBomEntryId, isCopChange);

                    // The entry's BOM id links it to key recomputation and group clearing.
                    Long ecoBomId = ecoBomEntry.getLong("ecobomid");

                    // Audited bills keep a copy of the entry as it was, so the change log can
                    // record old against new values.
                    DynamicObject oldEcoBomEntry = null;
                    if (this.isAuditStatus(ecoBill, -1))
                        oldEcoBomEntry = PlatformUtils.copyDynamicObject(ecoBomEntry);

                    //只更新BOM 物料主键
                    if (!isCopChange && this.isEcoBomEntryReSetKeyDiff(ecoBomEntry, rowIndex)) {
                        // A changed key-related field makes the whole BOM be recomputed after the
                        // writes.
                        updateKeyEcoBomIdSet.add(ecoBomId);
                        this.initEcoBomRefNoMap(ecoBomEntry, rowIndex, ecoBomRefNoMap);
                    }
                    // For recomputed BOMs the single-row clearing of other key rows is skipped.
                    boolean isReComputeKet = updateKeyEcoBomIdSet.contains(ecoBomId);

                    DynamicObject ecoBomEntryAfter = null;

                    // The entry-mode field name differs for COP entries, so getEntryModeField
                    // gives the right one.
                    String entrymode = ecoBomEntry.getString(getEntryModeField(isCopChange));

                    // The grid's estimate status is used unless the bill is audited.
                    String estimateStatusNew = estimateStatus;

                    // For audited bills EcoUtils.getEstimateStatusByEcoType derives the estimate
                    // status from the change type.
                    if (this.isAuditStatus(ecoBill, -1)) {
                        estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
                    }

                    // Entry mode B has a paired after-entry; it takes the new time as both valid
                    // date and implementation time.
                    if ("B".equals(entrymode)) {
                        ecoBomEntryAfter = getEntryFromMap(ecoBomEntryDataMap, ecoBomCopEntryDataMap, ecoBomEntryAfterId, isCopChange);
                        if (ecoBomEntryAfter != null) {
                            // Plain BOM after-entries also take the related and group numbers; COP
                            // after-entries use their "cop" time fields.
                            if (!isCopChange) {
                                ecoBomEntryAfter.set("entryvaliddate", acttime);
                                ecoBomEntryAfter.set("acttime", acttime);
                                ecoBomEntryAfter.set("estimatestatus", estimateStatusNew);
                                ecoBomEntryAfter.set("entryrefno", entryRefno);
                                ecoBomEntryAfter.set("entrygroupno", entryGroupno);

                                PlatformUtils.addList(updateEcoBomEntryList, ecoBomEntryAfter);
                            } else {
                                ecoBomEntryAfter.set("copentryvaliddate", acttime);
                                ecoBomEntryAfter.set("copacttime", acttime);
                                ecoBomEntryAfter.set("estimatestatus", estimateStatusNew);
                                PlatformUtils.addList(updateEcoBomCopEntryList, ecoBomEntryAfter);
                            }
                        }
                    }
                    // The entry itself takes all editable grid values; COP entries only take time
                    // and estimate status.
                    if (!isCopChange) {
                        ecoBomEntry.set("entrygroupno", entryGroupno);
                        ecoBomEntry.set("groupkey", isGroupKey);
                        ecoBomEntry.set("transtartdate", transtartdate);
                        ecoBomEntry.set("acttime", acttime);
                        ecoBomEntry.set("tranqty", tranQty);
                        ecoBomEntry.set("entryrefno", entryRefno);
                        ecoBomEntry.set("refkey", isRefKey);
                        ecoBomEntry.set("estimatestatus", estimateStatusNew);

                        // On audited bills EcoUtils.setMinActtime is applied to the entry after
                        // its time is set.
                        if (this.isAuditStatus(ecoBill, -1))
                            EcoUtils.setMinActtime(ecoBomEntry);

                        PlatformUtils.addList(updateEcoBomEntryList, ecoBomEntry);
                    } else {
                        ecoBomEntry.set("copacttime", acttime);
                        ecoBomEntry.set("estimatestatus", estimateStatusNew);

                        PlatformUtils.addList(updateEcoBomCopEntryList, ecoBomEntry);
                    }

                    // A log record is written only for audited bills, where a copy of the old
                    // entry exists.
                    if (oldEcoBomEntry != null)
                        AddEcoLogUtils.addEcoLog(oldEcoBomEntry, ecoBomEntry, ecoBill, ecoBillEntry, ecoRecordLogMap, ecoRecordLogList, logremark, oldEcoType, ecoType, genNewValueMap(keyDy, ecoBomEntryId, isReComputeKet, oldEcoBomEntry));

                    // A key row clears the same key on the other rows of its group, unless the
                    // whole BOM is being recomputed.
                    if (isGroupKey && !isReComputeKet) {
                        genUpdateGroupKeyEcoBomEntrys(ecoBomId, entryGroupno, ecoBomEntryId, updateUnGroupKeyList);
                    }
                    // A related key row clears the related key on the other rows with the same
                    // number.
                    if (isRefKey && !isReComputeKet) {
                        genUpdateRefKeyEcoBomEntrys(entryRefno, ecoBomEntryId, updateUnRefKeyList);
                    }

                } else if (isRouteChange) {
                    // Route entries use the same id column "ecoentryid" as BOM entries.
                    DynamicObject ecoRouteEntry = ecoRouteEntryDataMap.get(ecoBomEntryId);

                    DynamicObject oldEcoRouteEntry = null;
                    // Audited bills keep a copy of the route entry for the change log.
                    if (this.isAuditStatus(ecoBill, -1))
                        oldEcoRouteEntry = PlatformUtils.copyDynamicObject(ecoRouteEntry);

                    DynamicObject ecoRouteEntryAfter = null;

                    // Route entries have no separate COP field names.
                    String entrymode = ecoRouteEntry.getString("entrymode");
                    String estimateStatusNew = estimateStatus;
                    if (this.isAuditStatus(ecoBill, -1)) {
                        estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
                    }
                    // The paired after-entry of a mode-B route change takes the new time too.
                    if ("B".equals(entrymode)) {
                        ecoRouteEntryAfter = ecoRouteEntryDataMap.get(ecoBomEntryAfterId);
                        if (ecoRouteEntryAfter != null){
                            ecoRouteEntryAfter.set("entryvaliddate", acttime);
                            ecoRouteEntryAfter.set("acttime", acttime);
                            ecoRouteEntryAfter.set("estimatestatus", estimateStatusNew);
                            PlatformUtils.addList(updateEcoRouteEntryList, ecoRouteEntryAfter);
                        }
                    }
                    // Route entries take only the time and estimate status from the grid.
                    ecoRouteEntry.set("acttime", acttime);
                    ecoRouteEntry.set("estimatestatus", estimateStatusNew);
                    // On audited bills EcoUtils.setMinActtime is applied to the route entry as
                    // well.
                    if (this.isAuditStatus(ecoBill, -1))
                        EcoUtils.setMinActtime(ecoRouteEntry);

                    PlatformUtils.addList(updateEcoRouteEntryList, ecoRouteEntry);

                    // Route logs pass null for the extra key values, unlike BOM logs.
                    if (oldEcoRouteEntry != null)
                        AddEcoLogUtils.addEcoLog(oldEcoRouteEntry, ecoRouteEntry, ecoBill, ecoBillEntry, ecoRecordLogMap, ecoRecordLogList, logremark, oldEcoType, ecoType, null);
                }
            }

            // Entries of audited bills are collected for pushing times into related data after the
            // writes; change types with "autoupdateorder" also start order or manufacturing
            // updates.
            if (this.isAuditStatus(ecoBill, -1)) {
                if (isBomChange) {
                    // COP entries go only to the COP propagation set.
                    if (isCopChange) {
                        updateEcoBomCopEntryIdSet.add(ecoBomEntryId);
                    } else {
                        updateEcoBomEntryIdSet.add(ecoBomEntryId);
                        // Both entry and after-entry are sent to the stock change creation.
                        if (ecoType != null && ecoType.getBoolean("autoupdateorder")) {
                            allEcoBomEntryIdSet.add(ecoBomEntryId);
                            if (!PlatformUtils.isNullLong(ecoBomEntryAfterId)) {
                                allEcoBomEntryIdSet.add(ecoBomEntryAfterId);
                            }
                        }
                    }

                } else if (isRouteChange) {
                    // Route entries of audited bills are pushed into manufacturing routes after
                    // the writes.
                    updateEcoRouteEntryIdSet.add(ecoBomEntryId);
                    if (ecoType != null && ecoType.getBoolean("autoupdateorder")) {
                        allEcoRouteEntryIdSet.add(ecoBomEntryId);
                        if (!PlatformUtils.isNullLong(ecoBomEntryAfterId)) {
                            allEcoRouteEntryIdSet.add(ecoBomEntryAfterId);
                        }
                    }
                }
            }
        }
        // Nothing is written unless at least one row changed.
        if (hasChange) {
            // All staged writes share one transaction; the handle is closed automatically by
            // try-with-resources.
            try (TXHandle required = TX.required()) {
                // Order: bills, BOM entries, COP entries, route entries, logs, extension SQL, key
                // clearing, key recomputation, then pushing times to related data.
                try {
                    if (!updateEcoBillList.isEmpty()) {
                        SaveServiceHelper.update(updateEcoBillList.toArray(new DynamicObject[updateEcoBillList.size()]), OperateOption.create());
                    }
                    if (!updateEcoBomEntryList.isEmpty()) {
                        SaveServiceHelper.update(updateEcoBomEntryList.toArray(new DynamicObject[updateEcoBomEntryList.size()]), OperateOption.create());
                    }
                    if (!updateEcoBomCopEntryList.isEmpty()) {
                        SaveServiceHelper.update(updateEcoBomCopEntryList.toArray(new DynamicObject[updateEcoBomCopEntryList.size()]), OperateOption.create());
                    }
                    if (!updateEcoRouteEntryList.isEmpty()) {
                        SaveServiceHelper.update(updateEcoRouteEntryList.toArray(new DynamicObject[updateEcoRouteEntryList.size()]), OperateOption.create());
                    }
                    if (!ecoRecordLogList.isEmpty()) {
                        SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]), OperateOption.create());
                    }

                    // Extension statements run after the entity updates, inside the same
                    // transaction.
                    if (!updateExtDBList.isEmpty()) {
                        for (String sqls : updateExtDBList) {
                            this.execSql(sqls);
                        }
                    }

                    // Each list of entries that lose a key is saved and logged separately.
                    this.saveUnKeyAndAddLogs(updateUnGroupKeyList, "groupkey");
                    this.saveUnKeyAndAddLogs(updateUnRefKeyList, "refkey");
                    // Whole-BOM key recomputation with the related numbers collected above, tagged
                    // "updatebom".
                    if (!updateKeyEcoBomIdSet.isEmpty())
                        EcoUtils.updateEcoBomKeyByEcoBomId(updateKeyEcoBomIdSet, ecoBomRefNoMap, "updatebom");

                    // Every propagation below is tagged with the same source "updatebom".
                    String fromType = "updatebom";
                    // EcoUtils.updateRefDataActtime returns other entries affected through shared
                    // related numbers, and updateMftBomData writes them back to the manufacturing
                    // BOM.
                    if (!updateEcoBomEntryIdSet.isEmpty()) {
                        List<DynamicObject> othersEcoBomEntryList = EcoUtils.updateRefDataActtime(updateEcoBomEntryIdSet, fromType);
                        //返写单据
                        EcoUtils.updateMftBomData(othersEcoBomEntryList, fromType);
                    }

                    // The COP variants of the same steps come from EcoCopUtils.
                    if (!updateEcoBomCopEntryIdSet.isEmpty()) {
                        List<DynamicObject> othersEcoBomCopEntryList = EcoCopUtils.updateRefDataActtime(updateEcoBomCopEntryIdSet, fromType);
                        //返写单据
                        EcoCopUtils.updateMftBomData(othersEcoBomCopEntryList, fromType);
                    }

                    // Route entries write back to the manufacturing route through EcoRouteUtils.
                    if (!updateEcoRouteEntryIdSet.isEmpty()) {
                        List<DynamicObject> othersEcoRouteEntryList = EcoRouteUtils.updateRefDataActtime(updateEcoRouteEntryIdSet, fromType);
                        //返写工艺路线
                        EcoRouteUtils.updateRouteEntryData(othersEcoRouteEntryList, fromType);
                    }
                } catch (Exception e) {
                    // Any failure marks the transaction for rollback and is rethrown, so none of
                    // the staged writes are kept.
                    required.markRollback();
                    throw e;
                }
            }

            // Order-side changes run after the commit. Their errors are logged and shown as a tip
            // but not thrown, so the saved data stays.
            if (!allEcoBomEntryIdSet.isEmpty()) {
                String errorMsg = "";
                try {
                    // createStockChangeByKey reports problems under "errormsg" in its result map.
                    Map<String, Object> xMap = GetEcoEffectOrderBusiness.getInstance().createStockChangeByKey(allEcoBomEntryIdSet, true);
                    errorMsg = (xMap.get("errormsg") == null ? "" : xMap.get("errormsg").toString());
                } catch (Exception e) {
                    // Exceptions become a short text from PlatformUtils.getSimpleExceptionString
                    // for the tip.
                    log.error(e);
                    errorMsg = PlatformUtils.getSimpleExceptionString(e);
                }
                if (!StringUtils.isEmpty(errorMsg)) {
                    this.getView().showTipNotification(errorMsg);
                }
            }

            // Manufacturing-route changes follow the same rule as the stock changes.
            if (!allEcoRouteEntryIdSet.isEmpty()) {
                String errorMsg = "";
                try {
                    Map<String, Object> xMap = GetEcoEffectManuftechBusiness.getInstance().createManftechChangeByKey(allEcoRouteEntryIdSet, true);
                    errorMsg = (xMap.get("errormsg") == null ? "" : xMap.get("errormsg").toString());
                } catch (Exception e) {
                    log.error(e);
                    errorMsg = PlatformUtils.getSimpleExceptionString(e);
                }
                if (!StringUtils.isEmpty(errorMsg)) {
                    this.getView().showTipNotification(errorMsg);
                }
            }

        }

        // Time overrides from key rows are shown after the save.
        if (acttimeAutoAdjustSb.length() > 1) {
            this.getView().showTipNotification(acttimeAutoAdjustSb.toString());
        }

        // 2 means something was written, 1 means all rows matched stored data.
        return hasChange ? 2 : 1;
    }


	/**
	 * 1.处理eco id主键集合 
	 * 2.根据变更类型分为bom/bom子件/工艺路线
	 * 3.取消未填写识别号的关键件/关键字段标记
	 * 4.处理前端已经审核的单据
	 */
	private void initDealSaveData(int[] selectRows, Set<Long> ecoIdSet, Set<Long> ecoBomentryIdSet,
			Set<Long> ecoBomCopentryIdSet, Set<Long> ecoRouteEntryIdSet, Set<Long> auditEcoIdSet,
			Set<Long> auditEcoBomentryIdSet, Set<Long> auditEcoBomCopentryIdSet, Set<Long> auditEcoRouteEntryIdSet) {
		//处理ecoid/ecoBomentryid集合赋值
		int selectSize = selectRows.length;
		// Sorts each selected row's entry ids into BOM, COP or route sets, with a second set of
		// each for audited bills. addToSet also takes the after-entry id.
		for (int i = 0; i < selectSize; i++) {
			int rowIndex=selectRows[i];
			Long ecoId = getLongValue("ecoid",rowIndex);
			// Each row's bill id is added, whatever its change kind.
			ecoIdSet.add(ecoId);//将ecoId加入到eco集合
			boolean isBomChange = isBomChange(rowIndex);
			boolean isRouteChange = isRouteChange(rowIndex);
			boolean isCopChange = isCopChange(rowIndex);
			Long ecoBomEntryId = getLongValue("ecoentryid",rowIndex);
			Long ecoBomEntryAfterId = getLongValue("ecoentryafterid",rowIndex);
			// BOM changes are split by COP versus plain entries; route changes use their own set.
			if(isBomChange) {//bom的变更的处理,采集bomentryid
				if(!isCopChange) {
					addToSet(ecoBomentryIdSet, ecoBomEntryId, ecoBomEntryAfterId);
				}else {
					addToSet(ecoBomCopentryIdSet, ecoBomEntryId, ecoBomEntryAfterId);
				}
			}else if(isRouteChange) {//工艺变更采集RouteEntryId
				addToSet(ecoRouteEntryIdSet, ecoBomEntryId, ecoBomEntryAfterId);
			}
			/**
			 * 关键件/关键字段处理
			 * grid中有两种:启用/不启用
			 */
			if(isBomChange&&!isCopChange) {//bom子件变更(非bomcopentry)
				// Ticks that cannot be edited but have no number are cleared in the grid. With
				// false the refkey and groupkey branches of propertyChanged do nothing, so no
				// ignore flag is needed.
				boolean isEditGroupKey = isEditGroupKey(rowIndex);
				boolean isEditRefKey = isEditRefKey(rowIndex);
				// A related key without a related number is removed.
				if(!isEditRefKey) {//非创建/编辑状态
					String refNo = getStringValue("entryrefno",rowIndex);
					boolean isRefKey = getBooleanValue("refkey",rowIndex);
					if(isRefKey&&PlatformUtils.isNullString(refNo)) {//如果勾选了关键件但是没有填写统计关键识别号,则取消
						setValue("refkey", Boolean.FALSE,rowIndex);
					}
				}
				// A group key without a group number is removed.
				if(!isEditGroupKey) {
					String groupNo = getStringValue("entrygroupno",rowIndex);
					boolean isGroupGKey = getBooleanValue("groupkey",rowIndex);
					if(isGroupGKey&&PlatformUtils.isNullString(groupNo)) {//如果勾选了关键字段但是没有填写统计关键识别号,则取消
						setValue("groupkey", Boolean.FALSE,rowIndex);
					}
				}
			}
			// Audited bills are also collected separately; getTempKeyData runs its test writes on
			// them.
			if (isAuditStatus(null, rowIndex)) {
				// 若该单据为审核状态,则将单据分开处理
				auditEcoIdSet.add(ecoId);
				if(isBomChange) {
					if(!isCopChange) {
						addToSet(auditEcoBomentryIdSet, ecoBomEntryId, ecoBomEntryAfterId);
					}else {
						addToSet(auditEcoBomCopentryIdSet, ecoBomEntryId, ecoBomEntryAfterId);
					}
				}else if(isRouteChange) {//工艺变更采集RouteEntryId
					addToSet(auditEcoRouteEntryIdSet, ecoBomEntryId, ecoBomEntryAfterId);
				}
			}
		}
	}

	/**
	 * Message for a bill or product entry that no longer exists in the database.
	 */
	private String getNoDataMsgA(int rowIndex){
		return String.format(ResManager.loadKDString("第“%s”行，无法从数据库找到对应的变更单分录信息，请刷新重试。", "EcoBomPlatFormQueryPlugin_49", "mmc-pdm-formplugin", new Object[0]), rowIndex+1);
	}
	
	/**
	 * Message for a missing BOM or COP entry.
	 */
	private String getNoDataMsgB(int rowIndex) {
		return String.format(ResManager.loadKDString("第“%s”行，无法从数据库中找到对应变更单的ECOBom信息，请刷新重试。", "EcoBomPlatFormQueryPlugin_51", "mmc-pdm-formplugin", new Object[0]), rowIndex+1);
	}
	
	/**
	 * Message for a missing route entry.
	 */
	private String getNoDataMsgC(int rowIndex) {
		return String.format(ResManager.loadKDString("第“%s”行，无法从数据库中找到对应变更单的工艺路线，请刷新后重试。", "EcoBomPlatFormQueryPlugin_81", "mmc-pdm-formplugin", new Object[0]), rowIndex+1);
	}
	
	/**
	 * Message for a bill whose status differs from the grid.
	 */
	private String getNoDataMsgD(int rowIndex) {
		return String.format(ResManager.loadKDString("第“%s”行，变更单的单据状态已发生变化，请刷新重试。", "EcoBomPlatFormQueryPlugin_50", "mmc-pdm-formplugin", new Object[0]), rowIndex+1);
	}
	
	/**
	 * -1:数据缺失或单据状态已变化
	 * 0:代表相同
	 * 1:生效日发生了变化
	 * 2:bom子件相关发生了变更
	 * 3:bom子件相关和生效日都发生了变化
	 */
	private int isDiff(int rowIndex,Map<Long, DynamicObject> ecoBillDataMap,Map<Long, DynamicObject> ecoBomEntryDataMap,
			Map<Long, DynamicObject> ecoBomCopEntryDataMap,Map<Long, DynamicObject> ecoRouteEntryDataMap) {
		// 首先获取平台上的单据,判空
		Long ecoId = getLongValue("ecoid",rowIndex);
		// Each missing record or status mismatch is reported through returnAndShowMessage with -1,
		// so saveData stops before writing.
		Long ecoPEntryId = getLongValue("ecopentryid", rowIndex);
		Long ecoBomEntryId = getLongValue("ecoentryid",rowIndex);
		Long ecoBomEntryAfterId = getLongValue("ecoentryafterid",rowIndex);
		String billStatus = getStringValue("billstatus",rowIndex);
		
		// The bill is looked up in the freshly loaded map, so a bill deleted since the query is
		// caught.
		DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
		if (ecoBill == null) {
			return returnAndShowMessage(-1, getNoDataMsgA(rowIndex));
		}
		
		// The product entry must still exist under the bill.
		DynamicObject ecoBillPEntry=getEcoBillEntryDynamicObject(ecoBill,ecoPEntryId);
		if(ecoBillPEntry==null) {
			return returnAndShowMessage(-1, getNoDataMsgA(rowIndex));
		}
		
		// The stored status is read under "billStatus" and must equal the grid's "billstatus"; a
		// difference means another user processed the bill.
		String billStatusOld = ecoBill.getString("billStatus");
		if(!billStatusOld.equals(billStatus)) {
			return returnAndShowMessage(-1, getNoDataMsgD(rowIndex));//单据状态已发生变化
		}
		// COP rows are compared through their own maps and fields.
		boolean isCopChange=isCopChange(rowIndex);
		// isEcnPentryDiff compares the product entry's change type and valid date with the grid.
		boolean isPentryDiff=isEcnPentryDiff(ecoBillPEntry,rowIndex);
		//获取bom变更单
		if(isBomChange(rowIndex)) {
			//获取eco bom变更单
			DynamicObject ecoBomEntry = getEntryFromMap(ecoBomEntryDataMap,ecoBomCopEntryDataMap,ecoBomEntryId,isCopChange);
			// A missing BOM entry is fatal.
			if (ecoBomEntry == null) {
				return returnAndShowMessage(-1, getNoDataMsgB(rowIndex));
			}
			// Plain and COP entries keep their entry mode in different fields.
			String entrymodeField = getEntryModeField(isCopChange);
			//若bom变更单为存在旧值,则需要获取新值
			DynamicObject ecoBomEntryAfter = null;
			// Mode B entries need their after-entry as well; its absence is fatal.
			if("B".equals(ecoBomEntry.getString(entrymodeField))) {
				ecoBomEntryAfter = getEntryFromMap(ecoBomEntryDataMap,ecoBomCopEntryDataMap,ecoBomEntryAfterId,isCopChange);
				if (ecoBomEntryAfter == null) {
					return returnAndShowMessage(-1, getNoDataMsgB(rowIndex));
				}
			}
			//依次比较bom主信息变更单与bom变更单
			if(!isCopChange) {//非bomcopentry
				// Example: entry changed and product entry unchanged gives 2; both changed gives
				// 3.
				if(isEcoBomEntryDiff(ecoBomEntry,rowIndex)) {
					return isPentryDiff?3:2;
				}else {
					return isPentryDiff?1:0;
				}
			}else {//bomcopentry
				// Same combination for COP entries, with the COP compare.
				if(isEcoBomCopEntryDiff(ecoBomEntry,rowIndex)) {
					return isPentryDiff?3:2;
				}else {
					return isPentryDiff?1:0;
				}
			}
		}else if(isRouteChange(rowIndex)) {//工艺路线类型的变更
			// Route entries are looked up by the same "ecoentryid".
			DynamicObject ecoRouteEntry = ecoRouteEntryDataMap.get(ecoBomEntryId);
			if (ecoRouteEntry == null) {
				return returnAndShowMessage(-1, getNoDataMsgC(rowIndex));
			}
			DynamicObject ecoRouteEntryAfter = null;
			// A route mode-B entry also needs its after-entry.
			if("B".equals(ecoRouteEntry.getString("entrymode"))) {
				ecoRouteEntryAfter = ecoRouteEntryDataMap.get(ecoBomEntryAfterId);
				if (ecoRouteEntryAfter == null) {
					return returnAndShowMessage(-1, getNoDataMsgC(rowIndex));
				}
			}
			// Same combination for route entries.
			if(isEcoRouteEntryDiff(ecoRouteEntry,rowIndex)) {
				return isPentryDiff?3:2;
			}else {
				return isPentryDiff?1:0;
			}
			
		}else {	
			// Rows that are neither BOM nor route changes count as unchanged.
			return 0;
		}
	}
	
	

	/**
	 * Finishes the decisions asked for in propertyChanged and re-runs operations after a
	 * confirmation. The callback id tells which one.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Base handling runs before the callbacks below.
		super.confirmCallBack(e);
		IPageCache pc = getPageCache();
		String callBackId = e.getCallBackId();
		MessageBoxResult result = e.getResult();
		// Change-type switch confirmed or declined; the new type id and row come from the page
		// cache.
		if ("ecotypechange".equalsIgnoreCase(callBackId)) {// 变更方式调整钩子回调事件
			String rowStr = pc.get("ecotype-row");
			String ecotypeNewStr = pc.get("ecotypenew");
			// A missing row index ends the handling, so a stale callback does nothing.
			int rowIndex = StringUtils.isEmpty(rowStr) ? -1 : Integer.parseInt(rowStr);
			// The new type is applied by id; -1 means it was not cached.
			long ecoTyeNew = StringUtils.isEmpty(ecotypeNewStr) ? -1 : Long.parseLong(ecotypeNewStr);
			// A negative row index means there is no row to update.
			if(rowIndex<0) {
				return;
			}
			// The current selection decides which rows also take the new type.
			EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentitys");
			int[] selectRows = entryGrid.getSelectRows();
			Long ecopentryid = getLongValue("ecopentryid", rowIndex);
			// By default only the change type is written.
			String[] filedArray = new String[] { "ecotype" };// 默认值
			Object[] valueArray = new Object[] { ecoTyeNew };
			// Any result other than No, including Yes, applies the cached new change mode and
			// copies pentryvaliddate into acttime. No writes only the cached new mode "ecotype".
			if (result != MessageBoxResult.No) {// 未选择“否”时，同时更新生效日期
				// The product valid date of the edited row becomes the new implementation time.
				Date pentryvaliddate = getDateValue("pentryvaliddate", rowIndex);
				// 非删除行，更新同分录行的变更方式和生效日
				filedArray = new String[] { "ecotype", "acttime" };
				valueArray = new Object[] { ecoTyeNew, pentryvaliddate };
			}
			// 更新同分录行的变更方式和生效日
			updateSameRowDataByPentry(selectRows, ecopentryid, filedArray, valueArray);
			// 更新所选行其它行的变更方式
			updateSameRowDataBySelect(selectRows, filedArray, valueArray, rowIndex);
		}else if("autoAdjustActTime".equalsIgnoreCase(callBackId)) {//确认自动调整生效日后重新执行操作
			// Only Yes re-runs the operation; anything else drops it.
			if (MessageBoxResult.Yes.equals(result)) {
				// The cached short key is mapped back to the form operation key.
				String opKey=getPageCache().get("autoAdjustopKey");
				if(StringUtils.isEmpty(opKey)) {
					return;
				}else if("save".equalsIgnoreCase(opKey)) {
					// "save" and "updatebom" are mapped to "saveeco" and "updatebomdata"; other
					// keys are used as stored.
					opKey="saveeco";
				}else if("updatebom".equalsIgnoreCase(opKey)) {
					opKey="updatebomdata";
				}
				// The variable "afterconfirm" tells the re-run operation that the user already
				// agreed.
				OperateOption operateOption = OperateOption.create();
				// The variable is set on the OperateOption passed to invokeOperation.
				operateOption.setVariableValue("afterconfirm", "true");
				getView().invokeOperation(opKey, operateOption);
			}
		}else if ("handestimateend".equals(callBackId)) {// 预估结束确认回调
			// The estimate-end operation is re-run with the answer: No gives "no", any other
			// result "yes".
			OperateOption operateOption = OperateOption.create();
			// Only an explicit No gives "no".
			if (MessageBoxResult.No.equals(result)) {
				operateOption.setVariableValue("afterconfirm_handestimateend", "no");
			} else {
				operateOption.setVariableValue("afterconfirm_handestimateend", "yes");
			}
			getView().invokeOperation("handestimateend", operateOption);
		} else if ("pentryvaliddate".equalsIgnoreCase(callBackId)) {//生效日发生变化
			// Product valid date change: the cached text dates are parsed with the same pattern
			// used to store them.
			String rowStr = pc.get("entryvaliddate-row");
			String pentryvaliddates = pc.get("entryvaliddate");
			String oldpentryvaliddates = pc.get("oldentryvaliddate");
			int rowIndex = StringUtils.isEmpty(rowStr) ? -1 : Integer.parseInt(rowStr);
			// The pattern must match the one used in propertyChanged, or parsing fails.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date pentryValidDate=null;
			Date oldPentryValidDate=null;
			// Each date is parsed only when cached; an empty value stays null.
			try {
				if(!StringUtils.isEmpty(oldpentryvaliddates)) {
					oldPentryValidDate=sdf.parse(oldpentryvaliddates);
				}
				if(!StringUtils.isEmpty(pentryvaliddates)) {
					pentryValidDate=sdf.parse(pentryvaliddates);
				}
			} catch (ParseException e1) {
				// A parse failure is logged and leaves the date null; a null new date makes
				// pentryValidDateChangeUpdate return without change.
				log.error(e1);
			}
			// No restores the old date under the ignore flag, so this cell is not handled again.
			if (MessageBoxResult.No.equals(result)) {
				getPageCache().put("isIgnoreChangeListener", "true");
				setValue("pentryvaliddate", oldPentryValidDate, rowIndex);
				getPageCache().put("isIgnoreChangeListener", "false");
			} else {
				// Any other answer applies the new date.
				pentryValidDateChangeUpdate(pentryValidDate, rowIndex);
			}
			
		}
	}

	//保存校验,选择多行的变更类型必须为同一类变更类型
	private boolean verifySelectMulChangeType(int[] selectRows) {
		// Returns false at the first row whose "changetype" differs from an earlier row. Example:
		// types A, A, B give a tip for row 3.
		Set<String> changeTypeSet = new HashSet<>(4);
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex=selectRows[i];
			int realSeq = rowIndex + 1;
			changeTypeSet.add(getStringValue("changetype",rowIndex));
			// A set larger than one means a second distinct type.
			if (changeTypeSet.size() > 1) {//选择多行的变更类型必须为同一类变更类型
				String message = String.format(ResManager.loadKDString("第“%1$s”行单据与前面所选的单据的变更对象不一致，不允许同时进行操作。", "EcoBomPlatFormQueryPlugin_80", "mmc-pdm-formplugin", new Object[0]),realSeq);
				getView().showTipNotification(message);
				return false;
			}
		}
		return true;
	}
	
	//调手工更新BOM的时候校验
	private boolean verifyUpdateBomData(Set<Long> idSet,int[] selectRows) {
		// BOM update needs audited bills and the same field checks as submit.
		StringBuilder message = new StringBuilder();
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex=selectRows[i];
			int realSeq = rowIndex + 1;
			// The bill number is read for every row, even when the row passes.
			String ecnBillNo = getStringValue("billno",rowIndex);
			/**
			 * 单据必须是审核状态
			 */
			if (!isAuditStatus(null, rowIndex)) {// 不是审核状态，则不允许手工更新BOM
				// Bills not audited are reported and their field checks skipped.
				message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”不是审核状态，不允许调手工更新BOM操作。", 
						"EcoBomPlatFormQueryPlugin_53", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
				continue;
			}
			/**
			 * 变更对象.变更方式.必填项校验
			 */
			String mustInput = checkMustInput(rowIndex);
			// Validity is checked only when nothing mandatory is missing.
			if(mustInput.length()>0) {
				message.append(mustInput);
			}else {
				String dataValide=checkDataValidate(rowIndex);
				if(dataValide.length()>0) {
					message.append(dataValide);
				}
			}
		}
		if (message.length() > 0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		return true;
	}

	//调单据状态更新的时候,需要校验变更类型及组织
	private boolean verifyUpdateOrderData(Set<Long> idSet,int[] selectRows) {
		// One change type first, then one organization across the selection.
		if (!verifySelectMulChangeType(selectRows)) {// 选择多行的变更类型必须为同一类变更类型
			return false;
		}
		StringBuilder message=new StringBuilder();

		// Organizations of the rows checked so far.
		Set<Long> orgIdSet = new HashSet<>(16);
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex=selectRows[i];
			int realSeq = rowIndex + 1;
			String ecnBillNo = getStringValue("billno",rowIndex);
			// getOrgId from the base class gives the row's change organization.
			Long orgId = getOrgId(rowIndex);
			orgIdSet.add(orgId);
			/**
			 * 一次只能同时对选择的行号对应单据的同一个组织进行操作
			 */
			if (orgIdSet.size() > 1) {// 一次只能同时对选择的变更单据的同一个组织进行操作
				// Once a second organization appears, each later row is reported as well.
				message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”的变更组织与其它行的变更组织不一致，不允许同时进行操作。",
						"EcoBomPlatFormQueryPlugin_54", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
			}
		}

		if(message.length()>0) {
			getView().showTipNotification(message.toString());
			return false;
		}
		return true;
	}

    /**
     * Checks a manual estimate end and counts the stored entries it would move to status "C"; 0
     * cancels the operation.
     */
    private int verifyHandEstimateEnd(Set<Long> idSet, int[] selectRows) {
        StringBuilder message = new StringBuilder();
        Map<String, String> groupNoRefMap = new HashMap<>(16);
        Set<Long> ecoBomEntryIdSet = new HashSet<>(16);
        // The grid must match stored data first, so the user saves edits before ending the
        // estimate.
        String chkChangeMsg = checkDataChange(selectRows);
        if (!StringUtils.isEmpty(chkChangeMsg)) {
            this.getView().showTipNotification(chkChangeMsg);
            return 0;
        }
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            String ecnBillNo = this.getStringValue("billno", rowIndex);
            // Route and COP rows and bills not audited are rejected; rows already in status C are
            // reported too.
            if (this.isRouteChange(rowIndex)) {
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”的变更对象为工艺路线，不允许进行手工评估完成操作。",
                        "EcoBomPlatFormQueryPlugin_83", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } else if (this.isCopChange(rowIndex)) {
                message.append(String.format(ResManager.loadKDString("第[%1$s]行单据[%2$s]为联副产品变更，不允许进行手工评估完成操作。",
                        "EcoBomPlatFormQueryPlugin_84", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } else if (!isAuditStatus(null, rowIndex)) {
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”不是审核状态，不允许进行手工评估完成操作。",
                        "EcoBomPlatFormQueryPlugin_55", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } else if (this.isEstimateStatusC(rowIndex)) {
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”已完成评估，无法手动完成评估操作。",
                        "EcoBomPlatFormQueryPlugin_56", "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } else {
                // Group number and related number must agree within the selection for each BOM and
                // group.
                Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
                String groupNo = this.getStringValue("entrygroupno", rowIndex);
                String refNo = this.getStringValue("entryrefno", rowIndex);
                ecoBomEntryIdSet.add(this.getLongValue("ecoentryid", rowIndex));
                // Only rows with both a group number and a related number are compared.
                if (!PlatformUtils.isNullString(groupNo) && !PlatformUtils.isNullString(refNo)) {
                    String groupKeyString = PlatformUtils.getUnionString(ecoBomId, groupNo);
                    String oldRefNo = groupNoRefMap.get(groupKeyString);
                    // The first row seen sets the reference number for its group.
                    if (PlatformUtils.isNullString(oldRefNo)) {
                        groupNoRefMap.put(groupKeyString, refNo);
                    } else {
                        // A different number in the same group is reported.
                        if (!oldRefNo.equals(refNo)) {
                            message.append(String.format(ResManager.loadKDString(
                                    "第“%1$s”行成组号“%2$s”关联实施号不一致，无法手动完成评估。",
                                    "EcoBomPlatFormQueryPlugin_57", "mmc-pdm-formplugin", new Object[0]), realSeq, groupNo));
                        }
                    }
                }
            }
        }
        // Row problems stop the check with 0.
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return 0x000000;
        }
        // Counts entries that would change; EcoUtils.getAllEcoBomEntryIdSet widens the selection
        // to all related entries.
        int updateSize = 0;
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        if (!ecoBomEntryIdSet.isEmpty()) {
            // The widened id set is loaded as stored entries.
            Set<Long> allEcoBomEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
            // Stored entries are checked for the same group and number agreement.
            DynamicObject[] dycoll = EcoUtils.getAllEcoBomEntryDynamicObject(allEcoBomEntryIdSet);
            if (dycoll != null && dycoll.length > 0) {
                int allSize = dycoll.length;
                DynamicObject dy;
                for (int i = 0; i < allSize; i++) {
                    dy = dycoll[i];
                    // Entries already in status C are skipped and not counted.
                    if ("C".equals(dy.getString("estimatestatus"))) {
                        continue;
                    }
                    Long ecoBomId = dy.getLong("ecobomid");
                    ecoBomIdSet.add(ecoBomId);
                    String groupNo = dy.getString("entrygroupno");
                    String refNo = dy.getString("entryrefno");
                    // The group map from the selection is reused, so stored entries must agree
                    // with the selected numbers too.
                    if (!PlatformUtils.isNullString(groupNo) && !PlatformUtils.isNullString(refNo)) {
                        String groupKeyString = PlatformUtils.getUnionString(ecoBomId, groupNo);
                        String oldRefNo = groupNoRefMap.get(groupKeyString);
                        if (PlatformUtils.isNullString(oldRefNo)) {
                            groupNoRefMap.put(groupKeyString, refNo);
                        } else {
                            if (!oldRefNo.equals(refNo)) {
                                message.append(String.format(ResManager.loadKDString("成组号“%1$s”与关联实施号“%2$s”不一致，无法手动完成评估。",
                                        "EcoBomPlatFormQueryPlugin_58", "mmc-pdm-formplugin", new Object[0]), groupNo,
                                        oldRefNo + " " + refNo));
                                continue;
                            }
                        }
                    }
                    // Only entries that pass the agreement check are counted.
                    updateSize++;
                }
            }
        }
        // Every bill owning a counted entry must have status "C".
        if (!ecoBomIdSet.isEmpty()) {
            // The bills are loaded by the BOM ids collected above.
            DynamicObject[] ecoBill = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
            if (ecoBill != null && ecoBill.length > 0) {
                int allSize = ecoBill.length;
                DynamicObject dy;
                // Each bill is reported once even if several of its entries matched.
                Set<Long> repeatIdSet = new HashSet<>(16);
                for (int i = 0; i < allSize; i++) {
                    dy = ecoBill[i];
                    // Status "C" is the only status allowed.
                    if (!"C".equals(dy.getString("billstatus"))) {
                        if (repeatIdSet.add(dy.getLong("id"))) {
                            message.append(String.format(
                                    ResManager.loadKDString("工程变更单“%1$s”的单据状态不等于“已审核”，无法进行“手工评估完成”。",
                                            "EcoBomPlatFormQueryPlugin_59", "mmc-pdm-formplugin", new Object[0]),
                                    dy.getString("billno")));
                        }
                    }
                }
            }
        }
        // Bill problems also stop with 0.
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return 0x000000;
        }
        // A positive count lets the operation go on to handEstimateEnd.
        return updateSize;
    }

    /**
     * Before opening the order-update form, checks that the selection is not empty and shares one
     * change type and one organization.
     */
    private void doBeforeUpdateOrderData(BeforeDoOperationEventArgs e) {
        Set<Long> pdmBomEcoIds = getSelectBillIdSet();
        if (pdmBomEcoIds == null || pdmBomEcoIds.isEmpty()) {
            e.setCancel(true);
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
        int[] selectRows = entryGrid.getSelectRows();
        // A failed check cancels; the tip is already shown.
        if (!verifyUpdateOrderData(pdmBomEcoIds, selectRows)) {
            e.setCancel(true);
        }
    }

    /**
     * After a successful order update, opens "pdm_ecoplatform_order" with the BOM entry, COP entry
     * and product entry ids of the selection.
     */
    private void doAfterUpdateOrderData(String operateKey) {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentitys");
        int[] selectRows = entryGrid.getSelectRows();
        // Entry ids are split by product type into plain BOM and COP sets.
        Set<Long> entrys = genEcoBomEntryIdSet(selectRows, genBomEntryProductType());
        Set<Long> copentrys = genEcoBomEntryIdSet(selectRows, genBomCopEntryProductType());
        // Product entry ids of the selected rows.
        Set<Long> pentrys = getIdSet(selectRows, "ecopentryid");
        Map<String, Object> map = new HashMap<>(16);
        map.put("entrys", entrys);
        map.put("copentrys", copentrys);
        map.put("pentrys", pentrys);
        // Organization and change type come from the first selected row; the check ensured all
        // rows share them.
        map.put("orgid", getOrgId(selectRows[0]));
        map.put("changetype", getChangeType(selectRows[0]));
        // The map goes to the opened form as its custom parameters.
        showEffectOrderFrom(map);
    }

    /**
     * Opens the order form in a new main tab with the given custom parameters.
     */
    private void showEffectOrderFrom(Map<String, Object> map) {
        FormShowParameter showParameter = new FormShowParameter();
        // The custom parameters carry the id sets, organization and change type.
        showParameter.setCustomParams(map);
        // The form id of the order-update page.
        showParameter.setFormId("pdm_ecoplatform_order");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Clears the related key on all matching rows except exceptionRow, using the ref-number match
     * of updateRowDataByRefNo. Writes run in model init mode with the ignore flag raised.
     */
    private void updateKeyUnSelectByRefNo(int[] selectRows, String refNo, String[] fieldArray, Object[] valueArray,
            int exceptionRow) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        int rowCount = this.getModel().getEntryRowCount("entryentitys");
        this.getPageCache().put("isIgnoreChangeListener", "true");
        Set<Integer> updateRowSet = new HashSet<>(16);
        // beginInit/endInit wrap the writes here, as in the group-number helpers.
        model.beginInit();
        // with many rows, only the selected rows are walked instead of the whole entry
        if (rowCount > 100 && selectRows.length >= 2) {
            rowCount = selectRows.length;
            for (int i = 0; i < rowCount; i++) {
                int rowIndex = selectRows[i];
                // The row the user just ticked keeps its key.
                if (exceptionRow != rowIndex) {
                    updateRowDataByRefNo(rowIndex, fieldArray, valueArray, refNo, updateRowSet);
                }
            }
        } else {
            for (int i = 0; i < rowCount; i++) {
                if (exceptionRow != i) {
                    updateRowDataByRefNo(i, fieldArray, valueArray, refNo, updateRowSet);
                }
            }
        }
        model.endInit();
        refreshFiledValue(updateRowSet, fieldArray);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Moves all related non-route, non-COP entries to estimate status "C" and logs each change, in
     * one transaction. It then records estimate-end and runs the optional extension plugin.
     */
    private int handEstimateEnd(Set<Long> idSet, int[] selectRows) {
        Set<Long> ecoBomEntryIdSet = new HashSet<>(16);
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            // Only plain BOM rows take part, matching the checks.
            if (!this.isCopChange(rowIndex) && !this.isRouteChange(rowIndex)) {
                ecoBomEntryIdSet.add(this.getLongValue("ecoentryid", rowIndex));
            }
        }
        // Nothing to end still counts as success (2).
        if (ecoBomEntryIdSet.isEmpty()) {
            return 2;
        }
        ResManager.loadKDString("手工评估完成", "EcoBomPlatFormQueryPlugin_61",
                "mmc-pdm-formplugin", new Object[0]);
        String logremark = ResManager.loadKDString("工程变更控制平台“手工评估完成”。", "EcoBomPlatFormQueryPlugin_62",
                "mmc-pdm-formplugin", new Object[0]);
        // Related entries are included through EcoUtils.getAllEcoBomEntryIdSet, as in the count
        // made by the check.
        Set<Long> allEcoBomEntryIdSet = EcoUtils.getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
        DynamicObject[] dycoll = EcoUtils.getAllEcoBomEntryDynamicObject(allEcoBomEntryIdSet);
        // No stored entries also counts as success.
        if (dycoll == null || dycoll.length < 1) {
            return 2;
        }
        int allSize = dycoll.length;
        List<DynamicObject> updateDyList = new ArrayList<>(allSize);
        DynamicObject ecoBill = null;
        String estimateStatus;
        DynamicObject dy;
        Long ecoBomId;
        Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(16);
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(16);
        for (int i = 0; i < allSize; i++) {
            dy = dycoll[i];
            // The old status is kept for the log record.
            estimateStatus = dy.getString("estimatestatus");
            if ("C".equals(estimateStatus)) {
                continue;
            }
            // Each entry's bill is loaded by its BOM id, one query per entry.
            ecoBomId = dy.getLong("ecobomid");
            Set<Long> ecoBomIdSet = new HashSet<>(16);
            ecoBomIdSet.add(ecoBomId);
            // The first returned bill is taken as the owner of the BOM.
            DynamicObject[] ecoBills = EcoUtils.getEcoChangeBillData(ecoBomIdSet);
            ecoBill = ecoBills[0];
            // Entries whose product entry cannot be found are not changed.
            DynamicObject ecoPentry = EcoUtils.getEcoPEntry(ecoBill, ecoBomId);
            // The status changes in memory; the save below writes it.
            if (ecoPentry != null) {
                dy.set("estimatestatus", "C");
                updateDyList.add(dy);
                AddEcoLogUtils.addEcoLogByActtime(dy, ecoBill, ecoPentry, ecoRecordLogMap, ecoRecordLogList, logremark,
                        dy.getDate("acttime"), estimateStatus);
            }
        }
        // A manually managed handle; close in finally ends the transaction, and markRollback on
        // failure discards the writes.
        TXHandle required = TX.required();
        try {
            // Consecutive break-point data is updated before the entries are saved, tagged
            // "handEstimateEnd".
            if (!updateDyList.isEmpty()) {
                // EcoUtils.updateContinuityPointEcnData returns the consecutive entries it
                // affected.
                List<DynamicObject> pointList = EcoUtils.updateContinuityPointEcnData(updateDyList,
                        "handEstimateEnd", ecoBomEntryIdSet);
                // The status changes are saved in one update.
                SaveServiceHelper.update(
                        updateDyList.toArray(new DynamicObject[updateDyList.size()]),
                        OperateOption.create());
                // Only when consecutive entries were affected are related data and the
                // manufacturing BOM updated.
                if (!PlatformUtils.isNullList(pointList)) {
                    EcoUtils.updateRefDataByPoint(pointList, ecoBomEntryIdSet, updateDyList);
                    EcoUtils.updateMftBomData(updateDyList, "handEstimateEnd");
                }
            }
            // Log records are saved in the same transaction.
            if (!ecoRecordLogList.isEmpty()) {
                SaveServiceHelper.save(
                        ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),
                        OperateOption.create());
            }
            // An estimate-end record is added for all related entries.
            if (!allEcoBomEntryIdSet.isEmpty()) {
                // EcoEstimateStatusUpdateUtils records estimate end for the whole related id set.
                EcoEstimateStatusUpdateUtils.addEsEndRecord(allEcoBomEntryIdSet);
                // optional extension plugin configured by parameter, run after estimate end
                String extClassPlugin = PdmParamSetHelper.getStringParamValue("ECNEstimateEndExecPlugin");
                // The parameter "ECNEstimateEndExecPlugin" can name a class that extends
                // AbstractEstimateEndExtPlugin; it runs inside the transaction with the related
                // entry ids.
                if (!StringUtils.isEmpty(extClassPlugin)) {
                    Object object;
                    try {
                        // The class is created by reflection through its no-argument constructor.
                        object = Class.forName(extClassPlugin).newInstance();
                        // Objects of any other type are ignored.
                        if (AbstractEstimateEndExtPlugin.class.isInstance(object)) {
                            log.info(" begin exec extplugin:" + extClassPlugin);
                            long startTime = System.currentTimeMillis();
                            String extResult =
                                    ((AbstractEstimateEndExtPlugin) object).exec(allEcoBomEntryIdSet);
                            // Run time in milliseconds is logged with the plugin's result.
                            long exextimelong = System.currentTimeMillis() - startTime;
                            log.info(" end exec extplugin:" + extClassPlugin + ",extResult="
                                    + extResult + ",costs=" + exextimelong + "ms");
                        }
                    } catch (InstantiationException | IllegalAccessException
                            | ClassNotFoundException e) {
                        // Only reflective errors are logged and swallowed; an exception thrown by
                        // the plugin's exec reaches the outer catch and rolls back.
                        log.error(e);
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure rolls back the status changes and logs, and is rethrown.
            required.markRollback();
            throw e;
        } finally {
            // The handle is always closed.
            required.close();
        }
        // Reaching the end means the status was written; afterDoOperation then reports success.
        return 2;
    }

    /**
     * 临时置换数据.同步刷新对应数据.然后回滚,返回查询结果.
     */
    private Map<Long, DynamicObject> getTempKeyData(Set<Long> ecoIdSet, Set<Long> ecoBomentryIdSet, int[] selectRows) {
        // Without audited BOM entries there is nothing to compute, so an empty map is returned.
        if (PlatformUtils.isNullSet(ecoBomentryIdSet)) {
            return new HashMap<>(16);
        }
        // 处理临时置换数据时使用.
        Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
        // 处理临时置换数据时使用.
        Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
        // Audited plain BOM rows only; their grid values are written in a transaction that is
        // always rolled back.
        int selectSize = selectRows.length;
        List<DynamicObject> updateEcoBillList = new ArrayList<>(16);
        List<DynamicObject> updateEcoBomEntryList = new ArrayList<>(16);
        Set<Long> updateKeyEcoBomIdSet = new HashSet<>(16);
        Map<Long, Set<String>> ecoBomRefNoMap = new HashMap<>(16);
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            // Route, COP and rows not audited are skipped.
            if (!isBomChange(rowIndex) || isCopChange(rowIndex) || !isAuditStatus(null, rowIndex)) {
                continue;
            }
            // 先备份操作逻辑,最后保存后在刷新.
            // 变更类型
            DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
            // 变更类单据体主键id
            Long ecoBomEntryId = getLongValue("ecoentryid", rowIndex);
            // 变后单据体主键id
            Long ecoBomEntryAfterId = getLongValue("ecoentryafterid", rowIndex);
            // 变更类单据Id
            Long ecoId = getLongValue("ecoid", rowIndex);
            // 单据体id
            Long ecoPentryId = getLongValue("ecopentryid", rowIndex);
            // 成组号
            String entryGroupno = getStringValue("entrygroupno", rowIndex);
            // 关联实施号
            String entryRefno = getStringValue("entryrefno", rowIndex);
            // 成组主键
            boolean isRefKey = getBooleanValue("refkey", rowIndex);
            // 关联主键
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            // 实际时间
            Date acttime = getDateValue("acttime", rowIndex);
            // 生效时间
            Date pentrtValidDate = getDateValue("pentryvaliddate", rowIndex);
            // 待消耗数量
            BigDecimal tranQty = getBigDecimalValue("tranqty", rowIndex);
            // 获取变更单据头
            DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
            // 获取变更单据体
            DynamicObject ecoBillPentry = getEcoBillEntryDynamicObject(ecoBill, ecoPentryId);
            // Rows whose product entry is gone are skipped; isDiff reports them later in saveData.
            if (ecoBillPentry == null) {
                continue;
            }
            // The grid's entry mode decides whether an after-entry is updated as well.
            String entrymode = getStringValue("entrymode", rowIndex);
            // Product entry changes are applied only for the duration of the test write.
            boolean isDiff = isEcnPentryDiff(ecoBillPentry, rowIndex);
            if (isDiff) {
                // 仅进行操作,然后回滚.
                ecoBillPentry.set("ecotype", ecoType);
                ecoBillPentry.set("pentryvaliddate", pentrtValidDate);
                PlatformUtils.addList(updateEcoBillList, ecoBill);
            }
            // 获取BOM
            DynamicObject ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);
            // BOM entry changes decide whether key data must be recomputed.
            boolean isEcoBomEntryDiff = isEcoBomEntryDiff(ecoBomEntry, rowIndex);
            // 备份一些关键对象
            if (isEcoBomEntryDiff) {
                // A changed key-related field marks the BOM for key recomputation.
                boolean isSetKey = isEcoBomEntryReSetKeyDiff(ecoBomEntry, rowIndex);
                if (isSetKey) {
                    updateKeyEcoBomIdSet.add(ecoBomEntry.getLong("ecobomid"));
                }
                // Times, numbers, key flags and pending quantity take the grid values.
                ecoBomEntry.set("acttime", acttime);
                ecoBomEntry.set("entryrefno", entryRefno);
                ecoBomEntry.set("entrygroupno", entryGroupno);
                ecoBomEntry.set("refkey", isRefKey);
                ecoBomEntry.set("groupkey", isGroupKey);
                ecoBomEntry.set("tranqty", tranQty);
                PlatformUtils.addList(updateEcoBomEntryList, ecoBomEntry);
                // Mode B after-entries take the shared numbers, time and quantity.
                if ("B".equals(entrymode)) {
                    DynamicObject ecoBomEntryAfter = ecoBomEntryDataMap.get(ecoBomEntryAfterId);
                    if (ecoBomEntryAfter != null) {
                        ecoBomEntryAfter.set("entryrefno", entryRefno);
                        ecoBomEntryAfter.set("entrygroupno", entryGroupno);
                        ecoBomEntryAfter.set("acttime", acttime);
                        ecoBomEntryAfter.set("tranqty", tranQty);
                        PlatformUtils.addList(updateEcoBomEntryList, ecoBomEntryAfter);
                    }
                }

                // Related numbers are gathered per BOM for the key recomputation.
                initEcoBomRefNoMap(ecoBomEntry, rowIndex, ecoBomRefNoMap);
            }
        }
        // Stays empty when nothing differs, and saveData then has no key data.
        Map<Long, DynamicObject> keyDyMap = new HashMap<>(16);
        // The transaction is opened only if something was staged.
        if (!updateEcoBillList.isEmpty() || !updateEcoBomEntryList.isEmpty()) {
            // A manually managed handle, closed in finally.
            TXHandle required = TX.required();
            try {
                if (!updateEcoBillList.isEmpty()) {
                    SaveServiceHelper.update(updateEcoBillList.toArray(new DynamicObject[updateEcoBillList.size()]),
                            OperateOption.create());
                }
                if (!updateEcoBomEntryList.isEmpty()) {
                    SaveServiceHelper.update(
                            updateEcoBomEntryList.toArray(new DynamicObject[updateEcoBomEntryList.size()]),
                            OperateOption.create());
                }
                // Keys are recomputed with an empty source tag, unlike the "updatebom" tag used in
                // saveData.
                if (!updateKeyEcoBomIdSet.isEmpty()) {
                    EcoUtils.updateEcoBomKeyByEcoBomId(updateKeyEcoBomIdSet, ecoBomRefNoMap, "");
                }

                // Cache map passed to EcoUtils.getKeyEcoBomEntry.
                Map<Long, Set<Long>> cacheAllRefIdMap = new HashMap<>(16);
                // Key entries are read inside the transaction, so they reflect the test writes.
                keyDyMap = EcoUtils.getKeyEcoBomEntry(ecoBomentryIdSet, cacheAllRefIdMap);
                // Rollback is marked on the success path too, so the database stays unchanged and
                // only the read key data is kept.
                required.markRollback();
            } catch (Exception e) {
                // Failures also roll back and are rethrown.
                required.markRollback();
                throw e;
            } finally {
                required.close();
            }
        }
        // Key-row data keyed by BOM entry id, for saveData to line up times.
        return keyDyMap;
    }


    /**
     * 验证数据是否发生变化.
     */
    private String checkDataChange(int[] selectRows) {
        // Compares the grid with stored data. A missing record or changed status returns its
        // message at once. Otherwise the result lists changed field labels per row plus a closing
        // hint, or an empty string when nothing changed.
        int selectSize = selectRows.length;
        Set<Long> ecoIdSet = new HashSet<>(selectSize);
        Set<Long> ecoBomentryIdSet = new HashSet<>(selectSize);
        Set<Long> ecoRouteEntryIdSet = new HashSet<>(selectSize);
        // The first pass collects ids to load; COP rows are skipped before their after-entries are
        // added.
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            Long ecoId = getLongValue("ecoid", rowIndex);
            ecoIdSet.add(ecoId);
            Long ecoBomEntryId = getLongValue("ecoentryid", rowIndex);
            Long ecoBomEntryAfterId = getLongValue("ecoentryafterid", rowIndex);
            // Route rows use route entries; all other non-COP rows use BOM entries.
            if (isRouteChange(rowIndex)) {
                ecoRouteEntryIdSet.add(ecoBomEntryId);
            } else if (isCopChange(rowIndex)) {
                // COP rows are not compared.
                continue;
            } else {
                ecoBomentryIdSet.add(ecoBomEntryId);
            }
            // An after-entry id of 0 means there is no after-entry.
            if (ecoBomEntryAfterId.equals(0L)) {
                continue;
            }
            // Route after-entries go to the route set, the rest to the BOM set.
            if (isRouteChange(rowIndex)) {
                ecoRouteEntryIdSet.add(ecoBomEntryAfterId);
            } else {
                ecoBomentryIdSet.add(ecoBomEntryAfterId);
            }

        }
        // Bills and entries are loaded in three batch calls.
        Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
        Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
        Map<Long, DynamicObject> ecoRouteEntryDataMap = PlatFormQueryDataHelper.getEcoRouteData(ecoRouteEntryIdSet);
        StringBuilder allString = new StringBuilder();
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            // Second pass: compare field by field and gather labels.
            if (isCopChange(rowIndex)) {
                continue;
            }
            // 变更类单据单据体id
            Long ecoPEntryId = getLongValue("ecopentryid", rowIndex);
            // 变更类单据id
            Long ecoId = getLongValue("ecoid", rowIndex);
            // 变更类BOM单据体主键id
            Long ecoBomEntryId = getLongValue("ecoentryid", rowIndex);
            // 变后单据体主键id
            Long ecoBomEntryAfterId = getLongValue("ecoentryafterid", rowIndex);
            // 变更类型
            DynamicObject ecoType = getDynamicObjectValue("ecotype", rowIndex);
            // 开始过渡时间
            Date transtartdate = getDateValue("transtartdate", rowIndex);
            // 实际时间
            Date acttime = getDateValue("acttime", rowIndex);
            // 待消耗数量
            BigDecimal tranQty = getBigDecimalValue("tranqty", rowIndex);
            // 单据状态
            String billStatus = getStringValue("billstatus", rowIndex);
            // 成组号
            String entryGroupno = getStringValue("entrygroupno", rowIndex);
            // 关联实施号
            String entryRefno = getStringValue("entryrefno", rowIndex);
            // 成组主键
            boolean isRefKey = getBooleanValue("refkey", rowIndex);
            // 关联主键
            boolean isGroupKey = getBooleanValue("groupkey", rowIndex);
            // 评估状态
            String estimateStatus = getStringValue("estimatestatus", rowIndex);
            // The kind of change decides which stored fields are compared.
            boolean isBomChange = isBomChange(rowIndex);
            boolean isRouteChange = isRouteChange(rowIndex);
            DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
            // A missing bill or product entry stops the comparison with its message.
            if (ecoBill == null) {
                return getNoDataMsgA(rowIndex);
            }
            DynamicObject ecoBillEntry = getEcoBillEntryDynamicObject(ecoBill, ecoPEntryId);
            if (ecoBillEntry == null) {
                return getNoDataMsgA(rowIndex);
            }
            // 当前单据状态
            String billStatusOld = ecoBill.getString("billStatus");
            // A changed bill status stops the comparison.
            if (!billStatusOld.equals(billStatus)) {
                return getNoDataMsgD(rowIndex);
            }
            // sb holds the labels for this row only.
            StringBuilder sb = new StringBuilder();

            // 变更类型
            if (PlatformUtils.isDiffDynamicObject(ecoBillEntry.getDynamicObject("ecotype"), ecoType)) {
                // A change type that differs from storage is listed first.
                sb.append(ResManager.loadKDString("变更类型", "EcoBomPlatFormQueryPlugin_63",
                        "mmc-pdm-formplugin")).append(" ");
            }
            // BOM rows compare time, transition start, pending quantity, numbers, key flags and
            // estimate status.
            if (isBomChange) {
                DynamicObject ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);
                if (ecoBomEntry == null) {
                    return getNoDataMsgB(rowIndex);
                }
                DynamicObject ecoBomEntryAfter = null;
                // Mode B entries must still have their after-entry.
                if ("B".equals(ecoBomEntry.getString("entrymode"))) {
                    ecoBomEntryAfter = ecoBomEntryDataMap.get(ecoBomEntryAfterId);
                    if (ecoBomEntryAfter == null) {
                        return getNoDataMsgB(rowIndex);
                    }
                }
                // 开始过渡时间
                Date transtartdateOld = ecoBomEntry.getDate("transtartdate");
                // 实际时间
                Date acttimeOld = ecoBomEntry.getDate("acttime");
                // 待消耗数量
                BigDecimal tranQtyOld = ecoBomEntry.getBigDecimal("tranqty");
                //成组号
                String oldEntryGroupno =
                        ecoBomEntry.get("entrygroupno") == null ? "" : ecoBomEntry.getString("entrygroupno");
                //关联实施号
                String oldEntryRefNo = ecoBomEntry.get("entryrefno") == null ? "" : ecoBomEntry.getString("entryrefno");
                //成组主键
                boolean isRefKeyOld = ecoBomEntry.getBoolean("refkey");
                //关联主键
                boolean isGroupKeyOld = ecoBomEntry.getBoolean("groupkey");
                // The status the change type implies is compared with the grid's estimate status.
                String estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);

                // PlatformUtils.isDiffDate compares the start of the transition period.
                if (PlatformUtils.isDiffDate(transtartdate, transtartdateOld)) {
                    sb.append(ResManager.loadKDString("开始过渡时间", "EcoBomPlatFormQueryPlugin_64",
                            "mmc-pdm-formplugin")).append(" ");
                }
                if (PlatformUtils.isDiffDate(acttime, acttimeOld)) {
                    sb.append(ResManager.loadKDString("实施时间", "EcoBomPlatFormQueryPlugin_65",
                            "mmc-pdm-formplugin")).append(" ");
                }
                // Pending quantities are compared by value with compareTo, so 5 and 5.00 count as
                // equal.
                if (tranQty.compareTo(tranQtyOld) != 0) {
                    sb.append(ResManager.loadKDString("待消耗数量", "EcoBomPlatFormQueryPlugin_66",
                            "mmc-pdm-formplugin")).append(" ");
                }
                // Stored null numbers were turned into empty strings, so null and "" count as
                // equal.
                if (!entryGroupno.equals(oldEntryGroupno)) {
                    sb.append(ResManager.loadKDString("成组号", "EcoBomPlatFormQueryPlugin_67",
                            "mmc-pdm-formplugin")).append(" ");
                }
                if (!entryRefno.equals(oldEntryRefNo)) {
                    sb.append(ResManager.loadKDString("关联实施号", "EcoBomPlatFormQueryPlugin_68",
                            "mmc-pdm-formplugin")).append(" ");
                }
                // Key flags are compared with PlatformUtils.isDiffBoolean.
                if (PlatformUtils.isDiffBoolean(isRefKey, isRefKeyOld)) {
                    sb.append(ResManager.loadKDString("成组主键", "EcoBomPlatFormQueryPlugin_69",
                            "mmc-pdm-formplugin")).append(" ");
                }
                if (PlatformUtils.isDiffBoolean(isGroupKey, isGroupKeyOld)) {
                    sb.append(ResManager.loadKDString("关联主键", "EcoBomPlatFormQueryPlugin_70",
                            "mmc-pdm-formplugin")).append(" ");
                }
                // A status that the change type would change is also listed.
                if (!estimateStatusNew.equals(estimateStatus)) {
                    sb.append(ResManager.loadKDString("评估状态", "EcoBomPlatFormQueryPlugin_71",
                            "mmc-pdm-formplugin")).append(" ");
                }
            } else if (isRouteChange) {
                // Route rows compare only the time and estimate status.
                DynamicObject ecoRouteEntry = ecoRouteEntryDataMap.get(ecoBomEntryId);
                if (ecoRouteEntry == null) {
                    return getNoDataMsgC(rowIndex);
                }
                DynamicObject ecoRouteEntryAfter = null;
                if ("B".equals(ecoRouteEntry.getString("entrymode"))) {
                    ecoRouteEntryAfter = ecoRouteEntryDataMap.get(ecoBomEntryAfterId);
                    if (ecoRouteEntryAfter == null) {
                        return getNoDataMsgC(rowIndex);
                    }
                }
                // 实际时间
                Date acttimeOld = ecoRouteEntry.getDate("acttime");
                // 评估状态
                String estimateStatusNew = EcoUtils.getEstimateStatusByEcoType(ecoType, estimateStatus);
                // Same time compare as for BOM rows.
                if (PlatformUtils.isDiffDate(acttime, acttimeOld)) {
                    sb.append(ResManager.loadKDString("实施时间", "EcoBomPlatFormQueryPlugin_65",
                            "mmc-pdm-formplugin")).append(" ");
                }
                if (!estimateStatusNew.equals(estimateStatus)) {
                    sb.append(ResManager.loadKDString("评估状态", "EcoBomPlatFormQueryPlugin_71",
                            "mmc-pdm-formplugin")).append(" ");
                }
            }
            // Rows with at least one label get a line with their 1-based number.
            if (sb.length() > 1) {
                allString.append(String.format(
                        ResManager.loadKDString("第“%1$s”行字段：%2$s不是有效的。", "EcoBomPlatFormQueryPlugin_72",
                                "mmc-pdm-formplugin"), rowIndex + 1, sb));
            }
        }

        // A closing hint asks to save or refresh, added only when a row changed.
        if (allString.length() > 1) {
            allString.append(ResManager.loadKDString("发生了变化,请先保存BOM或刷新数据后再重试.",
                    "EcoBomPlatFormQueryPlugin_73", "mmc-pdm-formplugin"));
        }

        // An empty string means the grid matches stored data.
        return allString.toString();
    }

    /**
     * 判断是否存在实施时间调整,未进行备注. 参数控制
     */
    private String checkActtimeIsChange(int[] selectRows) {
        // With the parameter "ECN_ActtimeAdjustRemark" off, the rule does not apply and null is
        // returned.
        if (!PdmParamSetHelper.getBooleanParamValue("ECN_ActtimeAdjustRemark")) {
            return null;
        }
        // Only rows without an adjustment remark are loaded and compared.
        int selectSize = selectRows.length;
        Set<Long> ecoBomentryIdSet = new HashSet<>(selectSize);
        Set<Long> ecoRouteEntryIdSet = new HashSet<>(selectSize);
        // 1-based numbers of rows that changed time without a remark.
        Set<Integer> cSet = new HashSet<>(selectSize);
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            Long ecoBomEntryId = getLongValue("ecoentryid", rowIndex);
            String actTimeRemark = getStringValue("acttimeadjustremark", rowIndex);
            boolean isBomChange = isBomChange(rowIndex);
            // Rows with a remark need no check.
            if (StringUtils.isEmpty(actTimeRemark)) {
                Long ecoBomEntryAfterId = getLongValue("ecoentryafterid", rowIndex);
                // Non-BOM rows are looked up as route entries.
                if (isBomChange) {
                    ecoBomentryIdSet.add(ecoBomEntryId);
                    if (!ecoBomEntryAfterId.equals(0L)) {
                        ecoBomentryIdSet.add(ecoBomEntryAfterId);
                    }
                } else {
                    ecoRouteEntryIdSet.add(ecoBomEntryId);
                    if (!ecoBomEntryAfterId.equals(0L)) {
                        ecoRouteEntryIdSet.add(ecoBomEntryAfterId);
                    }
                }
            }
        }
        // No rows to check means the rule passes.
        if (ecoBomentryIdSet.isEmpty() && ecoRouteEntryIdSet.isEmpty()) {
            return null;
        }
        // Stored entries give the old times to compare.
        Map<Long, DynamicObject> ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(ecoBomentryIdSet);
        Map<Long, DynamicObject> ecoRouteEntryDataMap = PlatFormQueryDataHelper.getEcoRouteData(ecoRouteEntryIdSet);
        // Second pass: compare each row's time with its stored entry.
        for (int i = 0; i < selectSize; i++) {
            int rowIndex = selectRows[i];
            Long ecoBomEntryId = getLongValue("ecoentryid", rowIndex);
            // 实际时间
            Date acttime = getDateValue("acttime", rowIndex);
            DynamicObject ecoBomEntry = null;
            // The row kind picks the map to look in.
            if (isBomChange(rowIndex)) {
                ecoBomEntry = ecoBomEntryDataMap.get(ecoBomEntryId);
            } else {
                ecoBomEntry = ecoRouteEntryDataMap.get(ecoBomEntryId);
            }
            // Entries not loaded are skipped.
            if (ecoBomEntry == null) {
                continue;
            }
            String actTimeRemark = getStringValue("acttimeadjustremark", rowIndex);
            // Rows with a remark were not loaded, and this test skips them anyway.
            if (!StringUtils.isEmpty(actTimeRemark)) {
                continue;
            }
            // 实际时间
            Date acttimeOld = ecoBomEntry.getDate("acttime");
            // Time changes are compared at the precision of PlatformUtils.isDiffDate.
            if (PlatformUtils.isDiffDate(acttime, acttimeOld)) {
                cSet.add(rowIndex + 1);
            }

        }
        // Example: rows 2 and 5 changed without a remark; the message names both from the set.
        if (!cSet.isEmpty()) {
            return String.format(
                    ResManager.loadKDString("第%s行数据已调整实施时间，请录入“实施时间调整备注”。", "EcoBomPlatFormQueryPlugin_74",
                            "mmc-pdm-formplugin"), cSet.toString());
        }
        return null;
    }

    /**
     * Applies a new product valid date held in pentryInvalidDate. For bills in add status it is
     * written straight to stored entries and the view reloads; otherwise only the grid changes, to
     * be saved later.
     */
    private void pentryValidDateChangeUpdate(java.util.Date pentryInvalidDate, int rowIndex) {
        // A negative row means there is nothing to update.
        if (rowIndex < 0) {
            return;
        }
        // A null date, for example after a parse failure in confirmCallBack, changes nothing.
        if (pentryInvalidDate == null) {
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("entryentitys");
        Long ecopentryid = this.getLongValue("ecopentryid", rowIndex);
        // The bill status decides between a direct write and a grid update.
        boolean isAddStatus = this.isAddStatus(null, rowIndex);
        // Bills in add status are updated in the database by the base-class helpers, separately
        // for BOM and route changes.
        if (isAddStatus) {
            Long ecoBillId = this.getLongValue("ecoid", rowIndex);
            Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
            DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
            boolean isUpdate = false;
            // BOM changes use updateEcoBomEntryByPvalidDate; all other rows use the route variant.
            if (this.isBomChange(rowIndex)) {
                isUpdate = updateEcoBomEntryByPvalidDate(pentryInvalidDate, ecoBillId, ecopentryid, ecoBomId, ecoType);
            } else {
                isUpdate = updateEcoRouteEntryByPvalidDate(pentryInvalidDate, ecoBillId, ecopentryid, ecoBomId, ecoType);
            }
            // Only a successful write reloads the view and shows a success tip.
            if (isUpdate) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("调整生效时间，保存成功。", "EcoBomPlatFormQueryPlugin_75", "mmc-pdm-formplugin", new Object[0]));
            }
        } else {
            // For other statuses, pentryvaliddate and acttime take the new date on the product's
            // rows and on the other selected rows.
            int[] selectRows = entryGrid.getSelectRows();
            String[] filedArray = new String[] { "pentryvaliddate", "acttime" };
            Object[] valueArray = new Object[] { pentryInvalidDate, pentryInvalidDate };
            // Rows of the same product entry are updated first, then the other selected rows.
            this.updateSameRowDataByPentry(selectRows, ecopentryid, filedArray, valueArray);
            this.updateSameRowDataBySelect(selectRows, filedArray, valueArray, rowIndex);
        }
    }

    /**
     * For a BOM update: the product valid date must be the same on all selected rows of one
     * product entry. When a type with "adjusttype" "B" changes it, every stored entry of that BOM
     * or route must be selected.
     */
    private boolean checkSelectDataPEntryValidDate(int[] selectRows) {
        StringBuilder message = new StringBuilder();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // First date seen per product entry.
        Map<Long, Date> newDataMap = new HashMap<>(16);
        // Selected entry ids, with after-entries, per product entry.
        Map<Long, Set<Long>> selectMap = new HashMap<>(16);
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        Set<Long> ecoRouteIdSet = new HashSet<>(16);
        Set<Long> ecoIdSet = new HashSet<>(16);
        // First pass: date agreement and the selected entries.
        for (int i = 0; i < selectRows.length; ++i) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long pentryId = this.getLongValue("ecopentryid", rowIndex);
            Long ecoEntryId = this.getLongValue("ecoentryid", rowIndex);
            Long ecoEntryAfterId = this.getLongValue("ecoentryafterid", rowIndex);
            Date pentryValidDate = this.getDateValue("pentryvaliddate", rowIndex);
            Long ecoId = this.getLongValue("ecoid", rowIndex);
            Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
            // The first row of a product entry sets its reference date.
            Date oldPentryValidDate = newDataMap.get(pentryId);
            if (oldPentryValidDate == null) {
                newDataMap.put(pentryId, pentryValidDate);
            } else {
                // A later row with another date is reported and skipped.
                if (PlatformUtils.isDiffDate(oldPentryValidDate, pentryValidDate)) {
                    message.append(String.format(ResManager.loadKDString("不允许第“%1$s”行变更单的产品生效时间“%2$s”与其它行不一致“%3$s”。", "EcoBomPlatFormQueryPlugin_76", "mmc-pdm-formplugin", new Object[0]), realSeq, sdf.format(pentryValidDate), sdf.format(oldPentryValidDate)));
                    continue;
                }
            }
            // Selected entry and after-entry ids gather per product entry.
            Set<Long> selectSet = selectMap.get(pentryId);
            if (selectSet == null) {
                selectSet = new HashSet<>(16);
            }
            selectSet.add(ecoEntryId);
            // An after-entry id of 0 is not added.
            if (!ecoEntryAfterId.equals(Long.valueOf(0))) {
                selectSet.add(ecoEntryAfterId);
            }
            selectMap.put(pentryId, selectSet);
            // BOM rows add their BOM id; all other rows are treated as route changes.
            if (this.isBomChange(rowIndex)) {
                ecoBomIdSet.add(ecoBomId);
            } else {
                ecoRouteIdSet.add(ecoBomId);
            }
            ecoIdSet.add(ecoId);
        }
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        // With no BOM or route ids there is nothing to count.
        if (ecoBomIdSet.isEmpty() && ecoRouteIdSet.isEmpty()) {
            return true;
        }
        // All entries of the affected BOMs and routes are loaded by parent id, not only the
        // selected ones.
        Map<Long, DynamicObject> ecoBillDataMap = PlatFormQueryDataHelper.getEcoBillData(ecoIdSet);
        Map<Long, DynamicObject> ecoBomEntryDataMap = new HashMap<>(16);
        Map<Long, DynamicObject> ecoBomCopEntryDataMap = new HashMap<>(16);
        Map<Long, DynamicObject> ecoRouteEntryDataMap = new HashMap<>(16);
        // BOM ids load both plain and COP entries.
        if (!ecoBomIdSet.isEmpty()) {
            QFilter filter = new QFilter("ecobomid", "in", ecoBomIdSet);
            ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(filter);
            ecoBomCopEntryDataMap = PlatFormQueryDataHelper.getEcoBomCopData(filter);
        }
        // Route ids filter by "ecorouteid".
        if (!ecoRouteIdSet.isEmpty()) {
            QFilter filter = new QFilter("ecorouteid", "in", ecoRouteIdSet);
            ecoRouteEntryDataMap = PlatFormQueryDataHelper.getEcoRouteData(filter);
        }
        // Each product entry is checked once, at its first selected row.
        Set<Long> execPEntryIdSet = new HashSet<>(16);
        for (int i = 0; i < selectRows.length; ++i) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            Long pentryId = this.getLongValue("ecopentryid", rowIndex);
            // add returns false for a product entry already checked.
            if (!execPEntryIdSet.add(pentryId)) {
                continue;
            }
            Date pentryValidDate = this.getDateValue("pentryvaliddate", rowIndex);
            Long ecoId = this.getLongValue("ecoid", rowIndex);
            Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
            DynamicObject ecoBill = ecoBillDataMap.get(ecoId);
            DynamicObject ecoPEntry = this.getEcoBillEntryDynamicObject(ecoBill, pentryId);
            Date oldPentryValidDate = null;
            // The stored product valid date; a missing product entry leaves it null.
            if (ecoPEntry != null) {
                oldPentryValidDate = ecoPEntry.getDate("pentryvaliddate");
            }
            DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
            // Only change types with "adjusttype" "B" require the full selection.
            Boolean adjustType = ecoType != null && "B".equals(ecoType.getString("adjusttype"));
            // The rule applies only when the stored and grid dates differ.
            if (adjustType && PlatformUtils.isDiffDate(oldPentryValidDate, pentryValidDate)) {
                // getAllEcoBomEntryIdSet returns every stored entry of this row's BOM or route.
                Set<Long> allEcoBomEntryIdSet = getAllEcoBomEntryIdSet(ecoBomEntryDataMap, ecoBomCopEntryDataMap, ecoRouteEntryDataMap, ecoBomId, rowIndex);
                Set<Long> selectEcoBomEntryIdSet = selectMap.get(pentryId);
                // Example: a BOM with 4 stored entries and 3 selected gives 4 > 3, so the row is
                // reported.
                if (allEcoBomEntryIdSet.size() > selectEcoBomEntryIdSet.size()) {
                    message.append(String.format(ResManager.loadKDString("第“%1$s”行变更单进行了产品生效时间修改，不允许本次更新未选择该产品对应的组件分录。", "EcoBomPlatFormQueryPlugin_77", "mmc-pdm-formplugin", new Object[0]), realSeq));
                }
            }
        }
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Rows that share a product entry and replacement group must have the same time and related
     * number. When the first such row differs from storage, every stored entry of that replacement
     * group must be selected.
     */
    private boolean checkSelectDataReplaceGroupNo(int[] selectRows) {
        StringBuilder message = new StringBuilder();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Reference time, related number and selected entry ids per key "pentryId_replaceGroupNo".
        Map<String, Date> newDataMap = new HashMap<>(16);
        Map<String, String> newRefNoMap = new HashMap<>(16);
        Map<String, Set<Long>> selectMap = new HashMap<>(16);
        Set<Long> ecoBomIdSet = new HashSet<>(16);
        for (int i = 0; i < selectRows.length; ++i) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            String replaceGroupNo = this.getStringValue("entryreplacegroup", rowIndex);
            // Rows without a replacement group are ignored.
            if (StringUtils.isEmpty(replaceGroupNo)) {
                continue;
            }
            String entryMode = this.getStringValue("entrymode", rowIndex);
            // Entry modes B and C are exempt.
            if ("B".equals(entryMode) || "C".equals(entryMode)) {
                continue;
            }
            Long pentryId = this.getLongValue("ecopentryid", rowIndex);
            Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
            Date actTime = this.getDateValue("acttime", rowIndex);
            Long ecoBomId = this.getLongValue("ecobomid", rowIndex);
            // Example key: product entry 7 and group "R1" give "7_R1".
            String reKeys = pentryId + "_" + replaceGroupNo;
            // The first row of a key sets the reference time.
            Date oldActtime = newDataMap.get(reKeys);
            if (oldActtime == null) {
                newDataMap.put(reKeys, actTime);
            } else {
                // A different time is reported and the row skipped.
                if (PlatformUtils.isDiffDate(oldActtime, actTime)) {
                    message.append(String.format(ResManager.loadKDString("第[%1$s]行变更单存在替代组号，但其实施时间[%2$s]与其它相同替代组号的行不一致[%3$s]，不允许。", "EcoBomPlatFormQueryPlugin_85", "mmc-pdm-formplugin", new Object[0]), realSeq, sdf.format(actTime), sdf.format(oldActtime)));
                    continue;
                }
            }
            // A null related number is treated as empty, so null and "" count as equal.
            String entryRefNo = this.getStringValue("entryrefno", rowIndex);
            if (entryRefNo == null) {
                entryRefNo = "";
            }
            // The first row of a key sets the reference related number.
            String oldRefno = newRefNoMap.get(reKeys);
            if (oldRefno == null) {
                newRefNoMap.put(reKeys, entryRefNo);
            } else {
                if (PlatformUtils.isDiffString(oldRefno, entryRefNo)) {
                    message.append(String.format(ResManager.loadKDString("第[%1$s]行变更单存在替代组号，但其关联实施号[%2$s]与其它相同替代组号的行不一致[%3$s]，不允许。", "EcoBomPlatFormQueryPlugin_87", "mmc-pdm-formplugin", new Object[0]), realSeq, entryRefNo, oldRefno));
                    continue;
                }
            }
            // Selected entry ids are gathered per key.
            Set<Long> selectSet = selectMap.get(reKeys);
            if (selectSet == null) {
                selectSet = new HashSet<>(16);
            }
            selectSet.add(ecoBomEntryId);
            selectMap.put(reKeys, selectSet);
            ecoBomIdSet.add(ecoBomId);
        }
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        // No qualifying rows means nothing to load.
        if (ecoBomIdSet.isEmpty()) {
            return true;
        }
        Map<Long, DynamicObject> ecoBomEntryDataMap = new HashMap<>(16);
        if (!ecoBomIdSet.isEmpty()) {
            QFilter filter = new QFilter("ecobomid", "in", ecoBomIdSet);
            ecoBomEntryDataMap = PlatFormQueryDataHelper.getEcoBomData(filter);
        }
        // Each product entry is checked once, at its first qualifying row.
        Set<Long> execPEntryIdSet = new HashSet<>(16);
        for (int i = 0; i < selectRows.length; ++i) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            String replaceGroupNo = this.getStringValue("entryreplacegroup", rowIndex);
            if (StringUtils.isEmpty(replaceGroupNo)) {
                continue;
            }
            String entryMode = this.getStringValue("entrymode", rowIndex);
            if ("B".equals(entryMode) || "C".equals(entryMode)) {
                continue;
            }
            Long pentryId = this.getLongValue("ecopentryid", rowIndex);
            // Later rows of the same product entry are skipped, even with another replacement
            // group.
            if (!execPEntryIdSet.add(pentryId)) {
                continue;
            }
            Date actTime = this.getDateValue("acttime", rowIndex);
            Long ecoBomEntryId = this.getLongValue("ecoentryid", rowIndex);
            String entryRefNo = this.getStringValue("entryrefno", rowIndex);
            // The stored entry gives the old time and related number.
            DynamicObject ecoBomEntry = this.getEcoBomEntryFromMap(ecoBomEntryDataMap, ecoBomEntryId);
            if (ecoBomEntry == null) {
                continue;
            }
            Date oldActtime = ecoBomEntry.getDate("acttime");
            String oldEntryRefNo = ecoBomEntry.getString("entryrefno");
            // Without a change to time or related number the row needs no full selection.
            if (!PlatformUtils.isDiffDate(oldActtime, actTime) && !PlatformUtils.isDiffString(oldEntryRefNo, entryRefNo)) {
                continue;
            }
            // All stored entries of the loaded BOMs in this replacement group, from
            // getSameReplaceGroupIdSet.
            Set<Long> allEcoBomEntryIdSet = getSameReplaceGroupIdSet(ecoBomEntryDataMap, replaceGroupNo);
            String reKeys = pentryId + "_" + replaceGroupNo;
            Set<Long> selectEcoBomEntryIdSet = selectMap.get(reKeys);
            // Fewer selected than stored entries means part of the group would change alone.
            if (allEcoBomEntryIdSet.size() > selectEcoBomEntryIdSet.size()) {
                message.append(String.format(ResManager.loadKDString("第[%1$s]行变更单进行了实施时间或关联实施号字段修改，且本行存在替代组号，但是本次更新未选择该替代组号对应的全部组件分录，不允许。", "EcoBomPlatFormQueryPlugin_86", "mmc-pdm-formplugin", new Object[0]), realSeq));
            }
        }
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }

    /**
     * Shows or hides the BOM and route column groups by the comma-separated change-type filter;
     * empty input leaves visibility unchanged.
     */
    private void changeTypeValueChange(String changeType) {
        // An empty filter keeps the current columns.
        if (StringUtils.isEmpty(changeType)) {
            return;
        }
        // Tokens are split on commas and empty ones dropped, only to test that something was
        // chosen.
        Set<String> types = Arrays.stream(changeType.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        if (!types.isEmpty()) {
            // Visibility is tested with contains on the raw text: "A" shows BOM fields, "B" shows
            // route fields, so "A,B" shows both.
            showFieldVisible(EcoBomPlatformConst.BOMCHANGETYPE_FIELDS, changeType.contains("A"));
            showFieldVisible(EcoBomPlatformConst.ROUTECHANGETYPE_FIELDS, changeType.contains("B"));
        }
    }

    /**
     * Sets visibility of a column group and hides the group-number columns again when group
     * numbers are disabled.
     */
    private void showFieldVisible(final String[] fields, boolean isVisible) {
        this.getView().setVisible(isVisible, fields);
        // Showing a group must not show the disabled group-number columns again.
        if (isVisible && this.isDisableGroupNo()) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "entrygroupno", "groupkey" });
        }
    }

    /**
     * Clears a key flag ("groupkey" or "refkey") on the given entries with a batch SQL update and
     * saves a change log for each. saveData calls it inside its transaction.
     */
    public void saveUnKeyAndAddLogs(List<DynamicObject> updateUnKeyList, String keyField) {
        // An empty list changes nothing.
        if (updateUnKeyList.isEmpty()) {
            return;
        }
        // One parameter array per entry for the batch update.
        List<Object[]> sqlParamList = getEcoBomEntryIdParam(updateUnKeyList);
        // Bills are cached by EcoUtils.getEcoBillDynamicObject, so entries of one bill load it
        // only once.
        Map<Long, DynamicObject> ecoBillMap = new HashMap<>(16);
        List<DynamicObject> ecoRecordLogList = new ArrayList<>(16);
        Map<String, DynamicObject> ecoRecordLogMap = new HashMap<>(16);
        String logremark = ResManager.loadKDString("实施调整主键行后，自动更新其他行为非主键。", "EcoBomPlatFormQueryPlugin_90", "mmc-pdm-formplugin", new Object[0]);
        // Each log records the flag changing from true to false, under the field's display name.
        for (DynamicObject ecoBomEntry : updateUnKeyList) {
            Long ecoBomId = ecoBomEntry.getLong("ecobomid");
            DynamicObject ecoBill = EcoUtils.getEcoBillDynamicObject(ecoBomId, ecoBillMap);
            DynamicObject ecoPEntry = EcoUtils.getEcoPEntry(ecoBill, ecoBomId);
            AddEcoLogUtils.addEcoLogByField(ecoBomEntry, true, false, keyField, getFieldName(keyField), ecoBill, ecoPEntry, ecoRecordLogMap, ecoRecordLogList, logremark);
        }
        // The key field chooses which column is set to '0' on t_fmm_ecobomentry; scmDBRoute names
        // the database route.
        if ("groupkey".equals(keyField)) {
            DB.executeBatch(scmDBRoute, " update t_fmm_ecobomentry set fgroupkey = '0' where fentryid = ?  ", sqlParamList);
        }
        if ("refkey".equals(keyField)) {
            DB.executeBatch(scmDBRoute, " update t_fmm_ecobomentry set frefkey = '0' where fentryid = ? ", sqlParamList);
        }
        // Logs are saved after the flags are updated.
        if (!ecoRecordLogList.isEmpty()) {
            SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]), OperateOption.create());
        }
    }

    /**
     * Display name of a key field for change logs; unknown fields return the key unchanged.
     */
    private String getFieldName(String keyField) {
        if ("groupkey".equals(keyField)) {
            return ResManager.loadKDString("成组主键", "EcoBomPlatFormQueryPlugin_88", "mmc-pdm-formplugin", new Object[0]);
        }
        if ("refkey".equals(keyField)) {
            return ResManager.loadKDString("关联主键", "EcoBomPlatFormQueryPlugin_89", "mmc-pdm-formplugin", new Object[0]);
        }
        return keyField;
    }

    /**
     * Builds one single-element parameter array per entry, holding its "entryid", for the batch
     * statements in saveUnKeyAndAddLogs.
     */
    public List<Object[]> getEcoBomEntryIdParam(List<DynamicObject> updateUnKeyList) {
        List<Object[]> paramList = new ArrayList<Object[]>(updateUnKeyList.size());
        for (DynamicObject entry : updateUnKeyList) {
            paramList.add(new Object[] { entry.getLong("entryid") });
        }
        return paramList;
    }
}
