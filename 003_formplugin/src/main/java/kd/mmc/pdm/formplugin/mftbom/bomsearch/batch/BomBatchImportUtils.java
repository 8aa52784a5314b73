/*
 * Reads the first sheet of an uploaded .xlsx file of BOM search conditions and turns its rows into
 * a JSON array string of record ids for a batch search. dealWorkbookDatas checks the header row
 * against the columns that the query type requires, then gathers each data row's codes into one
 * set per base-data type. Each set is resolved through chkBaseDataValidity, which throws if any
 * code is unknown. addToEntry then maps each row's codes to ids, sets the quantity and appends the
 * rows to any JSON already passed in. Validation and lookup problems come back as text under
 * "errorString" rather than as exceptions.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Stateless static helper; the only shared field is the logger used when a lookup or conversion
 * step fails.
 */
public class BomBatchImportUtils {
    private static Log log = LogFactory.getLog(BomBatchImportUtils.class);

    /**
     * oldExcelData is either empty or a JSON array from an earlier import, and queryType picks the
     * required column set. The returned map always holds both "errorString" and "resultString";
     * when an error is reported, "resultString" stays empty.
     */
    public static Map<String, String> dealWorkbookDatas(InputStream inputStream, String oldExcelData, String queryType)
            throws IOException {
        // Both keys are preset to empty strings so that callers can read either key on every
        // return path.
        Map<String, String> resultMap = new HashMap<>(16);
        resultMap.put("errorString", "");
        resultMap.put("resultString", "");
        // The cast requires an OOXML (.xlsx) file, because WorkbookFactory returns a different
        // workbook class for the older binary format.
        XSSFWorkbook wb = (XSSFWorkbook) WorkbookFactory.create(inputStream);
        // 获取第一个Sheet页
        XSSFSheet sheet = wb.getSheetAt(0);
        wb.close();
        if (sheet == null) {
            //文件内容错误，请使用引入的模板，错误信息：%1$s。
            resultMap.put("errorString", String.format(getModelError(), "wb.getSheetAt(0) == null"));
            return resultMap;
        }
        // 获取第一行【也就是标题】
        XSSFRow firstRow = sheet.getRow(0);
        if (firstRow == null) {
            resultMap.put("errorString", String.format(getModelError(), "sheet.getRow(0) == null"));
            return resultMap;
        }
        // Only the second row is checked for data, so a sheet whose row 2 was never written is
        // rejected even if later rows hold values.
        XSSFRow secondRow = sheet.getRow(1);
        if (secondRow == null) {
            resultMap.put("errorString", String.format(getModelError(), ResManager.loadKDString(
                    "Excel中无数据。", "BomBatchImportUtils_0", "mmc-pdm-formplugin", new Object[0])));
            return resultMap;
        }
        Map<String, Integer> dataTypeMap = new HashMap<>(8);
        // The header loop stores positions only for required columns, so the duplicate check
        // catches only repeated required headers. Names must match the localized header text
        // exactly.
        Set<String> leastAttr = initColumnNames(queryType);
        for (int i = 0; i < firstRow.getLastCellNum(); i++) {
            String columnName = firstRow.getCell(i).getStringCellValue();
            if (dataTypeMap.get(columnName) != null) {
                StringBuilder fields = new StringBuilder();
                fields.append(ResManager.loadKDString("表结构错误，数据列", "BomBatchImportUtils_1", "mmc-pdm-formplugin",
                        new Object[0])).append(columnName).append(ResManager.loadKDString("不允许重复。",
                        "BomBatchImportUtils_2", "mmc-pdm-formplugin", new Object[0]));
                resultMap.put("errorString", fields.toString());
                return resultMap;
            }
            if (leastAttr.contains(columnName)) {
                dataTypeMap.put(columnName, i);
            }
        }

        //检查字段是否完全
        String chkMsg = checkColumnExists(dataTypeMap, leastAttr);
        if (!StringUtils.isEmpty(chkMsg)) {
            resultMap.put("errorString", chkMsg);
            return resultMap;
        }

        // getLastRowNum is zero-based, so the loop below runs to it inclusively: a header plus
        // three data rows gives 3, and rows 1 to 3 are read.
        int sheetSize = sheet.getLastRowNum();
        List<Map<String, String>> dataList = new ArrayList<>(sheetSize);
        Set<String> materialNumberSet = new HashSet<>(16);
        Set<String> bomVersionNumberSet = new HashSet<>(16);
        Set<String> insteadNumberSet = new HashSet<>(16);
        Set<String> configurecodeNumberSet = new HashSet<>(16);
        Set<String> featureTypeNumberSet = new HashSet<>(16);
        boolean isLastRow = false;
        // Rows that were never written come back as null and are skipped without ending the scan.
        for (int i = 1; i <= sheetSize; i++) {
            XSSFRow dataRow = sheet.getRow(i);
            if (dataRow != null) {
                if (isLastRow) {
                    break;
                }
                boolean isfindData = false;
                Integer.valueOf(dataRow.getRowNum());
                Map<String, String> map = new HashMap<>();
                // Columns are visited in hash-set order. Once a tips row is found, the half-built
                // map is dropped because the outer loop breaks before adding it.
                for (String columnName : leastAttr) {
                    Cell cell = dataRow.getCell(dataTypeMap.get(columnName).intValue());
                    String cellValue = getCellString(cell);
                    if (isMaterialNumberColumn(columnName)) {
                        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
                            // A material cell holding exactly the sheet's tips text marks the end
                            // of the data. That row and every row after it are ignored.
                            if (isTipsValue(cellValue)) {
                                isLastRow = true;
                                break;
                            }
                            materialNumberSet.add(cellValue);
                            // Only the code columns set isfindData, so a row whose only value is a
                            // quantity is dropped.
                            isfindData = true;
                        }
                        map.put("querymaterial", cellValue);
                    }
                    if (isBomVersionNumberColumn(columnName)) {
                        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
                            bomVersionNumberSet.add(cellValue);
                            isfindData = true;
                        }
                        map.put("querybomversion", cellValue);
                    }
                    if (isFeatureTypeNumberColumn(columnName)) {
                        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
                            featureTypeNumberSet.add(cellValue);
                            isfindData = true;
                        }
                        map.put("queryfeaturetype", cellValue);
                    }
                    if (isInsteadNumberColumn(columnName)) {
                        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
                            insteadNumberSet.add(cellValue);
                            isfindData = true;
                        }
                        map.put("queryinsteadnum", cellValue);
                    }
                    if (isConfigureCodeNumberColumn(columnName)) {
                        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(cellValue)) {
                            configurecodeNumberSet.add(cellValue);
                            isfindData = true;
                        }
                        map.put("queryconfigurecode", cellValue);
                    }
                    // The quantity is kept as raw text here; addToEntry parses it and replaces a
                    // blank or non-positive value with one.
                    if (isQtyColumn(columnName))
                        map.put("queryqty", cellValue);
                }
                if (isLastRow)
                    break;
                if (isfindData)
                    dataList.add(map);
            }
        }
        // The sets are resolved one at a time in this order. The first set with an unknown code
        // throws, so later sets are not checked and only that set's missing codes are reported. A
        // non-numeric quantity raised inside addToEntry also lands in this catch.
        try {
            Map<String, DynamicObject> confiureDyMap = checkExcelConfigureCodeDataValidity(configurecodeNumberSet);
            Map<String, DynamicObject> materialDyMap = checkExcelMaterialDataValidity(materialNumberSet);
            Map<String, DynamicObject> bomversionDyMap = checkExcelBomVersionDataValidity(bomVersionNumberSet);
            Map<String, DynamicObject> insteadnumDyMap = checkExcelInsteadNumDataValidity(insteadNumberSet);
            Map<String, DynamicObject> featureTypeDyMap = checkExcelFeatureTypeDataValidity(featureTypeNumberSet);
            String resultStr = addToEntry(dataList, confiureDyMap, materialDyMap, bomversionDyMap, insteadnumDyMap,
                    featureTypeDyMap, oldExcelData);
            resultMap.put("resultString", resultStr);
        } catch (Exception e) {
            log.error(e);
            String errorMsg = PlatformUtils.getSimpleExceptionString(e);
            resultMap.put("errorString", errorMsg);
        }

        return resultMap;
    }

    private static boolean isTipsValue(String objectValue) {
        String tipsName = getBackSearchExcelTips();
        return tipsName.equals(objectValue);
    }

    /**
     * Public, and the comparison in isTipsValue is exact, so this text must match the template's
     * tip cell character for character.
     */
    public static String getBackSearchExcelTips() {
        return ResManager.loadKDString("提示：特征类和物料不能同时填写在一行中。","BomBatchImportUtils_3","mmc-pdm-formplugin", new Object[0]); 
    }

    /**
     * Forward search needs the configure-code column and backward search needs the feature-type
     * column; both need material, BOM version, instead number and quantity. Any other queryType
     * gives an empty set, so no column is required, no row is kept and the result string is empty.
     */
    private static Set<String> initColumnNames(String queryType) {
        Set<String> leastAttr = new HashSet<>();
        if ("bombatchforwardsearch".equalsIgnoreCase(queryType)) {
            leastAttr.add(getQueryMaterialHeadName());
            leastAttr.add(getQueryConfigureCodeHeadName());
            leastAttr.add(getQueryBomVersionHeadName());
            leastAttr.add(getQueryInsteadNumHeadName());
            leastAttr.add(getQueryQtyHeadName());
        } else if ("bombatchbacksearch".equalsIgnoreCase(queryType)) {
            leastAttr.add(getQueryMaterialHeadName());
            leastAttr.add(getQueryFeatureTypeHeadName());
            leastAttr.add(getQueryBomVersionHeadName());
            leastAttr.add(getQueryInsteadNumHeadName());
            leastAttr.add(getQueryQtyHeadName());
        }
        return leastAttr;
    }

    /**
     * Turns a cell into text. A missing cell gives "". Numbers are formatted with the
     * default-locale NumberFormat and commas are stripped: 1234.5 becomes "1,234.5" and then
     * "1234.5". The default format keeps at most three fraction digits, so 1.23456 becomes
     * "1.235".
     */
    private static String getCellString(Cell xssfCell) {
        if (xssfCell == null)
            return "";
        if (xssfCell.getCellType() == CellType.NUMERIC) {
            NumberFormat n = NumberFormat.getInstance();
            double d = xssfCell.getNumericCellValue();

            return n.format(d).replace(",", "");
        }
        if (xssfCell.getCellType() == CellType.BOOLEAN)
            return String.valueOf(xssfCell.getBooleanCellValue());
        // A formula is read first as a number. If it yields a string, POI throws
        // IllegalStateException, and the cached rich-text value is used instead.
        if (xssfCell.getCellType() == CellType.FORMULA) {
            String value = "";
            try {
                NumberFormat n = NumberFormat.getInstance();
                double d = xssfCell.getNumericCellValue();
                value = n.format(d).replace(",", "");
            } catch (IllegalStateException e) {
                value = String.valueOf(xssfCell.getRichStringCellValue());
            }
            return value;
        }
        return xssfCell.getStringCellValue();
    }

    /**
     * BOM version, instead-number and configure-code lookups read only id, number and name,
     * because addToEntry uses only their ids.
     */
    private static Map<String, DynamicObject> checkExcelBomVersionDataValidity(Set<String> bomVersionNumberSet) {
        String selectProperties = "id,number,name";
        return chkBaseDataValidity(bomVersionNumberSet, "bd_bomversion_new", selectProperties,
                getQueryBomVersionHeadName());
    }

    private static Map<String, DynamicObject> checkExcelInsteadNumDataValidity(Set<String> insteadNumSet) {
        String selectProperties = "id,number,name";
        return chkBaseDataValidity(insteadNumSet, "mpdm_replaceno", selectProperties, getQueryInsteadNumHeadName());
    }

    /**
     * basicunit is loaded with the feature type, but addToEntry reads only the feature type's id.
     */
    private static Map<String, DynamicObject> checkExcelFeatureTypeDataValidity(Set<String> featureTypeCodeSet) {
        String selectProperties = "id,number,name,basicunit";
        return chkBaseDataValidity(featureTypeCodeSet, "mpdm_featuretype", selectProperties,
                getQueryFeatureTypeHeadName());
    }

    private static Map<String, DynamicObject> checkExcelConfigureCodeDataValidity(Set<String> configureCodeSet) {
        String selectProperties = "id,number,name";
        return chkBaseDataValidity(configureCodeSet, "bd_configuredcode", selectProperties,
                getQueryConfigureCodeHeadName());
    }

    private static boolean isMaterialNumberColumn(String columnName) {
        return isSameColumn(columnName, getQueryMaterialHeadName());
    }

    private static boolean isConfigureCodeNumberColumn(String columnName) {
        return isSameColumn(columnName, getQueryConfigureCodeHeadName());
    }

    private static boolean isBomVersionNumberColumn(String columnName) {
        return isSameColumn(columnName, getQueryBomVersionHeadName());
    }

    private static boolean isInsteadNumberColumn(String columnName) {
        return isSameColumn(columnName, getQueryInsteadNumHeadName());
    }

    private static boolean isFeatureTypeNumberColumn(String columnName) {
        return isSameColumn(columnName, getQueryFeatureTypeHeadName());
    }

    private static boolean isQtyColumn(String columnName) {
        return isSameColumn(columnName, getQueryQtyHeadName());
    }

    /**
     * This comparison ignores case, but the header lookup in dealWorkbookDatas matches exactly, so
     * a header that differs only in case is still reported as missing.
     */
    private static boolean isSameColumn(String columnName, String names) {
        return names.equalsIgnoreCase(columnName);
    }

    private static String getQueryMaterialHeadName() {
        return ResManager.loadKDString("物料编码", "BomBatchImportUtils_4", "mmc-pdm-formplugin", new Object[0]);
    }

    private static String getQueryFeatureTypeHeadName() {
        return ResManager.loadKDString("特征类.编码", "BomBatchImportUtils_5", "mmc-pdm-formplugin", new Object[0]);
    }

    private static String getQueryBomVersionHeadName() {
        return ResManager.loadKDString("版本号.编码", "BomBatchImportUtils_6", "mmc-pdm-formplugin", new Object[0]);
    }

    private static String getQueryInsteadNumHeadName() {
        return ResManager.loadKDString("替代号", "BomBatchImportUtils_7", "mmc-pdm-formplugin", new Object[0]);
    }

    private static String getQueryQtyHeadName() {
        return ResManager.loadKDString("需求数量", "BomBatchImportUtils_8", "mmc-pdm-formplugin", new Object[0]);
    }

    private static String getQueryConfigureCodeHeadName() {
        return ResManager.loadKDString("配置号", "BomBatchImportUtils_9", "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * Builds one error line per required column that has no header position. An empty result means
     * every required column is present.
     */
    private static String checkColumnExists(Map<String, Integer> dataTypeMap, Set<String> leastAttr) {
        StringBuilder error = new StringBuilder();
        for (String columnName : leastAttr) {
            if (dataTypeMap.get(columnName) == null)
                error.append(ResManager.loadKDString("表结构错误，数据列", "BomBatchImportUtils_1", "mmc-pdm-formplugin",
                        new Object[0])).append(columnName).append(ResManager.loadKDString("不存在。",
                        "BomBatchImportUtils_10", "mmc-pdm-formplugin", new Object[0])).append("\r\n");
        }
        return error.toString();
    }

    /**
     * The %1$s placeholder is filled by String.format in dealWorkbookDatas with a short reason,
     * such as which row or sheet was missing.
     */
    private static String getModelError() {
        return ResManager.loadKDString("文件内容错误，请使用引入的模板，错误信息：%1$s。", "BomBatchImportUtils_11",
                "mmc-pdm-formplugin", new Object[0]);
    }

    /**
     * Builds one JSON object per kept row, in sheet order. Each object has the keys querymaterial,
     * querybomversion, queryconfigurecode, queryfeaturetype, queryinsteadnum, queryqty and
     * queryunit. Codes become record ids, and a blank code becomes 0.
     */
    private static String addToEntry(List<Map<String, String>> dataList, Map<String, DynamicObject> confiureDyMap,
            Map<String, DynamicObject> materialDyMap, Map<String, DynamicObject> bomversionDyMap,
            Map<String, DynamicObject> insteadnumDyMap, Map<String, DynamicObject> featureTypeDyMap,
            String oldExcelData) {
        int size = dataList.size();
        JSONArray jsonDataArray = new JSONArray(size);
        for (int i = 0; i < size; i++) {
            Map<String, String> dataMap = dataList.get(i);

            String materialNumber = dataMap.get("querymaterial");
            //bd_material
            Long materialId = !kd.bos.dataentity.utils.StringUtils.isEmpty(materialNumber)
                    && materialDyMap.get(materialNumber) != null ? materialDyMap.get(materialNumber).getLong("id") : 0L;
            // The unit id comes from the material's base unit, so rows keyed by feature type carry
            // a unit of 0.
            Long unitId = !kd.bos.dataentity.utils.StringUtils.isEmpty(materialNumber)
                    && materialDyMap.get(materialNumber) != null
                    ? materialDyMap.get(materialNumber).getDynamicObject("baseunit").getLong("id") : 0L;

            String bomVersionNumber = dataMap.get("querybomversion");
            //bd_bomversion_new
            Long bomVersionId = !kd.bos.dataentity.utils.StringUtils.isEmpty(bomVersionNumber)
                    && bomversionDyMap.get(bomVersionNumber) != null
                    ? bomversionDyMap.get(bomVersionNumber).getLong("id") : 0L;

            String configureCodeNumber = dataMap.get("queryconfigurecode");
            //bd_configuredcode
            Long confiureCode = !kd.bos.dataentity.utils.StringUtils.isEmpty(configureCodeNumber)
                    && confiureDyMap.get(configureCodeNumber) != null
                    ? confiureDyMap.get(configureCodeNumber).getLong("id") : 0L;

            String insteadNumber = dataMap.get("queryinsteadnum");
            //mpdm_replaceno
            Long insteadNumId = !kd.bos.dataentity.utils.StringUtils.isEmpty(insteadNumber)
                    && insteadnumDyMap.get(insteadNumber) != null ? insteadnumDyMap.get(insteadNumber).getLong("id")
                    : 0L;

            // In forward search the feature-type column is not required, so the row map has no
            // entry for it and the id falls to 0.
            String featureTypeNumber = dataMap.get("queryfeaturetype");
            //mpdm_featuretype
            Long featureTypeId = !kd.bos.dataentity.utils.StringUtils.isEmpty(featureTypeNumber)
                    && featureTypeDyMap.get(featureTypeNumber) != null
                    ? featureTypeDyMap.get(featureTypeNumber).getLong("id") : 0L;

            String qtys = dataMap.get("queryqty");
            // Blank text gives 1, "2.5" gives 2.5, and "0" or "-3" are replaced by 1. Text that
            // BigDecimal cannot parse throws NumberFormatException, which dealWorkbookDatas
            // reports as an error.
            BigDecimal qty = kd.bos.dataentity.utils.StringUtils.isEmpty(qtys) ? BigDecimal.ONE : new BigDecimal(qtys);
            if (qty.compareTo(BigDecimal.ZERO) <= 0)
                qty = BigDecimal.ONE;

            JSONObject jsonData = new JSONObject();
            jsonData.put("querymaterial", materialId);
            jsonData.put("querybomversion", bomVersionId);
            jsonData.put("queryconfigurecode", confiureCode);
            jsonData.put("queryfeaturetype", featureTypeId);
            jsonData.put("queryinsteadnum", insteadNumId);
            jsonData.put("queryqty", qty);
            jsonData.put("queryunit", unitId);
            jsonDataArray.add(jsonData);
        }
        return addExcelDataJsonObject(jsonDataArray, oldExcelData);
    }

    /**
     * When the sheet produced no rows, this returns an empty string even if oldExcelData held
     * earlier rows. Otherwise the new objects are appended after the parsed old array, and the
     * combined array is returned as one JSON string.
     */
    private static String addExcelDataJsonObject(JSONArray jsonData, String oldExcelData) {
        if (jsonData == null || jsonData.isEmpty())
            return "";
        String newJsonData = jsonData.toJSONString();
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(oldExcelData)) {
            JSONArray oldData = JSON.parseArray(oldExcelData);
            oldData.addAll(jsonData);
            newJsonData = oldData.toJSONString();
        }
        return newJsonData;
    }

    private static Map<String, DynamicObject> checkExcelMaterialDataValidity(Set<String> materialNumberSet) {
        String selectProperties = "id,number,name,baseunit";
        return chkBaseDataValidity(materialNumberSet, "bd_material", selectProperties, getQueryMaterialHeadName());
    }

    /**
     * Loads every record whose number is in the set with a single cached query and keys the
     * results by number. All unknown codes are collected into one KDBizException, one line each,
     * prefixed with the column header, so the caller sees every bad code in this set at once. An
     * empty set skips the query and returns an empty map.
     */
    private static Map<String, DynamicObject> chkBaseDataValidity(Set<String> numberSet, String entityName,
            String selectProperties, String baseName) {
        if (numberSet.isEmpty())
            return new HashMap<>(16);
        QFilter qfilter = new QFilter("number", "in", numberSet);
        Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, new QFilter[] {qfilter });
        Map<String, DynamicObject> numberMap = convertToNumberMap(maps);
        StringBuilder error = new StringBuilder();
        for (String number : numberSet) {
            if (numberMap.get(number) == null)
                error.append(baseName).append(number).append(ResManager.loadKDString("在基础资料中不存在。",
                        "BomBatchImportUtils_12", "mmc-pdm-formplugin", new Object[0])).append("\r\n");
        }
        if (error != null && error.length() > 0)
            throw new KDBizException(error.toString());
        return numberMap;
    }

    /**
     * Re-keys the loaded records by their number field. If two records share a number, the one
     * visited last in the map's iteration replaces the earlier one.
     */
    private static Map<String, DynamicObject> convertToNumberMap(Map<Object, DynamicObject> maps) {
        if (maps == null || maps.isEmpty())
            return new HashMap<>(16);
        Map<String, DynamicObject> numberMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entrys : maps.entrySet()) {
            DynamicObject entry = entrys.getValue();
            numberMap.put(entry.getString("number"), entry);
        }
        return numberMap;
    }
}
