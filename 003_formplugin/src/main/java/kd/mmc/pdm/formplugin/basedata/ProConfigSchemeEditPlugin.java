/*
 * Drives the edit form of a product configuration scheme. It keeps must-input, enable and
 * visibility states in step with the chosen material (masterid) and configuration type, filters F7
 * lookups, and checks feature values typed into the subentry grid. Field changes arrive through
 * propertyChanged, which passes each ChangeData to a per-field handler. Clicking featurevalue
 * opens the modal selector mpdm_featurevalselector, and closedCallBack writes its result back into
 * subentryentity rows. The page cache is shared state: it holds the last known configtype and,
 * keyed by feature primary key, the JSON of the manual values the selector returned.
 */
package kd.mmc.pdm.formplugin.basedata;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MasterBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Acts as its own BeforeF7SelectListener, so the one beforeF7Select method serves every lookup
 * field registered in registerListener and branches on the property name.
 */
public class ProConfigSchemeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Matches an unsigned number: one or more digits, then an optional dot and optional further
     * digits. So "12", "12." and "12.5" pass, but "-1" and ".5" do not.
     */
    private static final String JUST_DECIMAL_REGEX = "^\\d+\\.?\\d*$";
    /**
     * Same as the unsigned pattern but with an optional leading minus, so "-3.25" also passes.
     */
    private static final String DECIMAL_REGEX = "^(-)?\\d+\\.?\\d*$";

    /**
     * Attaches this plugin to the lookup and click events of header and entry fields. featureid
     * and masterid are cast and used without a null check, so those controls must exist on the
     * form. The other controls are skipped when absent.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit businessTypeNumEdit = (BasedataEdit)this.getView().getControl("featureid");
        businessTypeNumEdit.addBeforeF7SelectListener(this);
        BasedataEdit masteridEdit = (BasedataEdit)this.getView().getControl("masterid");
        masteridEdit.addBeforeF7SelectListener(this);
        TextEdit featurevalue = (TextEdit)this.getView().getControl("featurevalue");
        if (featurevalue != null) {
            // This click is what later opens the value selector through click and setShowAux.
            featurevalue.addClickListener(this);
        }

        BasedataEdit superBomEdit = (BasedataEdit)this.getView().getControl("superbom");
        if (superBomEdit != null) {
            superBomEdit.addBeforeF7SelectListener(this);
        }

        MasterBasedataEdit masterEdit = (MasterBasedataEdit)this.getView().getControl("masterid");
        if (masterEdit != null) {
            masterEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit featureRuleBDE = (BasedataEdit)this.getView().getControl("featurerule");
        if (null != featureRuleBDE) {
            featureRuleBDE.addBeforeF7SelectListener(this);
        }

        BasedataEdit featureTypeBDE = (BasedataEdit)this.getView().getControl("featuretype");
        if (null != featureTypeBDE) {
            featureTypeBDE.addBeforeF7SelectListener(this);
        }

        BasedataEdit bomOpenEdit = (BasedataEdit)this.getView().getControl("bomexpandconfig");
        if (null != bomOpenEdit) {
            bomOpenEdit.addBeforeF7SelectListener(this);
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormOperate opr = (FormOperate)e.getSource();
        String key = opr.getOperateKey();
        EntryGrid entryGrid = (EntryGrid)view.getControl("featureinfo");
        if ("addruleentry".equals(key)) {
        }

    }

    /**
     * Runs after the data is bound, so control states match the stored values. The material rules
     * run first and may hide panels and clear fields. After that, bomopentype is required only
     * when configtype is "1", isdealresult is locked unless configtype is "2", and matcoderule is
     * required only when codetype is "3".
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.configTypeCtrMustInput(this.getView(), this.getModel());
        FieldEdit openTypeEdit = (FieldEdit)this.getView().getControl("bomopentype");
        String configtype = (String)this.getModel().getValue("configtype");
        if ("1".equals(configtype)) {
            openTypeEdit.setMustInput(true);
        } else {
            openTypeEdit.setMustInput(false);
        }

        this.dealResultHandle(this.getView(), configtype);
        FieldEdit codeRuleEdit = (FieldEdit)this.getView().getControl("matcoderule");
        // String.valueOf turns a null codetype into the text "null", which simply fails the "3"
        // test and leaves matcoderule optional.
        String codeType = String.valueOf(this.getModel().getValue("codetype"));
        if ("3".equals(codeType)) {
            codeRuleEdit.setMustInput(true);
        } else {
            codeRuleEdit.setMustInput(false);
        }

    }

    /**
     * Replays the material-change logic against the current masterid, so loading and editing share
     * one set of visibility and must-input rules.
     */
    private void configTypeCtrMustInput(IFormView view, IDataModel model) {
        if (null != view && null != model) {
            Object materialObj = model.getValue("masterid");
            this.propertyChangedMasterID(view, model, materialObj);
        }
    }

    /**
     * Two field-wide reactions run before the per-row dispatch. A new configtype drops the chosen
     * bomexpandconfig, whose lookup filter depends on configtype, and a new masterid redraws
     * entryentity. Every ChangeData in the set is then passed on with the same field key, so a
     * change that touches several rows is handled row by row.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if ("configtype".equals(fieldKey)) {
            this.getModel().setValue("bomexpandconfig", (Object)null);
        }

        if ("masterid".equals(fieldKey)) {
            this.getView().updateView("entryentity");
        }

        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet != null) {
            for(int i = 0; i < changeSet.length; ++i) {
                this.propertyChangedData(changeSet[i], fieldKey);
            }
        }

    }

    /**
     * Dispatches one changed cell by field key. featureid and any unlisted field fall to the
     * default and do nothing. The row index matters only to the entry-level handlers for
     * featuretype and featurevalue.
     */
    private void propertyChangedData(ChangeData changeData, String fieldKey) {
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int rowIndex = changeData.getRowIndex();
        switch(fieldKey) {
            case "configtype":
                this.propertyChangedConfigType(newValue);
                break;
            case "featureid":
            default:
                break;
            case "masterid":
                this.propertyChangedMasterID(view, model, newValue);
                break;
            case "featuretype":
                this.propertyChangedFeatureType(model, view, newValue, oldValue, rowIndex);
                break;
            case "featurevalue":
                this.controlFeatureValueInput(view, model, oldValue, newValue, rowIndex);
        }

    }

    /**
     * Decides from the material's configproperties whether the configuration parts of the form
     * apply. Only "2" and "3" count. Any other value, null included, clears every configuration
     * header field, deletes entryentity and hides panels flexpanelap and tabpageap1. When newValue
     * is not a DynamicObject, for example when the material is cleared, the panels are hidden but
     * no field is cleared. For example, configproperties "1" hides both panels and drops the
     * required mark on bomexpandconfig, configtype and customcoderule.
     */
    private void propertyChangedMasterID(IFormView view, IDataModel model, Object newValue) {
        if (null != view && null != model) {
            ComboEdit configTypeEdit = (ComboEdit)view.getControl("configtype");
            BasedataEdit customCodeRuleEdit = (BasedataEdit)view.getControl("customcoderule");
            BasedataEdit expandBomConfigEdit = (BasedataEdit)view.getControl("bomexpandconfig");
            // A non-empty configtype refreshes the page cache. An empty one is taken back from the
            // cache, so a type known earlier is written back into the model here.
            Object value = model.getValue("configtype");
            String configTypeValue = null;
            if (value != null) {
                view.getPageCache().put("configtype", String.valueOf(value));
                configTypeValue = String.valueOf(value);
            } else {
                configTypeValue = (String)view.getPageCache().get("configtype");
            }

            model.setValue("configtype", configTypeValue);
            boolean isVisible = false;
            if (newValue instanceof DynamicObject) {
                DynamicObject masteridDO = (DynamicObject)newValue;
                String configProperties = masteridDO.getString("configproperties");
                if (!StringUtils.equals("2", configProperties) && !StringUtils.equals("3", configProperties)) {
                    isVisible = false;
                    configTypeValue = "";
                    model.setValue("configtype", (Object)null);
                    model.setValue("bomexpandconfig", (Object)null);
                    model.setValue("customcoderule", (Object)null);
                    model.setValue("orderbom", (Object)null);
                    model.setValue("bomopentype", (Object)null);
                    model.setValue("isrepeatbom", false);
                    model.setValue("bomgroup", (Object)null);
                    model.setValue("isdealresult", false);
                    model.deleteEntryData("entryentity");
                    view.updateView("bomexpandconfig");
                    view.updateView("customcoderule");
                    view.updateView("orderbom");
                    view.updateView("bomopentype");
                    view.updateView("isrepeatbom");
                    view.updateView("bomgroup");
                    view.updateView("isdealresult");
                    view.updateView("entryentity");
                } else {
                    isVisible = true;
                }
            }

            // Both panels and all three must-input marks follow the one flag, so a
            // non-configurable material leaves none of these fields required.
            view.setVisible(isVisible, new String[]{"flexpanelap"});
            view.setVisible(isVisible, new String[]{"tabpageap1"});
            expandBomConfigEdit.setMustInput(isVisible);
            configTypeEdit.setMustInput(isVisible);
            customCodeRuleEdit.setMustInput(isVisible);
            view.updateView("configtype");
        }
    }

    /**
     * Applies the rules for a new configtype. Type "1" makes bomopentype required, forces
     * isdealresult to true and locks it, and deletes all rows of featureinfo, entryentity and
     * subentryentity. Any other type, blank included, makes bomopentype optional and clears it,
     * then sets isdealresult to false and unlocks it. isrepeatbom is reset to false in both
     * branches.
     */
    private void propertyChangedConfigType(Object newValue) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // A blank or null new value becomes "" and so takes the non-"1" branch.
        String configtype = StringUtils.isNotBlank(newValue) ? String.valueOf(newValue) : "";
        FieldEdit bomOpenTypeEdit = (FieldEdit)view.getControl("bomopentype");
        if ("1".equals(configtype)) {
            bomOpenTypeEdit.setMustInput(true);
            view.setEnable(false, new String[]{"isdealresult"});
            model.setValue("isdealresult", true);
            model.setValue("isrepeatbom", false);
            this.clearFeatureData();
        } else {
            bomOpenTypeEdit.setMustInput(false);
            model.setValue("isdealresult", false);
            view.setEnable(true, new String[]{"isdealresult"});
            model.setValue("isrepeatbom", false);
            model.setValue("bomopentype", (Object)null);
            view.updateView("bomopentype");
        }

        // Both calls run after the branch. dealConfigType repeats the bomopentype rule from the
        // stored value. dealResultHandle overrides the else branch for every type other than "2":
        // isdealresult ends true and locked, so only type "2" leaves it false and editable.
        this.dealConfigType();
        this.dealResultHandle(view, configtype);
    }

    /**
     * Empties featureinfo, entryentity and subentryentity together; this runs when the scheme
     * switches to configtype "1".
     */
    private void clearFeatureData() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        model.deleteEntryData("featureinfo");
        model.deleteEntryData("entryentity");
        model.deleteEntryData("subentryentity");
    }

    /**
     * Only configtype "2" lets the user edit isdealresult, and it keeps the field's current value.
     * Every other value, including null or "", forces the field to true and locks it. The final
     * updateView redraws the field in both cases. For example, afterBindData with configtype "1"
     * ends with isdealresult checked and disabled.
     */
    private void dealResultHandle(IFormView view, String configtype) {
        if (StringUtils.equals("2", configtype)) {
            view.setEnable(true, new String[]{"isdealresult"});
        } else {
            this.getModel().setValue("isdealresult", true);
            view.setEnable(false, new String[]{"isdealresult"});
        }

        view.updateView("isdealresult");
    }

    /**
     * Rebuilds the sub-rows of the changed featureinfo row from the feature type's own entry list.
     * The existing sub-rows are cleared first. For a new type, one sub-row is added per entry of
     * its entryentity, carrying featurenum as featureid and that feature's primary key in
     * featurenumberid. Clearing the type leaves the subentry empty.
     */
    private void propertyChangedFeatureType(IDataModel model, IFormView view, Object newValue, Object oldValue, int rowIndex) {
        if (null != model && null != view) {
            DynamicObject featureTypeOldDO = null;
            Long oldPkValue = 0L;
            DynamicObject featureTypeNewDO = null;
            Long newPkValue = 0L;
            if (oldValue instanceof DynamicObject) {
                featureTypeOldDO = (DynamicObject)oldValue;
                oldPkValue = featureTypeOldDO.getLong("id");
            }

            if (newValue instanceof DynamicObject) {
                featureTypeNewDO = (DynamicObject)newValue;
                newPkValue = featureTypeNewDO.getLong("id");
            }

            // Each id defaults to 0 when its side is empty. So picking the same type again, or
            // clearing a type that was already empty, returns here and keeps the values the user
            // entered in the sub-rows.
            if (newPkValue.longValue() == oldPkValue.longValue()) {
                return;
            }

            Object subentryentity = model.getValue("subentryentity", rowIndex);
            DynamicObjectCollection featureTypeSubDOC = null;
            if (subentryentity instanceof DynamicObjectCollection) {
                featureTypeSubDOC = (DynamicObjectCollection)subentryentity;
                featureTypeSubDOC.clear();
            }

            if (null != featureTypeNewDO) {
                DynamicObjectCollection featureTypeEntryDOC = featureTypeNewDO.getDynamicObjectCollection("entryentity");
                if (null == featureTypeSubDOC) {
                    featureTypeSubDOC = new DynamicObjectCollection();
                }

                Iterator featureTypeEntryIterator = featureTypeEntryDOC.iterator();

                while(featureTypeEntryIterator.hasNext()) {
                    DynamicObject featureTypeEntryDO = (DynamicObject)featureTypeEntryIterator.next();
                    DynamicObject featurTypeSubDO = featureTypeSubDOC.addNew();
                    DynamicObject featureNum = featureTypeEntryDO.getDynamicObject("featurenum");
                    featurTypeSubDO.set("featureid", featureNum);
                    if (null != featureNum) {
                        // featurenumberid keeps the feature key as a plain value.
                        // clearSubEntryData, getFeatureDOList and queryFeatureValueCacheManualData
                        // match sub-rows on it, including rows whose featureid is empty.
                        featurTypeSubDO.set("featurenumberid", featureNum.getPkValue());
                    }
                }
            }

            view.updateView("subentryentity");
        }
    }

    /**
     * Checks a value typed into featurevalue against the row's feature. For type "A" the limit is
     * the feature's length, and for type "B" it is its precision; any other type leaves len at 0.
     * If the feature has a value list (treeentryentity), the input must equal one of its entries;
     * otherwise the manual rules for the type apply. A null newValue does nothing. An empty string
     * clears featurevaluename and featurevalueid.
     */
    private void controlFeatureValueInput(IFormView view, IDataModel model, Object oldValue, Object newValue, int rowIndex) {
        if (null != view && null != model && null != newValue && rowIndex >= 0) {
            Object feature = model.getValue("featureid", rowIndex);
            int len = 0;
            boolean isAllowNegative = false;
            String featureType = "";
            DynamicObjectCollection featureValueEntryDOC = null;
            if (feature instanceof DynamicObject) {
                DynamicObject featureDO = (DynamicObject)feature;
                featureType = featureDO.getString("featuretype");
                isAllowNegative = featureDO.getBoolean("isallownegative");
                if (StringUtils.equals(featureType, "A")) {
                    len = featureDO.getInt("length");
                } else if (StringUtils.equals(featureType, "B")) {
                    len = featureDO.getInt("precision");
                }

                featureValueEntryDOC = featureDO.getDynamicObjectCollection("treeentryentity");
            }

            boolean isReset = false;
            if (null != newValue && !StringUtils.isEmpty(String.valueOf(newValue))) {
                if (null != featureValueEntryDOC && featureValueEntryDOC.size() > 0) {
                    // The value list takes precedence: when it has rows, the manual length and
                    // number rules are not applied at all.
                    isReset = this.inputFeatureRightfulVal(model, newValue, featureValueEntryDOC, rowIndex);
                } else {
                    isReset = this.inputManualRightfulValVal(model, newValue, featureType, len, isAllowNegative, rowIndex);
                }

                if (isReset) {
                    // A value that fails the value list or the manual check is reverted, so
                    // featurevalueid and featurevaluename stay in step with featurevalue. The old
                    // value is not checked again: the row's feature may reject it too.
                    model.beginInit();
                    model.setValue("featurevalue", oldValue, rowIndex);
                    model.endInit();
                    // The cell is redrawn explicitly because the restore was made between
                    // beginInit and endInit.
                    view.updateView("featurevalue", rowIndex);
                }
            } else {
                // Clearing the value also clears its id and name, so no list entry stays linked to
                // an empty cell.
                model.setValue("featurevaluename", "", rowIndex);
                model.setValue("featurevalueid", "", rowIndex);
            }
        }
    }

    /**
     * Applies the manual rules and returns true when the caller must restore the old value. Type
     * "A" rejects text longer than len characters; with len 5, "ABCDEF" is rejected with a tip.
     * Type "B" requires a number that matches the signed or unsigned pattern, chosen by
     * isAllowNegative. A matching number is rounded to len decimals and written back. Type "C" and
     * any other type accept any text.
     */
    private boolean inputManualRightfulValVal(IDataModel model, Object newValue, String featureType, int len, boolean isAllowNegative, int rowIndex) {
        if (null != model && null != newValue && rowIndex >= 0) {
            boolean isReset = false;
            String newValueStr = String.valueOf(newValue);
            switch(featureType) {
                case "A":
                    if (newValueStr.length() > len) {
                        // The localized tip is loaded by its resource key, and the limit is filled
                        // in through %1$s.
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("字符长度不能超过设定长度%1$s。", "ProConfigSchemeEditPlugin_0", "mmc-pdm-formplugin", new Object[0]), len));
                        isReset = true;
                    }
                    break;
                case "B":
                    String userRegex;
                    String infoMassage = "";
                    if (isAllowNegative) {
                        userRegex = "^(-)?\\d+\\.?\\d*$";
                        infoMassage = String.format(ResManager.loadKDString("请输入数值，精度为%1$s。", "ProConfigSchemeEditPlugin_1", "mmc-pdm-formplugin", new Object[0]), len);
                    } else {
                        userRegex = "^\\d+\\.?\\d*$";
                        infoMassage = String.format(ResManager.loadKDString("请输入正数值，精度为%1$s。", "ProConfigSchemeEditPlugin_2", "mmc-pdm-formplugin", new Object[0]), len);
                    }

                    if (!Pattern.matches(userRegex, newValueStr)) {
                        this.getView().showTipNotification(infoMassage);
                        isReset = true;
                    } else {
                        if (StringUtils.isNotEmpty(newValueStr)) {
                            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP. With precision 2,
                            // "3.456" becomes 3.46 and "7" becomes 7.00. When isAllowNegative is
                            // off, "-1" fails the unsigned pattern and the old value is restored.
                            BigDecimal newVal = new BigDecimal(newValueStr);
                            newVal = newVal.setScale(len, 4);
                            this.getModel().setValue("featurevalue", newVal, rowIndex);
                        }

                        isReset = false;
                    }
                case "C":
                default:
            }

            return isReset;
        } else {
            return false;
        }
    }

    /**
     * Looks the typed value up in the feature's value list. It returns true (restore the old
     * value) when no non-empty entryvalue equals it. The first match writes its primary key to
     * featurevalueid and its entryvaluename to featurevaluename, then stops. Only String input is
     * compared: any other type is turned into "" and so cannot match a non-empty entry, which
     * means it is rejected.
     */
    private boolean inputFeatureRightfulVal(IDataModel model, Object newValue, DynamicObjectCollection featureValueEntryDOC, int rowIndex) {
        if (null != model && null != newValue && rowIndex >= 0 && null != featureValueEntryDOC && featureValueEntryDOC.size() != 0) {
            String newValueStr = "";
            if (newValue instanceof String) {
                newValueStr = String.valueOf(newValue);
            }

            boolean isReset = true;
            Iterator featureValueIterator = featureValueEntryDOC.iterator();

            while(featureValueIterator.hasNext()) {
                DynamicObject featureValueDO = (DynamicObject)featureValueIterator.next();
                if (null != featureValueDO) {
                    String featureValue = featureValueDO.getString("entryvalue");
                    if (StringUtils.isNotEmpty(featureValue) && StringUtils.equals(featureValue, newValueStr)) {
                        Object pkValue = featureValueDO.getPkValue();
                        String feateName = featureValueDO.getString("entryvaluename");
                        model.setValue("featurevalueid", pkValue, rowIndex);
                        model.setValue("featurevaluename", feateName, rowIndex);
                        isReset = false;
                        break;
                    }
                }
            }

            return isReset;
        } else {
            return false;
        }
    }

    /**
     * Makes bomopentype required exactly when the stored configtype is "1". The cast expects
     * configtype to hold a String or null.
     */
    public void dealConfigType() {
        FieldEdit openTypeEdit = (FieldEdit)this.getView().getControl("bomopentype");
        String configtype = (String)this.getModel().getValue("configtype");
        if ("1".equals(configtype)) {
            openTypeEdit.setMustInput(true);
        } else {
            openTypeEdit.setMustInput(false);
        }

    }

    /**
     * Narrows each lookup list before it opens, according to the field that asked. masterid hides
     * materials whose configproperties is "3". superbom shows only purpose "B" BOMs, further
     * limited to BOM configtype "A" for scheme type "1" or "B" for type "2". featurerule and
     * featuretype exclude ids already used on other rows of their entry, and featuretype is also
     * filtered by the material. bomexpandconfig requires entry purpose "B" and maps scheme type
     * "1" to "A" and any other type to "B".
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataEntityProperty property = event.getProperty();
        String proName = property.getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        // The entry row being edited. It is passed on so that the row's own current choice is not
        // excluded from its lookup.
        int row = event.getRow();
        if ("masterid".equals(proName)) {
            List<QFilter> filters = new ArrayList();
            QFilter qFilter = new QFilter("configproperties", "!=", "3");
            filters.add(qFilter);
            // setQFilters replaces the list's filters for masterid. The branches below append to
            // the existing list through getQFilters().add instead.
            showParameter.getListFilterParameter().setQFilters(filters);
        }

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (StringUtils.equals("superbom", proName)) {
            Object configTypeObj = model.getValue("configtype");
            String configType = "";
            if (configTypeObj instanceof String) {
                configType = String.valueOf(configTypeObj);
            }

            QFilter qFilter = new QFilter("purpose", "=", "B");
            if (StringUtils.equals(configType, "1")) {
                qFilter.and(new QFilter("configtype", "=", "A"));
            } else if (StringUtils.equals(configType, "2")) {
                qFilter.and(new QFilter("configtype", "=", "B"));
            }

            // When configtype is empty or another value, only the purpose filter is added.
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        } else if (StringUtils.equals("featurerule", proName)) {
            QFilter qFilter = this.beforeF7SelectFeatureValue(model, "entryentity", "featurerule", row);
            if (qFilter != null) {
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        } else if (StringUtils.equals("featuretype", proName)) {
            QFilter qFilter = this.beforeF7SelectFeatureValue(model, "featureinfo", "featuretype", row);
            QFilter typeQFilter = this.beforeF7SelectFeatureType(model);
            if (qFilter != null) {
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }

            if (typeQFilter != null) {
                showParameter.getListFilterParameter().getQFilters().add(typeQFilter);
            }
        } else if (StringUtils.equals("bomexpandconfig", proName)) {
            String s = (String)this.getModel().getValue("configtype");
            // With no configtype chosen, the bomexpandconfig lookup opens with no added filter.
            if (null != s) {
                if ("1".equals(s)) {
                    s = "A";
                } else {
                    s = "B";
                }

                QFilter qFilter = new QFilter("entryentity.purpose", "=", "B");
                QFilter qFilter1 = new QFilter("entryentity.bomtype.configtype", "=", s);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                showParameter.getListFilterParameter().getQFilters().add(qFilter1);
            }
        }

    }

    /**
     * Picks the feature type category from the material. configproperties "1" or empty gives "A",
     * and any other value gives "B". With no material selected, the default "B" is used. For
     * example, a material with configproperties "2" yields the filter type = "B".
     */
    private QFilter beforeF7SelectFeatureType(IDataModel model) {
        if (null == model) {
            return null;
        } else {
            Object materialObj = model.getValue("masterid");
            String type = "B";
            if (materialObj instanceof DynamicObject) {
                DynamicObject materialDO = (DynamicObject)materialObj;
                String configProperties = materialDO.getString("configproperties");
                if (StringUtils.equals("1", configProperties) || StringUtils.isEmpty(configProperties)) {
                    type = "A";
                }
            }

            QFilter qFilter = new QFilter("type", "=", type);
            return qFilter;
        }
    }

    /**
     * Collects the primary keys chosen in field on every row of entryFlag except row, and returns
     * an id-not-in filter on them, so one value cannot be picked on two rows. Returns null when
     * there is no model, no entry or nothing to exclude. For example, with rules X and Y on rows 0
     * and 1, the lookup on row 1 excludes only X, so Y stays selectable there.
     */
    private QFilter beforeF7SelectFeatureValue(IDataModel model, String entryFlag, String field, int row) {
        if (null == model) {
            return null;
        } else {
            DynamicObjectCollection configEntityDO = model.getEntryEntity(entryFlag);
            if (null == configEntityDO) {
                return null;
            } else {
                Set<Object> pkValueSet = new HashSet(4);

                for(int i = 0; i < configEntityDO.size(); ++i) {
                    if (i != row) {
                        DynamicObject configDO = (DynamicObject)configEntityDO.get(i);
                        if (null != configDO) {
                            DynamicObject featureRuleDO = configDO.getDynamicObject(field);
                            if (null != featureRuleDO) {
                                pkValueSet.add(featureRuleDO.getPkValue());
                            }
                        }
                    }
                }

                if (pkValueSet != null && !pkValueSet.isEmpty()) {
                    return new QFilter("id", "not in", pkValueSet);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Only a click on the featurevalue control opens the selector; any other click just runs the
     * base handling.
     */
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control)e.getSource();
        String Fieldkey = control.getKey();
        if (StringUtils.equals("featurevalue", Fieldkey)) {
            this.setShowAux();
        }

    }

    /**
     * Gathers what the value selector needs for the first selected subentry row and opens it. The
     * feature's type, limits and flags come from that row's featureid, and len stays -1 unless the
     * type is "A" or "B". selectParamData holds the values already stored on sub-rows of the same
     * feature, so the selector can show them as chosen. With no selected row nothing happens.
     */
    private void setShowAux() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("subentryentity");
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 0) {
            int row = selectRows[0];
            Object featureid = this.getModel().getValue("featureid", row);
            DynamicObject featureDO = null;
            String featureType = "";
            int len = -1;
            long featurePKValue = 0L;
            boolean isAllowMulValue = false;
            boolean isAllowNegative = false;
            if (featureid instanceof DynamicObject) {
                featureDO = (DynamicObject)featureid;
                featureType = featureDO.getString("featuretype");
                featurePKValue = featureDO.getLong("id");
                isAllowMulValue = featureDO.getBoolean("isallowmulvalue");
                isAllowNegative = featureDO.getBoolean("isallownegative");
                if (StringUtils.equals(featureType, "A")) {
                    len = featureDO.getInt("length");
                } else if (StringUtils.equals(featureType, "B")) {
                    len = featureDO.getInt("precision");
                }
            }

            DynamicObjectCollection featureListDOC = model.getEntryEntity("subentryentity");
            List<Map<String, Object>> selectParamData = this.getFeatureDOList(featureListDOC, featurePKValue);
            List<Map<String, Object>> valueData = new ArrayList(4);
            boolean isEdit = false;
            // For types "A", "B" and "C", a feature with a value list offers that list and opens
            // the form with isEdit false. Without a list, the form opens with isEdit true and is
            // preloaded with manual values cached earlier or, failing that, taken from the
            // sub-rows. Any other type opens the selector with an empty list.
            switch(featureType) {
                case "A":
                case "B":
                case "C":
                    DynamicObjectCollection treeEntryEntity = null;
                    if (null != featureDO) {
                        treeEntryEntity = featureDO.getDynamicObjectCollection("treeentryentity");
                    }

                    if (null == treeEntryEntity || treeEntryEntity.isEmpty()) {
                        isEdit = true;
                        List<Map<String, Object>> cacheManualDataList = this.queryFeatureValueCacheManualData(view, model, row);
                        valueData = cacheManualDataList;
                        break;
                    }

                    Iterator entryIterator = treeEntryEntity.iterator();

                    while(entryIterator.hasNext()) {
                        DynamicObject entryDO = (DynamicObject)entryIterator.next();
                        if (null != entryDO) {
                            Map<String, Object> entryMap = new HashMap(4);
                            String entryValue = entryDO.getString("entryvalue");
                            String entryvalueName = entryDO.getString("entryvaluename");
                            long entryPK = entryDO.getLong("id");
                            String featureValueIdStr = entryDO.getString("featurevalueid");
                            // A featurevalueid that is empty or does not match the unsigned-number
                            // pattern becomes 0.
                            long featureValueId = StringUtils.isNotEmpty(featureValueIdStr) && Pattern.matches("^\\d+\\.?\\d*$", featureValueIdStr) ? Long.parseLong(featureValueIdStr) : 0L;
                            entryMap.put("entryvalue", entryValue);
                            entryMap.put("entryvaluename", entryvalueName);
                            entryMap.put("entryid", entryPK);
                            entryMap.put("entryauxvalueid", featureValueId);
                            valueData.add(entryMap);
                        }
                    }
                    break;
                default:
                    break;
            }

            // The feature's flags and limits travel separately and are merged into the selector
            // parameters by showWorkScopeForm.
            Map<String, Object> param = new HashMap(4);
            param.put("isallownegative", isAllowNegative);
            param.put("len", len);
            param.put("featuretype", featureType);
            this.showWorkScopeForm(param, valueData, selectParamData, isAllowMulValue, isEdit);
        }

    }

    /**
     * Returns the manual values to preload into the editable selector. The page cache is keyed by
     * the feature's primary key as a string and filled by recordCacheManualData. If it holds JSON
     * for this feature, that list is used as it is. Otherwise every sub-row whose featurenumberid
     * equals the key contributes its value, name and value id, with entryauxvalueid left null.
     */
    private List<Map<String, Object>> queryFeatureValueCacheManualData(IFormView view, IDataModel model, int row) {
        List<Map<String, Object>> cacheManualDataList = new ArrayList(2);
        if (view != null && model != null) {
            Object featureObj = model.getValue("featureid", row);
            String featurePkStr = "";
            if (featureObj instanceof DynamicObject) {
                DynamicObject featureDO = (DynamicObject)featureObj;
                if (featureDO.getPkValue() != null) {
                    featurePkStr = String.valueOf(featureDO.getPkValue());
                }
            }

            String cacheManualDataJSON = (String)view.getPageCache().get(featurePkStr);
            if (StringUtils.isNotEmpty(cacheManualDataJSON)) {
                // The cached list takes precedence over the sub-rows, so the selector shows what
                // was last returned for this feature.
                cacheManualDataList = (List)JSONObject.parseObject(cacheManualDataJSON, List.class);
            } else {
                DynamicObjectCollection featureVEntrys = model.getEntryEntity("subentryentity");

                for(int i = 0; i < featureVEntrys.size(); ++i) {
                    DynamicObject featureVRow = (DynamicObject)featureVEntrys.get(i);
                    String featureIDStr = featureVRow.getString("featurenumberid");
                    String featureVIDS = featureVRow.getString("featurevalueid");
                    String featureV = featureVRow.getString("featurevalue");
                    String featureVName = featureVRow.getString("featurevaluename");
                    if (featurePkStr.equals(featureIDStr)) {
                        Map<String, Object> featureVMap = new HashMap(4);
                        featureVMap.put("entryvalue", featureV);
                        featureVMap.put("entryvaluename", featureVName);
                        featureVMap.put("entryid", featureVIDS);
                        featureVMap.put("entryauxvalueid", (Object)null);
                        cacheManualDataList.add(featureVMap);
                    }
                }
            }

            return cacheManualDataList;
        } else {
            return cacheManualDataList;
        }
    }

    /**
     * Lists the values already stored on sub-rows whose featurenumberid equals the feature key,
     * compared as text. Rows whose value, name and value id are all empty are skipped. Returns
     * null for a null collection.
     */
    private List<Map<String, Object>> getFeatureDOList(DynamicObjectCollection featureListDOC, long featurePKValue) {
        if (null == featureListDOC) {
            return null;
        } else {
            List<Map<String, Object>> paramList = new ArrayList(4);
            Iterator featureListIterator = featureListDOC.iterator();

            while(featureListIterator.hasNext()) {
                DynamicObject featureListDO = (DynamicObject)featureListIterator.next();
                if (null != featureListDO) {
                    Map<String, Object> param = new HashMap(4);
                    String featurenumberid = featureListDO.getString("featurenumberid");
                    if (StringUtils.equals(featurenumberid, String.valueOf(featurePKValue))) {
                        String featureValueID = featureListDO.getString("featurevalueid");
                        String featureValue = featureListDO.getString("featurevalue");
                        String featureValueName = featureListDO.getString("featurevaluename");
                        if (StringUtils.isNotEmpty(featureValue) || StringUtils.isNotEmpty(featureValueName) || StringUtils.isNotEmpty(featureValueID)) {
                            param.put("entryid", featureValueID);
                            param.put("entryvalue", featureValue);
                            param.put("entryvaluename", featureValueName);
                            paramList.add(param);
                        }
                    }
                }
            }

            return paramList;
        }
    }

    /**
     * Builds the parameters of the modal selector mpdm_featurevalselector: the selectable list,
     * the current selection, the edit and multi-value flags, and whatever paramData adds (negative
     * flag, len, type). putAll runs last, so a paramData key would override a key set here. The
     * callback id "itemselector" routes the result back through closedCallBack.
     */
    private void showWorkScopeForm(Map<String, Object> paramData, List<Map<String, Object>> valueData, List<Map<String, Object>> selectParamData, boolean isAllowMulValue, boolean isEdit) {
        Map<String, Object> params = new HashMap();
        params.put("list", valueData);
        params.put("selectData", selectParamData);
        params.put("isedit", isEdit);
        params.put("isallowmulvalue", isAllowMulValue);
        params.put("formId", "mpdm_featurevalselector");
        if (null != paramData) {
            params.putAll(paramData);
        }

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "itemselector"));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns early when the form closes without a returned map; only the itemselector action is
     * handled.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Map<String, Object> callBackDataMap = (Map)evt.getReturnData();
        if (null == callBackDataMap) {
            return;
        }

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (StringUtils.equals(actionId, "itemselector")) {
            this.callBackItemSelector(view, model, callBackDataMap);
        }

    }

    /**
     * Writes the selector's result for the first selected subentry row. The manual list is cached
     * first. Then, inside one beginInit/endInit pair, the feature's existing rows are cleared and
     * the chosen values are written from that row onward, and the grid is redrawn once at the end.
     * If datas is not a List, the rows are still cleared and left empty. With no selected row
     * nothing changes, not even the cache.
     */
    private void callBackItemSelector(IFormView view, IDataModel model, Map<String, Object> callBackDataMap) {
        if (null != view && null != model && null != callBackDataMap) {
            Object datas = callBackDataMap.get("datas");
            List<Map<String, Object>> dataList = new ArrayList(8);
            EntryGrid subentryGrid = (EntryGrid)this.getControl("subentryentity");
            int[] subEntrySelects = subentryGrid.getSelectRows();
            if (subEntrySelects != null && subEntrySelects.length != 0) {
                int row = subEntrySelects[0];
                Object cacheManualData = callBackDataMap.get("cachemanualdata");
                this.recordCacheManualData(view, model, cacheManualData, row);
                if (datas instanceof List) {
                    dataList = (List)datas;
                }

                Object featureIDObj = model.getValue("featureid", row);
                Long featureID = 0L;
                if (featureIDObj instanceof DynamicObject) {
                    DynamicObject featureIDDO = (DynamicObject)featureIDObj;
                    featureID = featureIDDO.getLong("id");
                }

                model.beginInit();
                this.clearSubEntryData(featureID, model);
                if (null != dataList && !dataList.isEmpty()) {
                    this.callBackWriteFeatureValue(view, model, dataList, featureID, row);
                }

                model.endInit();
                view.updateView("subentryentity");
            }
        }
    }

    /**
     * Stores the selector's manual list as JSON in the page cache under the feature's primary key,
     * replacing any earlier entry for it. queryFeatureValueCacheManualData reads it back on the
     * next open. A null value or non-List data leaves the cache untouched.
     */
    private void recordCacheManualData(IFormView view, IDataModel model, Object cacheManualData, int row) {
        if (view != null && model != null && cacheManualData != null) {
            List<Map<String, Object>> cacheManualDataList = new ArrayList(8);
            Object featureObj = model.getValue("featureid", row);
            String featurePkStr = "";
            if (featureObj instanceof DynamicObject) {
                DynamicObject featureDO = (DynamicObject)featureObj;
                if (featureDO.getPkValue() != null) {
                    featurePkStr = String.valueOf(featureDO.getPkValue());
                }
            }

            if (cacheManualData instanceof List) {
                cacheManualDataList = (List)cacheManualData;
                String cacheManualDataJson = JSONObject.toJSONString(cacheManualDataList);
                view.getPageCache().put(featurePkStr, cacheManualDataJson);
            }
        }
    }

    /**
     * The first returned value overwrites the clicked row. Each further value gets a new row
     * inserted right after it, so with row 2 and three values the rows written are 2, 3 and 4, and
     * older rows below shift down. Each written row gets the feature key in featurenumberid when
     * the id is positive. Inserted rows have featurevalue disabled; the clicked row stays
     * editable.
     */
    private void callBackWriteFeatureValue(IFormView view, IDataModel model, List<Map<String, Object>> dataList, Long featureID, int row) {
        if (null != view && null != model && null != dataList) {
            for(int i = 0; i < dataList.size(); ++i) {
                Map<String, Object> dataMap = (Map)dataList.get(i);
                Object entryValue = dataMap.get("entryvalue");
                Object entryValueName = dataMap.get("entryvaluename");
                Object entryid = dataMap.get("entryid");
                if (i == 0) {
                    model.setValue("featurevalue", entryValue, row);
                    model.setValue("featurevaluename", entryValueName, row);
                    model.setValue("featurevalueid", entryid, row);
                    if (featureID > 0L) {
                        model.setValue("featurenumberid", featureID, row);
                    }
                } else {
                    model.insertEntryRow("subentryentity", row + i);
                    model.setValue("featurevalue", entryValue, row + i);
                    model.setValue("featurevaluename", entryValueName, row + i);
                    model.setValue("featurevalueid", entryid, row + i);
                    if (featureID > 0L) {
                        model.setValue("featurenumberid", featureID, row + i);
                    }

                    view.setEnable(false, row + i, new String[]{"featurevalue"});
                }
            }

        }
    }

    /**
     * Prepares the subentry for a new selection of one feature. Rows whose featurenumberid equals
     * the feature id are of two kinds. Rows with featureid set, as created from the feature type,
     * are kept, but their value, name and value id are blanked. Rows without featureid, as added
     * by an earlier selection, are deleted. Row positions come from seq minus 1, so seq is taken
     * as 1-based and in row order. If several rows carry featureid, only the last one is blanked.
     */
    private void clearSubEntryData(Long featureID, IDataModel model) {
        if (null == model) {
            return;
        } else {
            DynamicObjectCollection entryEntity = model.getEntryEntity("subentryentity");
            if (null == entryEntity) {
                return;
            } else {
                Set<Integer> rowSet = new HashSet(4);
                int index = -1;

                for(int i = 0; i < entryEntity.size(); ++i) {
                    DynamicObject entryDO = (DynamicObject)entryEntity.get(i);
                    if (null != entryDO) {
                        String featureNumberID = entryDO.getString("featurenumberid");
                        DynamicObject featureDO = entryDO.getDynamicObject("featureid");
                        int seq = entryDO.getInt("seq");
                        if (StringUtils.equals(String.valueOf(featureID), featureNumberID) && null == featureDO) {
                            rowSet.add(seq - 1);
                        } else if (StringUtils.equals(String.valueOf(featureID), featureNumberID) && null != featureDO) {
                            index = seq - 1;
                        }
                    }
                }

                // The set of indexes becomes an int array for deleteEntryRows. The blanking runs
                // before the delete, so index still points at the same row when it is written.
                Integer[] rowInts = (Integer[])rowSet.toArray(new Integer[rowSet.size()]);
                int[] rows = Arrays.stream(rowInts).mapToInt(Integer::intValue).toArray();
                if (index > -1) {
                    model.setValue("featurevalue", "", index);
                    model.setValue("featurevaluename", "", index);
                    model.setValue("featurevalueid", "", index);
                }

                if (null != rows && rows.length > 0) {
                    model.deleteEntryRows("subentryentity", rows);
                }

            }
        }
    }
}
