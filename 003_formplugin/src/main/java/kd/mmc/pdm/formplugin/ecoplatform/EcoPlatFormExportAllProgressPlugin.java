/*
 * Exports every row of a cached query result to an .xlsx file while a modal progress bar shows
 * progress. afterCreateNewData sets the page-cache "percent" value to 0 and starts the bar. The
 * first onProgress tick sees 0 and runs exportData inside that tick. exportData reads all rows of
 * the CachedDataSet whose id the opening form passed as "cacheId" and takes the visible columns of
 * the parent view's entryentitys grid. It converts each cell by its grid control type (combo
 * names, base data display fields, formatted date-times) and streams the rows into an SXSSF
 * workbook. The file is saved to the temp file cache, a download permission record is stored and
 * the URL is opened; "percent" then becomes 100, so the next tick closes the form.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 工程变更管理平台 - 全部导出进度条
 **/
public class EcoPlatFormExportAllProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Key of the progress bar control on this form. The same key is used to start the bar and to
     * register this plugin as its listener.
     */
    public static final String EXPROGRESSBAR = "exprogressbar";
    
    /**
     * Per-thread memo of base data lookups, keyed "entityNumber_id_selectProperties". It is removed
     * when each export finishes.
     */
    private static final ThreadLocal<Map<String, DynamicObject>> baseDataThreadLocal = new ThreadLocal<>();
    
    /**
     * "percent" in the page cache is the state that onProgress reads on every tick. Setting it to
     * 0 here is what makes the first tick run the export.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取进度条控件
        ProgressBar exportBar = (ProgressBar) this.getControl(EXPROGRESSBAR);
        this.getPageCache().put("percent", "0");
        exportBar.setPercent(0,
            ResManager.loadKDString("导出中，请勿关闭界面。", "EcoPlatFormExportAllProgressPlugin_1", "mmc-pdm-formplugin", new Object[0]));
        exportBar.start();
    }

    /**
     * Without this registration onProgress would never be called, so the export would never start.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar exportBar = (ProgressBar) this.getControl(EXPROGRESSBAR);
        exportBar.addProgressListener(this);
    }

    /**
     * Works as a small state machine on "percent". A value of 0 runs the export. A value from 1 to
     * 99 reports the stored value again. Any other value, normally 100, reports completion and
     * closes the form. exportData finishes inside the first tick and leaves 100 after a successful
     * write or an IOException, so the second tick closes the form.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        int percent = Integer.parseInt(this.getPageCache().get("percent"));
        if(percent == 0) {
            // 处理数据，更新进度bar数据
            progressEvent.setProgress(10);

            exportData(progressEvent);
        } else if(percent > 0 && percent < 100){
            // 重新更新进度bar数据
            progressEvent.setProgress(percent);
        } else {
            this.getPageCache().put("percent", "100");
            progressEvent.setText(ResManager.loadKDString("导出完成", "EcoPlatFormExportAllProgressPlugin_2", "mmc-pdm-formplugin", new Object[0]));
            progressEvent.setProgress(100);
            this.getView().invokeOperation("close", OperateOption.create());
        }
    }

    /**
     * Falls back to the key when the grid gave the column no display name, so a header cell is
     * never empty.
     */
    private String getFieldName(Map<String, String> fieldNameMap, String fieldNumber) {
        String fieldName = fieldNameMap.get(fieldNumber);
        return StringUtils.isEmpty(fieldName) ? fieldNumber : fieldName;
    }
    
    /**
     * Maps a grid field key to its column name in the query result, passing both extension plugin
     * forms so that extensions can rename columns.
     */
    private String getDataSetFieldNumber(String fieldNumber, Object oldExtPlugin, PluginProxy<IEcoPlatFormQueryExt> newExtPlugin) {
        return PlatFormQueryDataHelper.getDataSetFieldNumberByGrid(fieldNumber, oldExtPlugin, newExtPlugin);
    }
    
    private void exportData(ProgressEvent progressEvent) {
        this.getPageCache().put("percent", "5");
        progressEvent.setProgress(5);
        // 父页面缓存的数据
        String cacheId = (String) this.getView().getFormShowParameter().getCustomParam("cacheId");

        // 查询显示列表
        EntryGrid grid = (EntryGrid) this.getView().getParentView().getControl("entryentitys");
        // The parent form's cached dataset is loaded by id, and getList(0, count) reads every row
        // into memory at once, so memory grows with the size of the query result.
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
        int count = cacheDataSet.getRowCount();
        // 查询全部数据
        List<Row> pageRows = cacheDataSet.getList(0 ,count);

        Map<String, String> fieldNameMap = new HashMap<>(16);
        Map<String, Control> fieldPropMap = new HashMap<>(16);
        // Column order follows the order of the grid controls. The two maps are filled as a side
        // effect, and fieldPropMap later decides how each column's value is converted.
        List<String> fieldList = initColumnData(cacheId, grid, fieldNameMap, fieldPropMap);
        this.getPageCache().put("percent", "15");
        progressEvent.setProgress(15);

        // 创建SXSSFWorkbook
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            // 创建SXSSFWorkbook单个表
            SXSSFSheet sheet = workbook.createSheet();
            // 创建第一行
            SXSSFRow firstrow = sheet.createRow(0);
            // Column 0 holds the row number, so every field column is shifted right by one. The
            // header loop and the data loop must add columns in the same order.
            int columnSeq = 0;
            // 设置第一行默认的第一列是“行号”
            Cell cell0 = firstrow.createCell(columnSeq++);
            cell0.setCellValue(ResManager.loadKDString("行号", "EcoPlatFormExportAllProgressPlugin_3", "mmc-pdm-formplugin", new Object[0]));
            String columnName;
            for (int colSize = 0; colSize < fieldList.size(); ++colSize) {
                String fieldNumber = fieldList.get(colSize);
                columnName = getFieldName(fieldNameMap, fieldNumber);
                Cell cell = firstrow.createCell(columnSeq++);
                cell.setCellValue(columnName);
            }
            // 日期转换格式
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (!PlatformUtils.isNullList(pageRows)) {
                int i = 1;
                // 获取扩展服务扩展实现
                Object oldExtPlugin = PlatFormQueryDataHelper.getExtPlugin();
                PluginProxy<IEcoPlatFormQueryExt> newExtPlugin = PlatFormQueryDataHelper.genExtPluginxy();
                // 查询返回字段集合
                Set<String> dataSetFieldSet = PlatFormQueryDataHelper.getCacheDataSetAllFields(cacheDataSet);
                for (Row dyn : pageRows) {
                    // Sheet row 0 is the header. The first data row is created at index 1 while i
                    // moves to 2, and its row-number cell gets i-1 = 1.
                    SXSSFRow row = sheet.createRow(i++);
                    int currentIndex = 0;
                    // 设置行号
                    row.createCell(currentIndex++).setCellValue(i-1);
                    for (int colSize = 0; colSize < fieldList.size(); ++colSize) {

                        String fieldNumber = fieldList.get(colSize);
                        // 转换为查询结果中的字段名
                        String dsFieldNumber = getDataSetFieldNumber(fieldNumber, oldExtPlugin, newExtPlugin);
                        // 返回结果为基础资料编码的继续处理，转为名称
                        Object value = getValue(dsFieldNumber, dyn, fieldPropMap.get(fieldNumber), dataSetFieldSet, oldExtPlugin, newExtPlugin);
                        // Integers and longs become numeric cells. Every other type is written as
                        // text.
                        if (value == null) {
                            row.createCell(currentIndex++).setCellValue("");
                        } else if(value instanceof Integer) {
                            row.createCell(currentIndex++).setCellValue((Integer) value);
                        } else if(value instanceof Long) {
                            row.createCell(currentIndex++).setCellValue((Long) value);
                        } else if(value instanceof BigDecimal) {
                            // Written as text after removing trailing zeros. For example, 12.500
                            // becomes "12.5", and 100.00 becomes "100" because toPlainString
                            // avoids the "1E+2" form.
                            row.createCell(currentIndex++).setCellValue(((BigDecimal) value).stripTrailingZeros().toPlainString());
                        } else if(value instanceof Boolean) {
                            row.createCell(currentIndex++).setCellValue(getBooleanValue((Boolean) value));
                        } else if(value instanceof Date) {
                            row.createCell(currentIndex++).setCellValue(sdf.format((Date)value));
                        } else if(value instanceof String) {
                            // Strings, including converted combo and base data names, pass through
                            // PlatformUtils.excelCSVChar before being written.
                            row.createCell(currentIndex++).setCellValue(PlatformUtils.excelCSVChar((String) value));
                        } else {
                            row.createCell(currentIndex++).setCellValue(PlatformUtils.excelCSVChar(String.valueOf(value)));
                        }
                    }
                    // 更新进度bar
                    int progress = 20 + i;
                    if(progress >= 100) {
                        progress = 99;
                    }
                    this.getPageCache().put("percent", String.valueOf(progress));
                    progressEvent.setProgress(progress);
                }
            }
            try {
                outStream = new ByteArrayOutputStream();
                // The whole workbook is serialised into a byte array in memory before it is handed
                // to the temp file cache.
                workbook.write(outStream);
                inStream = new ByteArrayInputStream(outStream.toByteArray());
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // 7200 seconds (two hours), the same lifetime that addFilePermission gives the
                // permission record, so the file and its access record expire together.
                int timeout = 7200;
                // in代表输入流，timeout代表过期时间，单位为秒
                String tempUrl =
                    cache.saveAsUrl(ResManager.loadKDString("引出数据_工程变更控制平台.xlsx", "EcoPlatFormExportAllProgressPlugin_4", "mmc-pdm-formplugin", new Object[0]), inStream, timeout);
                // Ties the temp file id to the pdm_eco_changeplatform entity, this form's service
                // app id and a fixed permission item id.
                this.addFilePermission(tempUrl, this.getView().getFormShowParameter().getServiceAppId(), "pdm_eco_changeplatform", "4730fc9f000004ae");
                this.getView().openUrl(tempUrl);
                outStream.close();
                inStream.close();
                // Marks the export as finished, so the next onProgress tick closes the form.
                this.getPageCache().put("percent", "100");
            } catch (IOException e) {
                // "percent" is set before the exception is thrown, so the next tick closes the
                // form instead of repeating a partial value.
                this.getPageCache().put("percent", "100");
                throw new KDBizException(new ErrorCode("", ResManager.loadKDString("引出失败", "EcoPlatFormExportAllProgressPlugin_5", "mmc-pdm-formplugin", new Object[0])), e);
            }

        } finally {
            // 最后释放临时资源
            baseDataThreadLocal.remove();
            // This runs after the base data memo has been removed, so rows loaded for this export
            // are not reused by a later request on the same thread. A close failure is shown as a
            // message, not thrown.
            try {
                workbook.close();
            } catch (IOException e) {
                this.getPageCache().put("percent", "100");
                this.getView().showMessage(ResManager.loadKDString("引出失败", "EcoPlatFormExportAllProgressPlugin_5", "mmc-pdm-formplugin", new Object[0]), e.getMessage(),
                    MessageTypes.Default);
            }
            // SXSSF writes sheet rows to temporary files, and dispose deletes those files.
            workbook.dispose();
        }
    }

    /**
     * Stores, in the distributed cache, the entity, app and permission item that a download of
     * this temp file is checked against.
     */
    public void addFilePermission(String url, String appid, String entity, String permissionid) {
        // 本次使用redis缓存，设置有效时间
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntitiyMap = new HashMap<>(2);
        refEntitiyMap.put("entityNum", entity);
        refEntitiyMap.put("appId", appid);
        refEntitiyMap.put("permissionItemId", permissionid);
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", true);
        // The value is a JSON map with three keys. It expires after 7200 seconds, the same
        // lifetime as the file.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
    }

    /**
     * Returns the visible grid field keys in grid order. For each key it records the display name
     * in fieldNameMap and the control in fieldPropMap. Controls of unlisted types are skipped
     * entirely, so they get neither a header nor a value.
     */
    public List<String> initColumnData(String cacheId, EntryGrid grid, Map<String, String> fieldNameMap, Map<String, Control> fieldPropMap) {
        List<String> sortList = new ArrayList<>(64);
        List<Control> gridItems = grid.getControls();
        for(int i = 0 ;i < gridItems.size(); i++) {
            Control gridItem = gridItems.get(i);
            String fieldNumber = gridItem.getKey();
            String fieldName = "";
            // Checks run in this order, so a control matching more than one listed type takes the
            // first matching branch. Every branch reads the display name in the current locale.
            if(gridItem instanceof DecimalEdit) {
                fieldName = ((DecimalEdit) gridItem).getDisplayName().getLocaleValue();
            } else if(gridItem instanceof ComboEdit) {
                fieldName = ((ComboEdit) gridItem).getDisplayName().getLocaleValue();
            } else if(gridItem instanceof OrgEdit) {
                fieldName = ((OrgEdit) gridItem).getDisplayName().getLocaleValue();
            } else if(gridItem instanceof BasedataEdit) {
                fieldName = ((BasedataEdit) gridItem).getDisplayName().getLocaleValue();
            } else if(gridItem instanceof BasedataPropEdit) {
                fieldName = ((BasedataPropEdit) gridItem).getDisplayName().getLocaleValue();
            } else if(gridItem instanceof DateTimeEdit) {
                fieldName = ((DateTimeEdit) gridItem).getDisplayName().getLocaleValue();
            } else if(gridItem instanceof FieldEdit) {
                fieldName = ((FieldEdit) gridItem).getDisplayName().getLocaleValue();
            } else if(gridItem instanceof TextEdit) {
                fieldName = ((TextEdit) gridItem).getDisplayName().getLocaleValue();
            } else if(gridItem instanceof DateEdit) {
                fieldName = ((DateEdit) gridItem).getDisplayName().getLocaleValue();
            } else if(gridItem instanceof FlexEdit) {
                fieldName = ((FlexEdit) gridItem).getDisplayName().getLocaleValue();
            } else if(gridItem instanceof QtyEdit) {
                fieldName = ((QtyEdit) gridItem).getDisplayName().getLocaleValue();
            } else { // 其他，排除
                continue;
            }
            // Only controls whose visible value is greater than 0 are exported; hidden columns of
            // supported types are dropped here.
            if(gridItem.getVisibleIntegerVal() > 0) {
                fieldNameMap.put(fieldNumber, fieldName);
                sortList.add(fieldNumber);
                fieldPropMap.put(fieldNumber, gridItem);
            }
        }
        return sortList;
    }

    /**
     * Returns the display name of the combo item whose value equals the stored value. A null
     * value, a missing property or a value with no matching item is returned unchanged.
     */
    private Object getValueByCombo(Object value, ComboProp prop) {
        // 如果有枚举值
        if(prop == null || value == null) {
            return value;
        }
        List<ValueMapItem> listValue = prop.getComboItems();
        for(ValueMapItem vi:listValue) {
            if(Objects.equals(value, vi.getValue())) {
                return vi.getName();
            }
        }
        return value;
    }

    /**
     * Loads a base data row with id, number, name and the display field, memoising it per thread
     * for the current export. Returns null when the entity number is empty or the value is null or
     * "0".
     */
    private DynamicObject getBaseData(Object value, String baseEntityNumber, String displayNameField) {
        if(StringUtils.isEmpty(baseEntityNumber)) {
            return null;
        }
        String selectProperties = "id,number,name";
        // 如果有自定义的名称字段，则一起查询
        if(!StringUtils.isEmpty(displayNameField) && !selectProperties.contains(displayNameField)) {
            selectProperties = selectProperties + "," + displayNameField;
        }
        // An id of "0" is treated as no reference, and no query is made for it.
        if(value != null && !"0".equals(value.toString())) {
            // Example key: entity "bos_org", id 100 and display field "name" give
            // "bos_org_100_id,number,name".
            String keyString = baseEntityNumber + "_" + value + "_" + selectProperties;
            Map<String, DynamicObject> threadCacheMap = baseDataThreadLocal.get();
            if (threadCacheMap == null)
            {
                threadCacheMap = new HashMap<>(16);
                baseDataThreadLocal.set(threadCacheMap);
            }
            // containsKey also matches stored nulls, so an id with no record is queried only once
            // per export.
            if(threadCacheMap.containsKey(keyString)) {
                return threadCacheMap.get(keyString);
            } else {
                DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(baseEntityNumber, selectProperties, new QFilter[] {new QFilter("id", "=", value)});
                threadCacheMap.put(keyString, dy);
                return dy;
            }
        }
        return null;
    }

    /**
     * Returns the display field of the referenced row. If no row is found, it returns an empty
     * string for a null or "0" id and the raw id otherwise.
     */
    private Object getValueByBaseData(Object value, String baseEntityNumber, String displayNameField) {
        DynamicObject dy = getBaseData(value, baseEntityNumber, displayNameField);
        if(dy != null) {
            return dy.get(displayNameField);
        }
        return (value == null || "0".equals(value.toString()))? "":value ;
    }

    /**
     * Formats with the control's own format string, or with "yyyy-MM-dd HH:mm:ss" when that is
     * empty. The result is a String, not a Date.
     */
    private Object getValueByDateTime(Object value, DateTimeEdit gridItem ) {
        if(value == null) {
            return value;
        }
        String format = gridItem.getFormatString();
        if(StringUtils.isEmpty(format)) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(value);
    }

    /**
     * Renders booleans as the localised words for yes and no instead of true and false.
     */
    private String getBooleanValue(Boolean value) {
        if (value) {
            return ResManager.loadKDString("是", "EcoPlatFormExportAllProgressPlugin_6", "mmc-pdm-formplugin", new Object[0]);
        } else {
            return ResManager.loadKDString("否", "EcoPlatFormExportAllProgressPlugin_7", "mmc-pdm-formplugin", new Object[0]);
        }
    }
    
    /**
     * Guards against columns the query did not return, so that a missing column yields null rather
     * than a read of an absent field.
     */
    private Object getDataSetValue(String dataSetFieldNumber, Row dyn, Set<String> dataSetFieldSet) {
        // 判断对应的字段在查询结果中才获取值
        boolean hasDsKey = dataSetFieldSet.contains(dataSetFieldNumber);
        return hasDsKey ? dyn.get(dataSetFieldNumber) : null;
    }
    
    /**
     * Converts one cell for export according to its grid control. A null control yields null,
     * which becomes an empty cell. The raw value is read once from the control's own column; only
     * the BasedataPropEdit branch reads a different column.
     */
    private Object getValue(String dataSetFieldNumber, Row dyn, Control gridItem, Set<String> dataSetFieldSet, Object oldExtPlugin, PluginProxy<IEcoPlatFormQueryExt> newExtPlugin) {
        if(gridItem == null) {
            return null;
        }
        Object value = getDataSetValue(dataSetFieldNumber, dyn, dataSetFieldSet);
        // Decimal values are returned as they are, so that exportData can apply its BigDecimal
        // handling.
        if(gridItem instanceof DecimalEdit) {
            return value;
        } else if(gridItem instanceof ComboEdit) {
            // 枚举型，需要从prop定义中获取枚举value->name
            ComboProp prop = (ComboProp) ((ComboEdit) gridItem).getProperty();
            return getValueByCombo(value, prop);
        } else if(gridItem instanceof OrgEdit) {
            // 组织基础资料
            String baseEntityNumber = "bos_org";
            String displayNameField = ((OrgEdit) gridItem).getDisplayProp();
            return getValueByBaseData(value, baseEntityNumber, displayNameField);
        } else if(gridItem instanceof BasedataEdit) {
            // 普通基础资料
            BasedataProp prop = (BasedataProp) ((BasedataEdit) gridItem).getProperty();
            String baseEntityNumber = prop.getBaseEntityId();
            String displayNameField = ((BasedataEdit) gridItem).getDisplayProp();
            return getValueByBaseData(value, baseEntityNumber, displayNameField);
        } else if(gridItem instanceof BasedataPropEdit) {
            // 基础资料属性（继续获取引用属性）
            String displayNameField = ((BasedataPropEdit) gridItem).getRefDisplayProp();
            String refBaseDataProp = ((BasedataPropEdit) gridItem).getRefBasedataProp();
            // 对字段进行名称转换
            String refDataSetField = getDataSetFieldNumber(refBaseDataProp, oldExtPlugin, newExtPlugin);
            // 获取引用基础资料编码字段结果ID
            Object refValue = getDataSetValue(refDataSetField, dyn, dataSetFieldSet);
            String baseEntityNumber = ((BasedataProp)((BasedataPropEdit) gridItem).getProperty()).getBaseEntityId();
            return getValueByBaseData(refValue, baseEntityNumber, displayNameField);
        } else if(gridItem instanceof DateTimeEdit) {
            // 日期字段
            return getValueByDateTime(value, (DateTimeEdit) gridItem);
        } else {
            // 其他类型，直接返回
            return value;
        }
    }

}
