/*
 * Builds the change log for a batch BOM edit and sets which fields can be edited on the batch edit
 * form. writeModifyContent walks the changed entry rows and builds two lists. The display list
 * holds type headers, each followed by label-to-text maps. The save list holds field keys mapped
 * to primary keys or raw values. It can append replacement-plan rows from bomEcoEntryRepalceMap,
 * then stores both lists as JSON in the log object, and resolveModifyContent turns the display
 * JSON back into readable text. transformType, writeQtyOrSetup and getAuxPropStr convert entity
 * values into display text and saved values for those paths. The static form methods lock a
 * panel's controls and then reopen only the chosen fields and buttons, so the order of their calls
 * decides each control's final state.
 */
package kd.mmc.pdm.formplugin.batchmftbom;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.FormMetaDataUtil;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 明细真实数据修改类
 *
 */
public class BatchBomPageOPUtils
{
    // 新增
    private static final String NEW_ENTRYMATERIAL = "new_entrymaterial";

    /**
     * Key of the new material reference on a row; it is read only when CheckBOMUtils reports the
     * row uses the new fields, and transformType shows it by material number.
     */
    private static final String NEW_ENTRYMATERIAL_ID = "new_entrymaterialid";

    /**
     * Key of the new version field; it is listed in fieldStrs, so panel locking skips it and
     * setNewControlStatus alone toggles it per row.
     */
    private static final String NEW_ENTRYVERSION = "new_entryversion";

    /**
     * Key of the new auxiliary property; it is rendered through getAuxPropStr like the old one and
     * toggled per row by setNewControlStatus.
     */
    private static final String NEW_ENTRYAUXPROPERTY = "new_entryauxproperty";

    /**
     * Config-code field key; setGeneralControl never reopens it, so only setConfigCodeEnable and
     * setConfigCodeVisible change its state.
     */
    private static final String CONFIG_CODE = "entryconfiguredcode";

    /**
     * New config-code key; the log shows its number only when entryconfiguredcode is among the
     * changed fields and the number is not empty.
     */
    private static final String NEW_CONFIG_CODE = "new_entryconfiguredcode";

    /**
     * Material-attribute codes from MaterialAttrEnum; transformType compares the text of
     * entrymaterialattr with these four values to pick the enum's display name.
     */
    private static String PHANTOMPART = MaterialAttrEnum.PHANTOMPART.getValue();

    // 自制件
    private static String FABRICATEDPART = MaterialAttrEnum.FABRICATEDPART.getValue();

    // 外购件
    private static String PURCHASEDPART = MaterialAttrEnum.PURCHASEDPART.getValue();

    // 委外件
    private static String EXTERNALPROCESSINPART = MaterialAttrEnum.EXTERNALPROCESSINPART.getValue();

    /**
     * Replacement-plan entries keyed by BOM number, appended by contantAndReplacePlanInfo; it
     * starts as an empty map, so an instance made with the no-argument constructor never appends
     * that section.
     */
    private Map<String, List<DynamicObject>> bomEcoEntryRepalceMap = new HashMap<>(32);

    /**
     * Formats the invalid time of replacement rows; it is an instance field, so all calls on the
     * same object share it.
     */
    SimpleDateFormat formatData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Old and new material, version and auxiliary-property keys; setControlNoEdit skips these six,
     * so locking a panel leaves them to setNewControlStatus and the init methods.
     */
    private static String[] fieldStrs =
            new String[] {"entrymaterial", "entryversion", "entryauxproperty", NEW_ENTRYMATERIAL, NEW_ENTRYVERSION,
                    NEW_ENTRYAUXPROPERTY};
    /**
     * Of the two arguments only bomEcoEntryRepalceMap is kept; it must be non-null because
     * writeModifyContent calls isEmpty on it.
     */
    public BatchBomPageOPUtils(Map<Long, List<DynamicObject>> replacePlanBomEntryMap,
            Map<String, List<DynamicObject>> bomEcoEntryRepalceMap)
    {
        this.bomEcoEntryRepalceMap = bomEcoEntryRepalceMap;
    }

    /**
     * Leaves the replacement map empty, so writeModifyContent skips the replacement-plan step.
     */
    public BatchBomPageOPUtils()
    {
    }

    /**
     * 根据json数据转换成可展示给用户界面的数据（修改专用）
     *
     * @param contentStr json字符
     * @return String 返回可展示的json字符串
     */
    public static String resolveModifyContent(String contentStr)
    {
        // Null or empty input returns an empty string without parsing.
        if (StringUtils.isEmpty(contentStr))
        {
            return "";
        }

        StringBuilder resultBuilder = new StringBuilder();

        // OrderedField keeps object keys in JSON order, so labels print in the order
        // writeModifyContent inserted them into its LinkedHashMaps.
        Object parse = JSONArray.parse(contentStr, Feature.OrderedField);

        // A top-level JSON object parses to a Map, not a List, so only an array produces output;
        // anything else returns an empty string.
        if (parse instanceof List)
        {

            List<Object> contentList = (List<Object>)parse;

            for (int i = 0; i < contentList.size(); i++)
            {

                Object entryObj = contentList.get(i);

                // Plain strings are the type headers and BOM-number lines; each is followed by a
                // blank line to separate groups.
                if (entryObj instanceof String)
                {

                    resultBuilder.append(entryObj.toString()).append("\n\n");
                    continue;
                }

                if (entryObj instanceof Map)
                {
                    Map<String, Object> entryMap = (Map<String, Object>)entryObj;

                    // Each map becomes one tab-indented line; for example
                    // {"组件":"M1（Bolt）","版本号":"V1"} becomes a tab, then 组件：M1（Bolt）；版本号：V1；, then a
                    // newline.
                    resultBuilder.append("\t");

                    for (Iterator<Entry<String, Object>> iterator = entryMap.entrySet().iterator(); iterator.hasNext();)
                    {
                        Entry<String, Object> entry = iterator.next();

                        String entryMapKey = entry.getKey();

                        // Entries with an empty label are skipped, so a map with only such keys
                        // prints as a lone tab and newline.
                        if (StringUtils.isEmpty(entryMapKey))
                        {
                            continue;
                        }

                        Object obj = entryMap.get(entryMapKey);

                        // writeModifyContent stores these four sub-table labels with empty values,
                        // so only the label is printed, marking that the table changed.
                        if (StringUtils.equals(ResManager.loadKDString("阶梯用量", "BatchBomPageOPUtils_0",
                                "mmc-pdm-formplugin", new Object[0]), entryMapKey)
                                || StringUtils.equals(ResManager.loadKDString("安装位置", "BatchBomPageOPUtils_1",
                                        "mmc-pdm-formplugin", new Object[0]), entryMapKey)
                                || StringUtils.equals(ResManager.loadKDString("配置规则", "BatchBomPageOPUtils_2",
                                        "mmc-pdm-formplugin", new Object[0]), entryMapKey)
                                || StringUtils.equals(ResManager.loadKDString("工位清单", "BatchBomPageOPUtils_3",
                                        "mmc-pdm-formplugin", new Object[0]), entryMapKey))
                        {

                            // The label is followed by the full-width separator with no value,
                            // unlike the label：value； form used for ordinary fields.
                            resultBuilder.append(entryMapKey).append("；");

                        }
                        else
                        {

                            resultBuilder.append(entryMapKey).append("：").append(obj).append("；");
                        }
                    }

                    resultBuilder.append("\n");

                }

            }

        }

        return resultBuilder.toString();
    }

    /**
     * 修改的内容写入到数据实体中（修改专用）
     *
     * @param changeFieldList 修改的字段集合
     * @param changeEntryDOC 修改过得明细
     * @param batchMFTBomLogDO
     * @param showField 展示的字段
     * @param saveField 保存的字段
     */
    public void writeModifyContent(List<String> changeFieldList, DynamicObjectCollection changeEntryDOC,
            DynamicObject batchMFTBomLogDO, String showField, String saveField)
    {

        // 基础校验
        if (changeEntryDOC == null || batchMFTBomLogDO == null)
        {

            // Nothing is written to the log object when either argument is null; changeFieldList
            // is not checked and must be non-null because contains is called on it for every row.
            return;
        }

        // 显示内容集合
        List<Object> contantList = new ArrayList<>(4);

        // 保存内容集合
        List<Map<String, Object>> saveContantList = new ArrayList<>(4);

        // 实体属性集合
        DataEntityPropertyCollection properties = changeEntryDOC.getDynamicObjectType().getProperties();

        // 操作类型集合
        Set<String> changeTypes = new HashSet<>(4);
        // 最后一条分录的操作类型
        String changeType = "";

        // 遍历修改的分录
        for (int i = 0; i < changeEntryDOC.size(); i++)
        {

            // Each row yields one display map and one save map; the save map goes into
            // saveContantList for every row, while the display map joins contantList inside the
            // type branches below.
            DynamicObject entry = (DynamicObject)changeEntryDOC.get(i);

            // 操作类型（A-新增 B-修改 C-替换 D-失效 E-删除）
            String type = MMCUtils.getDynamicObjectStringData(entry, "changetype");

            // After the loop this holds the last row's type, and only that type decides how
            // contantAndReplacePlanInfo renders replacement rows.
            changeType = type;

            // The set of all types seen decides whether any replacement-plan information is
            // appended after the loop.
            changeTypes.add(type);

            // 展示用的分录map
            Map<String, Object> showEntryTabMap = new LinkedHashMap<>(8);
            // 保存的分录map
            Map<String, Object> saveEntryMap = new LinkedHashMap<>(32);

            // 分录类型为B时取选项类，否则取物料
            String entryType = MMCUtils.getDynamicObjectStringData(entry, "entrytype");

            DynamicObject featureOrMaterial = null;

            // Rows whose entrytype is B describe an option class, so number and name come from
            // featuretype; all other rows read the material reference, and missing references give
            // empty strings.
            if (StringUtils.equals("B", entryType))
            {
                featureOrMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "featuretype");

            }
            else
            {
                featureOrMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");

            }

            String materialNumber = MMCUtils.getDynamicObjectStringData(featureOrMaterial, "number", "");

            String materialName = MMCUtils.getDynamicObjectStringData(featureOrMaterial, "name", "");

            DynamicObject versionDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
            String versionName = MMCUtils.getDynamicObjectStringData(versionDO, "name", "");

            DynamicObject auxpropDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
            String auxpropNameStr = "";

            if (auxpropDO != null)
            {

                // Rendering the auxiliary property runs database lookups per key and per numeric
                // value inside getAuxPropStr.
                auxpropNameStr = getAuxPropStr(auxpropDO);
            }

            DynamicObject confCodeDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, CONFIG_CODE);
            String confCodeStr = MMCUtils.getDynamicObjectStringData(confCodeDO, "number", "");

            // Rows that use the new fields are logged as an old-to-new pair; other rows show a
            // single component.
            boolean useNewField = CheckBOMUtils.checkUseNewField(entry);
            if (useNewField)
            {

                DynamicObject newMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, NEW_ENTRYMATERIAL_ID);

                String newMaterialNumber = MMCUtils.getDynamicObjectStringData(newMaterialDO, "number", "");
                String newMaterialName = MMCUtils.getDynamicObjectStringData(newMaterialDO, "name", "");

                DynamicObject newVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, NEW_ENTRYVERSION);
                String newVersionName = MMCUtils.getDynamicObjectStringData(newVersionDO, "name", "");

                DynamicObject newAuxpropDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, NEW_ENTRYAUXPROPERTY);
                String newAuxpropNameStr = "";
                if (newAuxpropDO != null)
                {
                    newAuxpropNameStr = getAuxPropStr(newAuxpropDO);
                }

                // The old component comes first, then its version, auxiliary property and config
                // code, followed by the new counterparts; empty versions and auxiliary texts are
                // left out, and config codes appear only when entryconfiguredcode is a changed
                // field.
                showEntryTabMap.put(ResManager.loadKDString("旧组件", "BatchBomPageOPUtils_4", "mmc-pdm-formplugin",
                        new Object[0]), materialNumber + "（" + materialName + "）");

                if (!StringUtils.isEmpty(versionName))
                {
                    showEntryTabMap.put(
                            ResManager.loadKDString("版本号", "BatchBomPageOPUtils_5", "mmc-pdm-formplugin", new Object[0]),
                            versionName);
                }
                if (!StringUtils.isEmpty(auxpropNameStr))
                {
                    showEntryTabMap.put(
                            ResManager.loadKDString("辅助属性", "BatchBomPageOPUtils_6", "mmc-pdm-formplugin", new Object[0]),
                            auxpropNameStr);
                }

                if (changeFieldList.contains("entryconfiguredcode"))
                {
                    if (!StringUtils.isEmpty(confCodeStr))
                    {

                        showEntryTabMap.put(
                                ResManager.loadKDString("配置号", "BatchBomPageOPUtils_7", "mmc-pdm-formplugin", new Object[0]),
                                confCodeStr);
                    }
                }

                showEntryTabMap.put(
                        ResManager.loadKDString("新组件", "BatchBomPageOPUtils_8", "mmc-pdm-formplugin", new Object[0]),
                        newMaterialNumber + "（" + newMaterialName + "）");

                if (!StringUtils.isEmpty(newVersionName))
                {
                    showEntryTabMap.put(ResManager.loadKDString("新版本号", "BatchBomPageOPUtils_9", "mmc-pdm-formplugin",
                            new Object[0]), newVersionName);
                }
                if (!StringUtils.isEmpty(newAuxpropNameStr))
                {
                    showEntryTabMap.put(ResManager.loadKDString("新辅助属性", "BatchBomPageOPUtils_10", "mmc-pdm-formplugin",
                            new Object[0]), newAuxpropNameStr);

                }
                DynamicObject newConfCodeDO = MMCUtils.getDynamicObjectDynamicObjectData(entry, NEW_CONFIG_CODE);

                String newConfCodeNumber = MMCUtils.getDynamicObjectStringData(newConfCodeDO, "number", "");
                if (changeFieldList.contains("entryconfiguredcode"))
                {
                    if (!StringUtils.isEmpty(newConfCodeNumber))
                    {

                        showEntryTabMap.put(ResManager.loadKDString("新配置号", "BatchBomPageOPUtils_11", "mmc-pdm-formplugin",
                                new Object[0]), newConfCodeNumber);
                    }
                }

            }
            else
            {

                // 组件 选项类 （F-新增选项类 G-删除选项类 H-修改选项类）
                if ("F".equals(type) || "G".equals(type) || "H".equals(type))
                {

                    // Option-class change types F, G and H are labelled as option classes; all
                    // other types are labelled as components.
                    showEntryTabMap.put(ResManager.loadKDString("选项类", "BatchBomPageOPUtils_12", "mmc-pdm-formplugin",
                            new Object[0]), materialNumber + "（" + materialName + "）");

                }
                else
                {

                    showEntryTabMap.put(
                            ResManager.loadKDString("组件", "BatchBomPageOPUtils_13", "mmc-pdm-formplugin", new Object[0]),
                            materialNumber + "（" + materialName + "）");

                }

                if (!StringUtils.isEmpty(versionName))
                {
                    showEntryTabMap.put(
                            ResManager.loadKDString("版本号", "BatchBomPageOPUtils_5", "mmc-pdm-formplugin", new Object[0]),
                            versionName);
                }

                if (!StringUtils.isEmpty(auxpropNameStr))
                {
                    showEntryTabMap.put(
                            ResManager.loadKDString("辅助属性", "BatchBomPageOPUtils_6", "mmc-pdm-formplugin", new Object[0]),
                            auxpropNameStr);
                }

                // In this branch only type B adds the config code, and only when it changed; types
                // A and D add it later whenever it is non-empty, whatever changeFieldList holds.
                if ("B".equals(type) && changeFieldList.contains("entryconfiguredcode") && !StringUtils.isEmpty(confCodeStr))
                {

                    showEntryTabMap.put(
                            ResManager.loadKDString("配置号", "BatchBomPageOPUtils_7", "mmc-pdm-formplugin", new Object[0]),
                            confCodeStr);

                }

            }

            // 写入map
            int seq = 1;

            // An unknown type gives an empty label, which is still added as a header string.
            String typeName = getChineseType(type);

            if ("A".equals(type))
            {

                // A header is added only if it is not already in the list, so each type's header
                // appears at most once, placed where that type first occurs.
                if (!contantList.contains(typeName))
                {
                    contantList.add(typeName);
                }

                if (!StringUtils.isEmpty(confCodeStr))
                {

                    showEntryTabMap.put(
                            ResManager.loadKDString("配置号", "BatchBomPageOPUtils_7", "mmc-pdm-formplugin", new Object[0]),
                            confCodeStr);
                }

                contantList.add(showEntryTabMap);

                // New rows are saved with every field that has a display name, and none of those
                // fields is added to the display map.
                recordAddSaveLogInfo(properties, saveEntryMap, entry);
            }
            else if (StringUtils.equals(type, "D"))
            {

                if (!contantList.contains(typeName))
                {
                    contantList.add(typeName);
                }

                if (!StringUtils.isEmpty(confCodeStr))
                {

                    showEntryTabMap.put(
                            ResManager.loadKDString("配置号", "BatchBomPageOPUtils_7", "mmc-pdm-formplugin", new Object[0]),
                            confCodeStr);
                }

                contantList.add(showEntryTabMap);

                // For a row of type D the invalid time is one second before the valid date; for
                // example a valid time of 08:00:00 gives 07:59:59, and a null valid date gives
                // null, so transformType writes nothing.
                Date modifVaildDate = MMCUtils.getDynamicObjectDateData(entry, "entryvaliddate");

                Date invalidDate = getDateLastSecond(modifVaildDate);

                // If the row type has no entryinvaliddate property, the display name stays null
                // and transformType writes nothing to either map.
                IDataEntityProperty invalidDateProp = properties.get("entryinvaliddate");

                LocaleString invalidDatePropName = null;

                String invalidDatePropNameStr = null;

                if (invalidDateProp != null)
                {
                    invalidDatePropName = invalidDateProp.getDisplayName();

                    invalidDatePropNameStr = invalidDateProp.getName();
                }

                // The computed time goes to the display map under the property's Chinese display
                // name and to the save map under entryinvaliddate as a Date.
                transformType(invalidDatePropNameStr, invalidDatePropName, showEntryTabMap, saveEntryMap, invalidDate);

            }
            else
            {

                if (!contantList.contains(typeName))
                {
                    contantList.add(typeName);
                }

                // For types other than A and D, changed fields are written to both maps and
                // unchanged fields only to the save map.
                recordOthorSaveLogInfo(properties, saveEntryMap, showEntryTabMap, entry, changeFieldList);

                // Changed sub-tables are listed by label with empty values; resolveModifyContent
                // later prints just the label.
                if (changeFieldList.contains("qtyentry"))
                {

                    showEntryTabMap.put(
                            ResManager.loadKDString("阶梯用量", "BatchBomPageOPUtils_0", "mmc-pdm-formplugin", new Object[0]),
                            "");
                }
                if (changeFieldList.contains("setupentry"))
                {

                    showEntryTabMap.put(
                            ResManager.loadKDString("安装位置", "BatchBomPageOPUtils_1", "mmc-pdm-formplugin", new Object[0]),
                            "");
                }
                if (changeFieldList.contains("subentryentity"))
                {

                    showEntryTabMap.put(
                            ResManager.loadKDString("配置规则", "BatchBomPageOPUtils_2", "mmc-pdm-formplugin", new Object[0]),
                            "");
                }
                if (changeFieldList.contains("workstationentry"))
                {

                    // 工位清单不展示

                }
                contantList.add(showEntryTabMap);
            }

            // These two sub-tables are removed from every saved row before it is stored, so they
            // never reach the saved JSON.
            saveEntryMap.remove("featurematentry");
            saveEntryMap.remove("saleorderentity");

            saveContantList.add(saveEntryMap);
        }

        // 处理替代计划信息 单据若有变更类型 C | D | E
        if (!bomEcoEntryRepalceMap.isEmpty() && (changeTypes.contains("C") || changeTypes.contains("D")
                || changeTypes.contains("E")))
        {

            // Replacement information is added only when the map has entries and at least one row
            // is of type C, D or E.
            contantAndReplacePlanInfo(contantList, saveContantList, changeFieldList, changeType);

        }

        // 转换
        String showJsonStr = JSONArray.toJSONString(contantList);
        // Both lists are serialised with fastjson; the display maps keep insertion order because
        // they are LinkedHashMaps.
        String saveJsonStr = JSONArray.toJSONString(saveContantList);

        // 写入到实体中
        batchMFTBomLogDO.set(showField + "_tag", showJsonStr);
        // The visible field and its "show"-prefixed twin both receive the fixed localized details
        // label, while the JSON itself goes into the "_tag" field.
        batchMFTBomLogDO.set(showField, ResManager.loadKDString("详情", "BatchBomPageOPUtils_14", "mmc-pdm-formplugin",
                new Object[0]));
        batchMFTBomLogDO.set("show" + showField,
                ResManager.loadKDString("详情", "BatchBomPageOPUtils_14", "mmc-pdm-formplugin", new Object[0]));

        // The saved row data is kept only in the saveField "_tag" field.
        batchMFTBomLogDO.set(saveField + "_tag", saveJsonStr);
    }

    /**
     * 写入非新增时保存字符
     *
     * @param saveEntryMap 保存的分录集合
     * @param entry 实体
     */
    private void recordOthorSaveLogInfo(DataEntityPropertyCollection properties, Map<String, Object> saveEntryMap,
            Map<String, Object> showEntryTabMap, DynamicObject entry, List<String> changeFieldList)
    {

        // Properties without a display name are skipped entirely and appear in neither map.
        for (IDataEntityProperty property : properties)
        {

            LocaleString displayName = property.getDisplayName();
            // 是否有本地化属性给注释
            if (displayName == null)
            {
                continue;
            }

            String name = property.getName();

            Object valueObj = entry.get(name);

            if ("qtyentry".equals(name))
            {
                // Sub-table values go to the save map under their collection type name; the
                // display list returned by writeQtyOrSetup is discarded here.
                writeQtyOrSetup(saveEntryMap, valueObj);
            }
            else if ("setupentry".equals(name) || StringUtils.equals("subentryentity", name))
            {
                writeQtyOrSetup(saveEntryMap, valueObj);
            }
            else if (valueObj == null)
            {
                // Null values are saved as explicit null entries, so the key is present in the
                // saved JSON even though transformType would skip it.
                saveEntryMap.put(name, valueObj);
            }
            else if (changeFieldList.contains(name) && !"entryconfiguredcode".equals(name))
            {
                // The config code is excluded from the display map here because writeModifyContent
                // adds it itself with its own labels.
                transformType(property.getName(), displayName, showEntryTabMap, saveEntryMap, valueObj);
            }
            else
            {
                // Unchanged fields are passed a null display map, so transformType fills only the
                // save map.
                transformType(property.getName(), displayName, null, saveEntryMap, valueObj);

            }

        }
    }

    /**
     * 写入新增时保存字符
     *
     * @param saveEntryMap 保存的分录集合
     * @param entry 实体
     */
    private void recordAddSaveLogInfo(DataEntityPropertyCollection properties, Map<String, Object> saveEntryMap,
            DynamicObject entry)
    {

        // 写入map
        for (IDataEntityProperty property : properties)
        {

            // Mirrors recordOthorSaveLogInfo but never touches a display map; fields without a
            // display name are skipped.
            LocaleString displayName = property.getDisplayName();
            // 是否有本地化属性给注释
            if (displayName == null)
            {
                continue;
            }

            Object valueObj = entry.get(property.getName());

            if ("qtyentry".equals(property.getName()))
            {
                writeQtyOrSetup(saveEntryMap, valueObj);
            }
            else if ("setupentry".equals(property.getName()) || StringUtils.equals("subentryentity", property.getName()))
            {
                writeQtyOrSetup(saveEntryMap, valueObj);
            }
            else if (valueObj == null)
            {
                // Null values are stored as null under the property name so the saved row lists
                // every displayable field.
                saveEntryMap.put(property.getName(), valueObj);
            }
            else
            {
                transformType(property.getName(), displayName, null, saveEntryMap, valueObj);
            }

        }
    }

    /**
     * 追加替代计划信息
     *
     * @param contantList 展示信息
     * @param saveContantList 保存分录集合
     * @param changeFieldList 变更字段
     * @param changeType
     */
    private void contantAndReplacePlanInfo(List<Object> contantList, List<Map<String, Object>> saveContantList,
            List<String> changeFieldList, String changeType)
    {

        // 替代信息
        for (Entry<String, List<DynamicObject>> bomEcoReplaceEntry : bomEcoEntryRepalceMap.entrySet())
        {

            // Each BOM number produces one header string, with the key substituted into the
            // localized pattern; for example BOM-01 fills the %1$s slot.
            String bomNumber = bomEcoReplaceEntry.getKey();

            String bomInfoStr = String.format(ResManager.loadKDString("BOM编码：%1$s", "BatchBomPageOPUtils_39",
                    "mmc-pdm-formplugin", new Object[0]), bomNumber);

            contantList.add(bomInfoStr);

            List<DynamicObject> replaceEntrys = bomEcoReplaceEntry.getValue();

            for (int i = 0; i < replaceEntrys.size(); i++)
            {

                Map<String, Object> showEntryTabMap = new LinkedHashMap<>(8);

                Map<String, Object> saveEntryMap = new LinkedHashMap<>(32);
                DynamicObject replaceEntry = replaceEntrys.get(i);

                // Properties are read from each replacement entry's own type, since the keys
                // looked up below depend on it.
                DataEntityPropertyCollection properties = replaceEntry.getDynamicObjectType().getProperties();

                DynamicObject material =
                        MMCUtils.getDynamicObjectDynamicObjectData(replaceEntry, "entrymaterialid");

                String materialNumber = MMCUtils.getDynamicObjectStringData(material, "number", "");
                String materialName = MMCUtils.getDynamicObjectStringData(material, "name", "");

                DynamicObject versionDO = MMCUtils.getDynamicObjectDynamicObjectData(replaceEntry, "entryversion");
                String versionName = MMCUtils.getDynamicObjectStringData(versionDO, "name", "");

                DynamicObject auxpropDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(replaceEntry, "entryauxproperty");
                String auxpropNameStr;

                // With no auxiliary property the text is empty and the label is not shown.
                String auxpropNameStr1 = (auxpropDO != null ? (auxpropNameStr = getAuxPropStr(auxpropDO)) : "");

                DynamicObject confCodeDO =
                        MMCUtils.getDynamicObjectDynamicObjectData(replaceEntry, "entryconfiguredcode");
                MMCUtils.getDynamicObjectStringData(confCodeDO, "number", "");

                // 跳过entrymode为B的分录
                if (!properties.containsKey("entrymode") || !"B".equals(replaceEntry.getString("entrymode")))
                {

                    // 是否替代件
                    boolean isReplace = replaceEntry.getBoolean("entryisreplace");

                    String entryinfoStr;
                    // entryisreplace chooses between the replacement-material label and the
                    // main-material label for the component line.
                    if (isReplace)
                    {

                        entryinfoStr = ResManager.loadKDString("组件（替代料）", "BatchBomPageOPUtils_44", "mmc-pdm-formplugin",
                                new Object[0]);

                    }
                    else
                    {

                        entryinfoStr = ResManager.loadKDString("组件（主料）", "BatchBomPageOPUtils_45", "mmc-pdm-formplugin",
                                new Object[0]);
                    }

                    showEntryTabMap.put(entryinfoStr, materialNumber + "（" + materialName + "）");

                    if (!StringUtils.isEmpty(versionName))
                    {

                        showEntryTabMap.put(ResManager.loadKDString("版本号", "BatchBomPageOPUtils_5",
                                "mmc-pdm-formplugin", new Object[0]), versionName);
                    }

                    if (!StringUtils.isEmpty(auxpropNameStr1))
                    {

                        showEntryTabMap.put(ResManager.loadKDString("辅助属性", "BatchBomPageOPUtils_6",
                                "mmc-pdm-formplugin", new Object[0]), auxpropNameStr1);
                    }

                    // 非失效时记录变更字段，失效时显示失效时间
                    if (!StringUtils.equals(changeType, "D"))
                    {
                        // When the last row's type is not D, changed fields of the replacement
                        // entry are shown and saved like ordinary modified rows.
                        recordOthorSaveLogInfo(properties, saveEntryMap, showEntryTabMap, replaceEntry, changeFieldList);
                    }
                    else
                    {

                        Date invalDate;

                        // acttime is preferred whenever the entry type has that property;
                        // otherwise entryinvaliddate is used.
                        if (properties.containsKey("acttime"))
                        {
                            invalDate = replaceEntry.getDate("acttime");
                        }
                        else
                        {
                            invalDate = replaceEntry.getDate("entryinvaliddate");
                        }

                        // A missing date shows as an empty string instead of a formatted time.
                        String invalStr = invalDate == null ? "" : formatData.format(invalDate);

                        showEntryTabMap.put(ResManager.loadKDString("失效时间", "BatchBomPageOPUtils_46",
                                "mmc-pdm-formplugin", new Object[0]), invalStr);

                    }

                    // This runs in both branches, so every displayable field is also written to
                    // the save map, overwriting keys already written by recordOthorSaveLogInfo
                    // with the same converted values.
                    recordAddSaveLogInfo(properties, saveEntryMap, replaceEntry);

                    // Entries whose entrymode is B never reach this point, so they add neither a
                    // display map nor a save map.
                    contantList.add(showEntryTabMap);

                    saveContantList.add(saveEntryMap);

                }
            }
        }
    }

    /**
     * 是否跳层
     *
     * @param entryIsJumpLevel
     * @return
     */
    private String transformIsJumpLevel(boolean entryIsJumpLevel)
    {
        // Maps true to the localized "是" and false to "否", the same labels transformType uses for
        // Boolean values.
        String isJumpLevel;
        if (entryIsJumpLevel)
        {

            isJumpLevel = ResManager.loadKDString("是", "BatchBomPageOPUtils_24", "mmc-pdm-formplugin", new Object[0]);
        }
        else
        {

            isJumpLevel = ResManager.loadKDString("否", "BatchBomPageOPUtils_25", "mmc-pdm-formplugin", new Object[0]);
        }
        return isJumpLevel;
    }

    /**
     * 转换物料属性
     *
     * @param entrymaterialattr
     * @return
     */
    private String transformMatAttr(String entrymaterialattr)
    {
        // Each of the four recognised attribute codes maps to its localized label; any other code
        // gives an empty string, and a null code throws NullPointerException from the String
        // switch.
        String matAttr = "";
        switch (entrymaterialattr)
        {

            case "10030":
                matAttr = ResManager.loadKDString("自制", "BatchBomPageOPUtils_40", "mmc-pdm-formplugin", new Object[0]);
                break;
            case "10040":
                matAttr = ResManager.loadKDString("外购", "BatchBomPageOPUtils_41", "mmc-pdm-formplugin", new Object[0]);
                break;
            case "10050":
                matAttr = ResManager.loadKDString("委外", "BatchBomPageOPUtils_42", "mmc-pdm-formplugin", new Object[0]);
                break;
            case "10020":
                matAttr = ResManager.loadKDString("虚拟", "BatchBomPageOPUtils_43", "mmc-pdm-formplugin", new Object[0]);
            default:
                break;
        }
        return matAttr;
    }

    /**
     * Returns a time one second before the given one, or null when the input is null.
     */
    private static Date getDateLastSecond(Date modifVaildDate)
    {
        if(modifVaildDate == null)
        {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(modifVaildDate);
        // Calendar is lenient by default, so second -1 rolls over; for example 00:00:00 becomes
        // 23:59:59 of the previous day.
        int second = calendar.get(Calendar.SECOND) - 1;
        calendar.set(Calendar.SECOND, second);
        Date invalidDate = calendar.getTime();
        return invalidDate;
    }

    /**
     * 获取操作类型的中文名称
     *
     * @param type 操作类型（A-新增 B-修改 C-替换 D-失效 E-删除）
     */
    private static String getChineseType(String type)
    {

        // Unknown codes give an empty string; a null code throws NullPointerException because the
        // switch is on a String.
        String result = "";
        switch (type)
        {
            case "A":
                result = ResManager.loadKDString("[新增组件]", "BatchBomPageOPUtils_15", "mmc-pdm-formplugin",
                        new Object[0]);
                break;
            case "B":
                result = ResManager.loadKDString("[修改组件]", "BatchBomPageOPUtils_16", "mmc-pdm-formplugin",
                        new Object[0]);
                break;
            case "C":
                result = ResManager.loadKDString("[替换组件]", "BatchBomPageOPUtils_17", "mmc-pdm-formplugin",
                        new Object[0]);
                break;
            case "D":
                result = ResManager.loadKDString("[失效组件]", "BatchBomPageOPUtils_18", "mmc-pdm-formplugin",
                        new Object[0]);
                break;
            case "E":
                result = ResManager.loadKDString("[删除组件]", "BatchBomPageOPUtils_19", "mmc-pdm-formplugin",
                        new Object[0]);
                break;

            // 选项类

            case "F":
                result = ResManager.loadKDString("[新增选项类]", "BatchBomPageOPUtils_20", "mmc-pdm-formplugin",
                        new Object[0]);
                break;
            case "G":
                result = ResManager.loadKDString("[删除选项类]", "BatchBomPageOPUtils_21", "mmc-pdm-formplugin",
                        new Object[0]);
                break;
            case "H":
                result = ResManager.loadKDString("[修改选项类]", "BatchBomPageOPUtils_22", "mmc-pdm-formplugin",
                        new Object[0]);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Flattens an auxiliary-property value into "name:value; name:value" text, running one
     * database query per key and one per numeric value.
     */
    private static String getAuxPropStr(DynamicObject auxpropDO)
    {

        StringBuilder resultStr = new StringBuilder();

        if (auxpropDO == null)
        {
            return resultStr.toString();
        }

        String auxpropName = MMCUtils.getDynamicObjectStringData(auxpropDO, "value");
        // Stripping quotes and braces turns a value like {"k1":"5","k2":"red"} into k1:5,k2:red,
        // which is then split on commas.
        auxpropName = auxpropName.replace("\"", "");
        auxpropName = auxpropName.replace("{", "");
        auxpropName = auxpropName.replace("}", "");

        String[] auxProps = auxpropName.split(",");

        for (int i = 0; i < auxProps.length; i++)
        {

            // The separator is written before each item once the result holds text, so the first
            // item has none.
            if (!StringUtils.isEmpty(resultStr))
            {
                resultStr.append("; ");
            }

            String keyValueStr = auxProps[i];
            String[] keyAndValue = keyValueStr.split(":");

            // Items without a colon, such as a bare word left over from splitting, are skipped.
            if (keyAndValue == null || keyAndValue.length < 2)
            {
                continue;
            }

            String key = keyAndValue[0];

            // The key is matched against the flexfield of bd_auxproperty; a found record supplies
            // the display name, otherwise the raw key is written.
            QFilter keyQFilter = new QFilter("flexfield", "=", key);

            DynamicObject keyDo =
                    QueryServiceHelper.queryOne("bd_auxproperty", "name", new QFilter[] {keyQFilter});

            if (keyDo != null)
            {

                String keyName = MMCUtils.getDynamicObjectStringData(keyDo, "name", "");

                resultStr.append(keyName);
            }
            else
            {

                resultStr.append(key);
            }

            String value = keyAndValue[1];

            // Values made only of digits are treated as ids in bos_assistantdata_detail; for k1:5,
            // the name of the row with id 5 is written, or 5 itself if no row is found.
            String regex = "^[0-9]*$";

            resultStr.append(":");

            if (Pattern.matches(regex, value))
            {

                Long vlaueKey = Long.valueOf(value);

                QFilter valueQFilter = new QFilter("id", "=", vlaueKey);

                DynamicObject valueDo = QueryServiceHelper.queryOne("bos_assistantdata_detail", "name",
                        new QFilter[] {valueQFilter});

                if (valueDo != null)
                {

                    String valueName = MMCUtils.getDynamicObjectStringData(valueDo, "name", "");

                    resultStr.append(valueName);

                }
                else
                {
                    resultStr.append(value);
                }
            }
            else
            {

                // Values with non-digit characters, such as red, are written unchanged.
                resultStr.append(value);
            }
        }

        return resultStr.toString();
    }

    /**
     * 写入阶梯用量或者安装位置 和客制化字段
     *
     * @param saveEntryMap 保存的实体集合
     * @param valueObj 阶梯用量或者安装位置实体
     */
    public static List<Map<String, Object>> writeQtyOrSetup(Map<String, Object> saveEntryMap, Object valueObj)
    {

        // Returns the display maps for the sub-table rows, and writes the saved rows into
        // saveEntryMap as a side effect.
        List<Map<String, Object>> childEntryList = new ArrayList<>(2);

        List<Map<String, Object>> saveChildList = new ArrayList<>(2);

        // A null map or value returns an empty list and writes nothing.
        if (saveEntryMap == null || valueObj == null)
        {
            return childEntryList;
        }

        Map<String, Object> showChildEntryMap = new LinkedHashMap<>(2);

        // Only collections are handled; any other value leaves saveEntryMap unchanged.
        if (valueObj instanceof DynamicObjectCollection)
        {

            DynamicObjectCollection valueDOC = (DynamicObjectCollection)valueObj;

            for (int i = 0; i < valueDOC.size(); i++)
            {

                DynamicObject valueDO = (DynamicObject)valueDOC.get(i);

                // The property set comes from the collection's type, so it is the same for every
                // row.
                DataEntityPropertyCollection proertyDOC = valueDOC.getDynamicObjectType().getProperties();

                Map<String, Object> saveChildEntryMap = new LinkedHashMap<>(2);

                for (IDataEntityProperty childProperty : proertyDOC)
                {

                    LocaleString displayName = childProperty.getDisplayName();

                    // 是否有本地化属性给注释
                    if (displayName == null)
                    {
                        continue;
                    }

                    Object childValueObj = valueDO.get(childProperty.getName());

                    // 写入字符串
                    transformType(childProperty.getName(), displayName, showChildEntryMap, saveChildEntryMap,
                            childValueObj);
                }

                // 单独赋值 分录行号
                saveChildEntryMap.put("seq", (i + 1));

                showChildEntryMap.put(ResManager.loadKDString("分录行号", "BatchBomPageOPUtils_23", "mmc-pdm-formplugin",
                        new Object[0]), (i + 1));

                childEntryList.add(showChildEntryMap);

                saveChildList.add(saveChildEntryMap);

            }

            // The saved rows are stored under the collection's type name, and an empty collection
            // stores an empty list.
            String name = valueDOC.getDynamicObjectType().getName();
            saveEntryMap.put(name, saveChildList);
        }

        return childEntryList;

    }

    /**
     * 类型转换 用于界面上显示
     *
     * @param key 属性的key
     * @param displayName 属性的名称
     * @param showEntryTabMap 显示到界面上的分录中
     * @param saveEntryMap 保存的分录/实体中
     * @param valueObj 属性的真实值
     */
    public static void transformType(String key, LocaleString displayName, Map<String, Object> showEntryTabMap,
            Map<String, Object> saveEntryMap, Object valueObj)
    {

        // If any of these is null nothing is written, so null values never reach either map
        // through this method.
        if (displayName == null || saveEntryMap == null || valueObj == null)
        {
            return;
        }
        StringBuilder valueStr = new StringBuilder();

        if (valueObj instanceof DynamicObject)
        {

            String showTest;

            // Material references are shown by number; other references show their name when the
            // entity has one, otherwise their number.
            if (NEW_ENTRYMATERIAL.equals(key) || NEW_ENTRYMATERIAL_ID.equals(key) || "entrymaterial".equals(key)
                    || "entrymaterialid".equals(key))
            {

                showTest = MMCUtils.getDynamicObjectStringData(((DynamicObject)valueObj), "number");
            }
            else
            {

                DataEntityPropertyCollection valueProps =
                        ((DynamicObject)valueObj).getDataEntityType().getProperties();

                if (valueProps.containsKey("name"))
                {
                    showTest = MMCUtils.getDynamicObjectStringData(((DynamicObject)valueObj), "name", "");
                }
                else
                {
                    showTest = MMCUtils.getDynamicObjectStringData(((DynamicObject)valueObj), "number", "");
                }
            }
            valueStr.append(showTest);

            // The save map gets the referenced object's primary key instead of the object, so the
            // saved JSON holds ids.
            Long pk = MMCUtils.getDynamicObjectPK((DynamicObject)valueObj);

            saveEntryMap.put(key, pk);
        }
        else if (valueObj instanceof Date)
        {

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            valueStr.append(format.format(((Date)valueObj)));

            // Dates are shown formatted to the second but saved as the Date object, leaving
            // serialisation to fastjson.
            saveEntryMap.put(key, valueObj);
        }
        else if (valueObj instanceof Boolean)
        {

            boolean bool = (boolean)valueObj;
            valueStr.append(bool
                    ? ResManager.loadKDString("是", "BatchBomPageOPUtils_24", "mmc-pdm-formplugin", new Object[0])
                    : ResManager.loadKDString("否", "BatchBomPageOPUtils_25", "mmc-pdm-formplugin", new Object[0]));

            saveEntryMap.put(key, valueObj);
        }
        else if (valueObj instanceof BigDecimal)
        {

            // compareTo ignores scale, so 0.000 displays as 0, while non-zero values such as 1.500
            // keep their scale; the saved value is not changed.
            if (((BigDecimal)valueObj).compareTo(new BigDecimal(0)) == 0)
            {
                valueStr.append(0);

            }
            else
            {
                valueStr.append(valueObj);
            }
            saveEntryMap.put(key, valueObj);
        }
        else if (valueObj instanceof OrmLocaleValue)
        {
            OrmLocaleValue olv = (OrmLocaleValue)valueObj;
            // A null locale value displays as an empty string; the full OrmLocaleValue is still
            // saved.
            String localeValue = olv.getLocaleValue();

            if (localeValue == null)
            {
                valueStr.append("");
            }
            else
            {
                valueStr.append(localeValue);
            }
            saveEntryMap.put(key, valueObj);
        }
        else
        {

            valueStr.append(valueObj);

            saveEntryMap.put(key, valueObj);
        }

        // 此转换仅仅用来显示在界面上
        if (showEntryTabMap != null)
        {

            // Display entries are keyed by the Chinese display name; coded fields are mapped to
            // labels, and any unmatched code shows as empty text.
            if (StringUtils.equals(key, "entrymaterialattr"))
            {

                String text = "";
                // The code text is compared with the four MaterialAttrEnum values read at class
                // load.
                if (StringUtils.equals(valueStr.toString(), PHANTOMPART))
                {
                    text = MaterialAttrEnum.PHANTOMPART.getName();

                }
                else if (StringUtils.equals(valueStr.toString(), FABRICATEDPART))
                {
                    text = MaterialAttrEnum.FABRICATEDPART.getName();
                }
                else if (StringUtils.equals(valueStr.toString(), PURCHASEDPART))
                {

                    text = MaterialAttrEnum.PURCHASEDPART.getName();

                }
                else if (StringUtils.equals(valueStr.toString(), EXTERNALPROCESSINPART))
                {

                    text = MaterialAttrEnum.EXTERNALPROCESSINPART.getName();
                }
                showEntryTabMap.put(displayName.getLocaleValue_zh_CN(), text);
            }
            else if (StringUtils.equals(key, "entryqtytype"))
            {

                String text = "";

                // For example, the quantity-type code C is shown with the localized "阶梯" label.
                switch (valueStr.toString())
                {
                    case "A":
                        text = ResManager.loadKDString("变动", "BatchBomPageOPUtils_26", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;
                    case "B":
                        text = ResManager.loadKDString("固定", "BatchBomPageOPUtils_27", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;
                    case "C":
                        text = ResManager.loadKDString("阶梯", "BatchBomPageOPUtils_28", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;
                    default:
                        break;
                }
                showEntryTabMap.put(displayName.getLocaleValue_zh_CN(), text);

            }
            else if (StringUtils.equals(key, "entryownertype"))
            {

                String text = "";
                // Owner-type values are compared as the entity names bos_org, bd_supplier and
                // bd_customer.
                switch (valueStr.toString())
                {
                    case "bos_org":
                        text = ResManager.loadKDString("业务组织", "BatchBomPageOPUtils_29", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;
                    case "bd_supplier":
                        text = ResManager.loadKDString("供应商", "BatchBomPageOPUtils_30", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;
                    case "bd_customer":
                        text = ResManager.loadKDString("客户", "BatchBomPageOPUtils_31", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;

                    default:
                        break;
                }

                showEntryTabMap.put(displayName.getLocaleValue_zh_CN(), text);
            }
            else if (StringUtils.equals(key, "entryissuemode"))
            {

                String text = "";

                switch (valueStr.toString())
                {

                    case "11010":
                        text = ResManager.loadKDString("生产领料", "BatchBomPageOPUtils_32", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;
                    case "11030":
                        text = ResManager.loadKDString("看板", "BatchBomPageOPUtils_33", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;
                    case "11050":
                        text = ResManager.loadKDString("直送", "BatchBomPageOPUtils_34", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;
                    case "11040":
                        text = ResManager.loadKDString("不领料", "BatchBomPageOPUtils_35", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;

                    default:
                        break;
                }
                showEntryTabMap.put(displayName.getLocaleValue_zh_CN(), text);
            }
            else if (StringUtils.equals(key, "entryisbackflush"))
            {

                String text = "";
                switch (valueStr.toString())
                {

                    case "A":
                        text = ResManager.loadKDString("不倒冲", "BatchBomPageOPUtils_36", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;
                    case "B":
                        text = ResManager.loadKDString("始终倒冲", "BatchBomPageOPUtils_37", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;
                    case "C":
                        text = ResManager.loadKDString("工作中心决定是否倒冲", "BatchBomPageOPUtils_38", "mmc-pdm-formplugin",
                                new Object[0]);
                        break;

                    default:
                        break;
                }
                showEntryTabMap.put(displayName.getLocaleValue_zh_CN(), text);
            }
            else
            {

                // Other fields show the converted text built above.
                showEntryTabMap.put(displayName.getLocaleValue_zh_CN(), valueStr);
            }
        }
    }

    /**
     * 设置字段可编辑属性（修改使用）
     *
     * @param fv fv页面
     * @param rowIndex 行
     * @param fieldList 字段集合
     */
    public static void setGeneralControl(IFormView fv, int rowIndex, List<String> fieldList, String acppName,
            String entityType)
    {

        // Returns without changes for a null view, an empty entity type or a negative row.
        if (fv == null || StringUtils.isEmpty(entityType) || rowIndex < 0)
        {
            return;
        }

        // The panel is locked first and the listed fields are reopened after it; reversing the
        // order would leave the modified fields locked.
        setControlNoEdit(fv, rowIndex, acppName, entityType);

        if (fieldList != null)
        {

            for (String controlName : fieldList)
            {

                // Field names with no control on the form are skipped.
                Control control = fv.getControl(controlName);
                SubEntryGrid qtyEntryEG = (SubEntryGrid)fv.getControl("qtyentry");
                if (control != null)
                {

                    // 配置号不在此处放开
                    if (StringUtils.equals(controlName, CONFIG_CODE))
                    {
                        // The config code stays locked here and is changed only through
                        // setConfigCodeEnable.
                        continue;
                    }
                    // Each field is enabled both as a whole control and on the given row, matching
                    // both ways setControlNoEdit can lock it.
                    fv.setEnable(Boolean.TRUE, new String[] {controlName});

                    fv.setEnable(Boolean.TRUE, rowIndex, new String[] {controlName});
                }
            }
        }
    }

    /**
     * 设置配置号控件的可用状态
     *
     * @param fv
     * @param rowIndex
     * @param flag
     *
     */
    public static void setConfigCodeEnable(IFormView fv, int rowIndex, boolean flag)
    {
        // A null view returns without changes.
        if (fv == null)
        {
            return;
        }
        // 分录上控件的可用状态
        if (rowIndex > -1)
        {
            // Row-level state changes only for a row index of 0 or more, but the whole-control
            // state below is always set.
            fv.setEnable(flag, rowIndex, CONFIG_CODE);
            fv.setEnable(flag, rowIndex, NEW_CONFIG_CODE);
        }
        // 控件整体的可用状态
        fv.setEnable(flag, CONFIG_CODE);
        fv.setEnable(flag, NEW_CONFIG_CODE);
    }

    /**
     * 设置配置号控件的可见状态
     *
     * @param fv
     * @param controlKey
     * @param flag
     */
    public static void setConfigCodeVisible(IFormView fv, String controlKey, boolean flag)
    {
        if (fv == null)
        {
            return;
        }
        // Only the two config-code keys are handled; other keys do nothing, and a null key throws
        // NullPointerException.
        switch (controlKey)
        {
            case CONFIG_CODE:
                fv.setVisible(flag, CONFIG_CODE);
                break;
            case NEW_CONFIG_CODE:
                fv.setVisible(flag, NEW_CONFIG_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化配置号控件的可见状态
     *
     * @param fv
     * @param changType
     * @param isSalebom
     */
    public static void initConfigCodeControl(IFormView fv, String changType, boolean isSalebom)
    {
        if (fv == null)
        {
            return;
        }
        // Only a replacement (C) shows the new config code; other types not listed leave
        // visibility unchanged, and a null type throws NullPointerException.
        switch (changType)
        {
            case "A":
                // 新增组件
                setConfigCodeVisible(fv, CONFIG_CODE, isSalebom);
                setConfigCodeVisible(fv, NEW_CONFIG_CODE, false);
                break;
            case "B":
                // 修改组件
                setConfigCodeVisible(fv, CONFIG_CODE, isSalebom);
                setConfigCodeVisible(fv, NEW_CONFIG_CODE, false);
                break;
            case "C":
                // 替换
                setConfigCodeVisible(fv, CONFIG_CODE, isSalebom);
                setConfigCodeVisible(fv, NEW_CONFIG_CODE, isSalebom);
                break;
            case "D":
                // 失效组件
                setConfigCodeVisible(fv, CONFIG_CODE, isSalebom);
                setConfigCodeVisible(fv, NEW_CONFIG_CODE, false);
                break;
            default:
                break;
        }
    }

    /**
     * 设置字段不可编辑（修改使用）
     *
     * @param fv fv页面
     * @param rowIndex 行
     * @param acppName
     * @param entityType
     */
    public static void setControlNoEdit(IFormView fv, int rowIndex, String acppName, String entityType)
    {
        if (fv == null || StringUtils.isEmpty(entityType) || rowIndex < 0)
        {
            return;
        }

        List<String> noModify = new ArrayList<>(64);
        // The preallocated list is replaced by the panel's control keys; null comes back when
        // acppName is empty.
        noModify = getAllFiled(entityType, acppName);

        if (noModify != null)
        {

            List<String> extFieldList = new ArrayList<>();

            extFieldList.addAll(Arrays.asList(fieldStrs));

            for (String filedN : noModify)
            {
                // The six material, version and auxiliary-property keys in fieldStrs are never
                // locked here.
                if (extFieldList.contains(filedN))
                {
                    continue;
                }
                Control control = fv.getControl(filedN);

                if (control != null)
                {
                    // 分录面板按行锁定，其余面板整体锁定
                    if (StringUtils.equals(acppName, "acpp_entry"))
                    {
                        // Controls in acpp_entry are locked only on the given row, while controls
                        // in any other panel are locked as a whole.
                        fv.setEnable(Boolean.FALSE, rowIndex, new String[] {filedN});
                    }
                    else
                    {
                        fv.setEnable(Boolean.FALSE, new String[] {filedN});
                    }
                }
            }
        }
    }

    /**
     * 设置新组件控件的状态
     */
    public static void setNewControlStatus(boolean flag, IFormView fv, int rowIndex)
    {

        if (fv == null || rowIndex < 0)
        {
            return;
        }

        // The four new-component fields are changed only on the given row.
        fv.setEnable(flag, rowIndex, new String[] {NEW_ENTRYMATERIAL});
        fv.setEnable(flag, rowIndex, new String[] {NEW_ENTRYMATERIAL_ID});
        fv.setEnable(flag, rowIndex, new String[] {NEW_ENTRYVERSION});
        fv.setEnable(flag, rowIndex, new String[] {NEW_ENTRYAUXPROPERTY});

    }

    private static List<String> getAllFiled(String entityType, String acppName)
    {

        // Returns null when either name is empty; callers check for null before use.
        if (StringUtils.isEmpty(entityType) || StringUtils.isEmpty(acppName))
        {
            return null;
        }

        // Collects the keys of every control inside the named container of the form; no controls
        // gives an empty list.
        List<ControlAp<?>> resultControlAps = FormMetaDataUtil.getContainerAps(entityType, acppName);

        List<String> resultList = new ArrayList<>(32);

        if (resultControlAps != null && !resultControlAps.isEmpty())
        {

            for (ControlAp<?> controlAp : resultControlAps)
            {

                resultList.add(controlAp.getKey());
            }
        }

        return resultList;
    }

    /**
     * 设置用量类型和跳层字段状态
     */
    public static void setQtyAndIsjumplevel(boolean flag, IFormView fv, int rowIndex)
    {

        if (fv == null || rowIndex < 0)
        {
            return;
        }

        // Both fields are set only on the given row; the jump-level control is then refreshed so
        // the change shows on the form.
        fv.setEnable(flag, rowIndex, new String[] {"entryisjumplevel_ctrl"});
        fv.setEnable(flag, rowIndex, new String[] {"entryqtytype"});
        fv.updateView("entryisjumplevel_ctrl");

    }

    /**
     * 设置阶梯用量或者安装位置按钮的禁用状态
     *
     * @param fv fv
     * @param modifyField 修改字段集合
     * @param string
     */
    public static void setQtyOrSetupEntryButton(IFormView fv, List<String> modifyField, String string)
    {

        // A null or empty list returns early, leaving every button in its previous state instead
        // of disabling it.
        if (fv == null || modifyField == null || modifyField.isEmpty())
        {
            return;
        }

        // Each sub-table's buttons are enabled when its field is in the list and disabled
        // otherwise.
        if (modifyField.contains("qtyentry"))
        {

            setQtyEntryButton(fv, true);

        }
        else
        {

            setQtyEntryButton(fv, false);

        }

        if (modifyField.contains("setupentry"))
        {

            setSetupEntryButton(fv, true);

        }
        else
        {

            setSetupEntryButton(fv, false);

        }
        if (modifyField.contains("subentryentity"))
        {

            setCharaRuleButton(fv, true);

        }
        else
        {

            setCharaRuleButton(fv, false);

        }

        if (modifyField.contains("workstationentry"))
        {

            setWorkStationButton(fv, true);

        }
        else
        {

            setWorkStationButton(fv, false);

        }
    }

    private static void setQtyEntryButton(IFormView fv, boolean flag)
    {
        if (fv == null)
        {
            return;
        }
        // The new, delete and insert buttons of the quantity sub-table are always set together.
        fv.setEnable(flag, new String[] {"acptbi_qtyentry_new"});
        fv.setEnable(flag, new String[] {"acptbi_qtyentry_delete"});
        fv.setEnable(flag, new String[] {"acptbi_qtyentry_insert"});
    }

    /**
     * 设置安装位置/插入删除
     *
     * @param fv fv
     * @param flag isOpen
     */
    public static void setSetupEntryButton(IFormView fv, boolean flag)
    {

        if (fv == null)
        {
            return;
        }

        // The setup sub-table's new, delete and insert buttons share the same state.
        fv.setEnable(flag, new String[] {"acptbi_setupentry_new"});
        fv.setEnable(flag, new String[] {"acptbi_setupentry_delete"});
        fv.setEnable(flag, new String[] {"acptbi_setupentry_insert"});
    }

    /**
     * 配置规则页签按钮
     *
     * @param fv fv
     * @param flag isOpen
     */
    private static void setCharaRuleButton(IFormView fv, boolean flag)
    {

        if (fv == null)
        {
            return;
        }

        // Only the new and delete buttons are set for this sub-table.
        fv.setEnable(flag, new String[] {"acptbi_chararule_new"});
        fv.setEnable(flag, new String[] {"acptbi_chararule_delete"});

    }

    /**
     * 工位清单
     *
     * @param fv fv
     * @param flag isOpen
     */
    private static void setWorkStationButton(IFormView fv, boolean flag)
    {

        if (fv == null)
        {
            return;
        }

        // These keys carry a 1 suffix and are set together.
        fv.setEnable(flag, new String[] {"acptbi_chararule_new1"});
        fv.setEnable(flag, new String[] {"acptbi_chararule_delete1"});

    }

    /**
     * 新增false 替换和修改为true
     *
     * @param fv fv
     * @param dm dm
     * @param rowIndex 新增控件的行索引
     */
    public static void inicotrolNewEntryStatus(IFormView fv, IDataModel dm, int rowIndex)
    {

        // Delegates to initNewContStatus, which disables the new-component fields.
        initNewContStatus(fv, dm, rowIndex);
    }

    /**
     * 初始化控件状态
     *
     * @param fv fv
     * @param dm dm
     * @param rowIndex 行索引
     */
    private static void initNewContStatus(IFormView fv, IDataModel dm, int rowIndex)
    {

        // 新增false
        setNewControlStatus(false, fv, rowIndex);

        // 选项类为否
        // featuretype控件不可编辑
        dm.setValue("entrytype", "A", rowIndex);
        // The option-class selector is locked after entrytype is set to A, while the material and
        // version stay editable; dm must be non-null because it is used without a check.
        fv.setEnable(Boolean.FALSE, rowIndex, new String[] {"featuretype"});
        fv.setEnable(Boolean.TRUE, rowIndex, new String[] {"entrymaterialid"});
        fv.setEnable(Boolean.TRUE, rowIndex, new String[] {"entryversion"});
    }

    /**
     * 新增false 替换和修改为true
     *
     * @param fv fv
     * @param dm dm
     * @param rowIndex 新增控件的行索引
     */
    public static void inicotrolReplaceEntryStatus(IFormView fv, IDataModel dm, int rowIndex, String entityType,
            List<String> modifyField)
    {

        // 替换
        setGeneralControl(fv, rowIndex, modifyField, "acpp_entry", entityType);
        // Four panels are each locked and then reopened for modifyField; the explicit enables
        // below must come after these calls or the locking would override them.
        setGeneralControl(fv, rowIndex, modifyField, "acpp_entrycontrol", entityType);
        setGeneralControl(fv, rowIndex, modifyField, "acpp_qtyentry", entityType);
        setGeneralControl(fv, rowIndex, modifyField, "acpp_setupentry", entityType);

        // Sub-table buttons follow modifyField; the third argument is not used by that method.
        setQtyOrSetupEntryButton(fv, modifyField, "qty");

        // 新组件控件可编辑
        setNewControlStatus(true, fv, rowIndex);
        // The version is reopened on the row after panel locking, which may have locked it through
        // acpp_entrycontrol.
        fv.setEnable(Boolean.TRUE, rowIndex, new String[] {"entryversion"});

        // 选项类为否
        // featuretype控件不可编辑
        dm.setValue("entrytype", "A", rowIndex);
        // As for new rows, entrytype is forced to A and the option-class selector is locked,
        // leaving the material reference editable.
        fv.setEnable(Boolean.FALSE, rowIndex, new String[] {"featuretype"});
        fv.setEnable(Boolean.TRUE, rowIndex, new String[] {"entrymaterialid"});
    }

}
