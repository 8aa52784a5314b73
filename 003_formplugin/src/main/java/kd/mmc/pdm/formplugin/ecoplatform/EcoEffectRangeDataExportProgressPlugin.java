/*
 * Drives a progress-bar form that exports selected pdm_ecoestimate_result records to an xlsx
 * download. afterCreateNewData stores "percent" = "0" in the page cache and starts the bar, and
 * registerListener makes this class receive its ticks. The first tick finds 0 and runs exportData
 * synchronously: it queries rows whose id is in the "pkids" parameter, writes a header and one row
 * per record, saves the workbook to the temp file cache, records a permission entry and opens the
 * URL. exportData leaves "percent" at 100 on success, so a later tick shows the finished text and
 * closes the form. That cache entry is the only state carried between ticks.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 工程变更影响范围计算结果--数据导出进度条界面插件
 */
public class EcoEffectRangeDataExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    /**
     * Control key of the progress bar; afterCreateNewData and registerListener must resolve the
     * same control.
     */
    public static final String EXPROGRESSBAR = "exprogressbar";
    /**
     * Resource project id passed to every loadKDString call here.
     */
    private static final String SYSTEM = "mmc-pdm-formplugin";
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final ProgressBar exportBar = (ProgressBar) this.getControl(EXPROGRESSBAR);
        // A stored value of 0 means the export has not started yet, and onProgress uses that to
        // start it exactly once.
        this.getPageCache().put("percent", "0");
        exportBar.setPercent(0, ResManager.loadKDString("导出中，请勿关闭界面。", "EcoEffectRangeDataExportProgressPlugin_0", SYSTEM, new Object[0]));
        exportBar.start();
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final ProgressBar exportBar = (ProgressBar) this.getControl(EXPROGRESSBAR);
        // Without this registration onProgress never fires, and the export never runs.
        exportBar.addProgressListener(this);
    }
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // parseInt fails if the entry is absent, so afterCreateNewData must have stored it first.
        final int percent = Integer.parseInt(this.getPageCache().get("percent"));
        if (percent == 0) {
            progressEvent.setProgress(10);
            // exportData overwrites "percent" as soon as it begins, so later ticks fall into the
            // other branches instead of starting a second export.
            this.exportData(progressEvent);
        } else if (percent > 0 && percent < 100) {
            // Intermediate ticks just echo the last stored value.
            progressEvent.setProgress(percent);
        } else {
            // Values of 100 or more, and any negative value, land here; storing 100 keeps later
            // ticks on this branch.
            this.getPageCache().put("percent", "100");
            // 导出完毕后的显示提示
            progressEvent.setText(ResManager.loadKDString("导出完成", "EcoEffectRangeDataExportProgressPlugin_1", SYSTEM, new Object[0]));
            progressEvent.setProgress(100);
            this.getView().invokeOperation("close", OperateOption.create());
        }
    }
    /**
     * EXCEL中需要显示字段
     */ 
    public Map<String, String> initColumnData() {
        // Insertion order sets the column order for both the select string and the sheet. Keys are
        // query field paths, and values are localized headers.
        Map<String, String> map = new LinkedHashMap<String, String>(32);
        // 从上到下对应的excel字段 
        map.put("billno", ResManager.loadKDString("计划运算号","EcoEffectRangeDataExportProgressPlugin_2", SYSTEM, new Object[0])); 
        map.put("planprogram.name", ResManager.loadKDString("评估方案名称","EcoEffectRangeDataExportProgressPlugin_3", SYSTEM, new Object[0])); 
        map.put("material.number", ResManager.loadKDString("需求物料编码","EcoEffectRangeDataExportProgressPlugin_4", SYSTEM, new Object[0]));  
        map.put("material.name", ResManager.loadKDString("需求物料名称","EcoEffectRangeDataExportProgressPlugin_5", SYSTEM, new Object[0]));  
        map.put("material.modelnum", ResManager.loadKDString("规格型号","EcoEffectRangeDataExportProgressPlugin_6", SYSTEM, new Object[0]));  
        map.put("baseunit.name", ResManager.loadKDString("基本单位","EcoEffectRangeDataExportProgressPlugin_7", SYSTEM, new Object[0])); 
        // This column, entrymode and entryentity.requirebillstatus hold codes that getStringValue
        // turns into labels during export.
        map.put("materialattr", ResManager.loadKDString("物料属性","EcoEffectRangeDataExportProgressPlugin_8", SYSTEM, new Object[0]));
        map.put("supplyorg.name", ResManager.loadKDString("需求组织","EcoEffectRangeDataExportProgressPlugin_9", SYSTEM, new Object[0]));
        map.put("supplyqty", ResManager.loadKDString("需求数量","EcoEffectRangeDataExportProgressPlugin_10", SYSTEM, new Object[0]));
        map.put("supplydate", ResManager.loadKDString("需求时间","EcoEffectRangeDataExportProgressPlugin_11", SYSTEM, new Object[0]));
        map.put("supplybillno", ResManager.loadKDString("需求单据号","EcoEffectRangeDataExportProgressPlugin_12", SYSTEM, new Object[0]));
        
        //需求明细
        map.put("entrymode", ResManager.loadKDString("行标识","EcoEffectRangeDataExportProgressPlugin_13", SYSTEM, new Object[0])); 
        //ECN 变更类型
        map.put("ecotype.name", ResManager.loadKDString("变更类型","EcoEffectRangeDataExportProgressPlugin_14", SYSTEM, new Object[0])); 
        //变更信息 ECN
        map.put("entryentity.sortseq", ResManager.loadKDString("分录序号","EcoEffectRangeDataExportProgressPlugin_15", SYSTEM, new Object[0]));
        
        //供应明细
        map.put("entryentity.requirebillno", ResManager.loadKDString("供应单据号","EcoEffectRangeDataExportProgressPlugin_16", SYSTEM, new Object[0]));
        map.put("entryentity.requirematerial.number", ResManager.loadKDString("供应物料编码","EcoEffectRangeDataExportProgressPlugin_17", SYSTEM, new Object[0]));
        map.put("entryentity.requirematerial.name", ResManager.loadKDString("供应物料名称","EcoEffectRangeDataExportProgressPlugin_18", SYSTEM, new Object[0]));
        map.put("entryentity.requirebillentryseq", ResManager.loadKDString("供应单据分录序号。","EcoEffectRangeDataExportProgressPlugin_19", SYSTEM, new Object[0]));
        map.put("entryentity.requireqty", ResManager.loadKDString("供应数量","EcoEffectRangeDataExportProgressPlugin_20", SYSTEM, new Object[0]));
        map.put("entryentity.requiredate", ResManager.loadKDString("供应时间","EcoEffectRangeDataExportProgressPlugin_21", SYSTEM, new Object[0]));
        map.put("entryentity.requirebilltype.name", ResManager.loadKDString("供应单据类型","EcoEffectRangeDataExportProgressPlugin_22", SYSTEM, new Object[0]));
        map.put("entryentity.warehouse.name", ResManager.loadKDString("仓库","EcoEffectRangeDataExportProgressPlugin_23", SYSTEM, new Object[0]));
        map.put("entryentity.location.number", ResManager.loadKDString("仓位","EcoEffectRangeDataExportProgressPlugin_24", SYSTEM, new Object[0]));
        map.put("entryentity.invstatus.name", ResManager.loadKDString("库存状态","EcoEffectRangeDataExportProgressPlugin_25", SYSTEM, new Object[0]));
        map.put("entryentity.invtype.name", ResManager.loadKDString("库存类型","EcoEffectRangeDataExportProgressPlugin_26", SYSTEM, new Object[0]));
        map.put("entryentity.project.name", ResManager.loadKDString("项目\t","EcoEffectRangeDataExportProgressPlugin_27", SYSTEM, new Object[0]));
        map.put("entryentity.tracknumber.number", ResManager.loadKDString("跟踪号","EcoEffectRangeDataExportProgressPlugin_28", SYSTEM, new Object[0]));
        map.put("entryentity.requirebillstatus", ResManager.loadKDString("供应单据状态","EcoEffectRangeDataExportProgressPlugin_29", SYSTEM, new Object[0]));
        return map;
    }
    
    
    /**
     * Joins the keys in map order with commas, e.g. billno and material.number give
     * "billno,material.number". The counter only suppresses the leading comma, and an empty map
     * gives "".
     */
    private String getSelectProperties(Map<String, String> columnMap) {
        final StringBuilder sb = new StringBuilder();
        int i = 0;
        for(Map.Entry<String, String> columns : columnMap.entrySet()) {
            if(i > 0) {
                sb.append(",");
            }
            sb.append(columns.getKey());
            i++ ;
        }
      return sb.toString();
    }
    
    /**
     * 获取所有需要导出的数据
     * @return 数据集合 所有符合条件的数据
     */
    private DynamicObjectCollection getAllData(Set<Long> allPkids,Map<String, String> columnMap) {
        final String selectFields = getSelectProperties(columnMap);
        // Limits the result to the ids the caller passed in; the keys of columnMap are the
        // selected fields.
        final QFilter filter =new QFilter("id","in",allPkids);
        // exportData later reads each row by the same key strings, so a path must be selected here
        // to have a value in the sheet.
        return QueryServiceHelper.query("pdm_ecoestimate_result", selectFields, new QFilter[] {filter});
    }
    private void exportData(ProgressEvent progressEvent) {
        // Stored above 0 before the slow query so any tick arriving meanwhile takes the middle
        // branch.
        this.getPageCache().put("percent", "5");
        progressEvent.setProgress(5);
        // The "pkids" parameter must arrive as a JSONArray; any other type fails this cast.
        Set<Long> allPkids = 
                PlatformUtils.jsonArrayToSet((JSONArray) this.getView().getFormShowParameter().getCustomParam("pkids"));
        final Map<String, String> columnMap = this.initColumnData();
        final DynamicObjectCollection datas = this.getAllData(allPkids, columnMap);
        this.getPageCache().put("percent", "15");
        progressEvent.setProgress(15);
        // SXSSF keeps only a window of rows in memory and spills the rest to temporary files,
        // which is why the finally block disposes it.
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        try {      
            SXSSFSheet sheet = workbook.createSheet(); //单元页
            final SXSSFRow firstrow = sheet.createRow(0);
            // 设置序号和表头
            int columnSeq = 0;    // excel列位置定位
            // Column 0 holds the row number, so field columns start at 1; data rows use the same
            // layout.
            Cell cell0 = firstrow.createCell(columnSeq++);
            cell0.setCellValue(ResManager.loadKDString("行号", "EcoEffectRangeDataExportProgressPlugin_30", SYSTEM, new Object[0]));
            for (Map.Entry<String, String> fields : columnMap.entrySet()) {
                final String columnName = fields.getValue();
                final Cell cell = firstrow.createCell(columnSeq++);
                cell.setCellValue(columnName);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
            // With no data, only the header row is written and the file is still produced.
            if (datas != null && !datas.isEmpty()) {
                int i = 1;  //从第二行开始
                for (DynamicObject data : datas) {
                    SXSSFRow row = sheet.createRow(i++);
                    int currentIndex = 0;
                    // i was already advanced by createRow, so i - 1 is the 1-based row number: the
                    // first record goes to sheet row 1 with number 1.
                    row.createCell(currentIndex++).setCellValue(i - 1);
                    for (Map.Entry<String, String> fields : columnMap.entrySet()) {
                        final String columnNumber = fields.getKey();  //列
                        // Each branch advances currentIndex once, so every field fills exactly one
                        // cell and columns stay aligned with the header.
                        final Object value = data.get(columnNumber);
                        if (value == null) {
                            row.createCell(currentIndex++).setCellValue("");
                        } else if(value instanceof Integer) {
                            row.createCell(currentIndex++).setCellValue(((Integer)value).intValue());
                        } else if(value instanceof Long)  {
                            row.createCell(currentIndex++).setCellValue(((Long)value).longValue());
                        } else if(value instanceof BigDecimal) {
                            // Decimals become text with no trailing zeros, e.g. 12.500 gives
                            // "12.5" and 1E+2 gives "100".
                            row.createCell(currentIndex++).setCellValue(((BigDecimal)value).stripTrailingZeros().toPlainString());
                        } else if(value instanceof Boolean) {
                            row.createCell(currentIndex++).setCellValue(((Boolean)value).booleanValue());
                        } else if(value instanceof Date)  {
                            // Dates are written as formatted text, not as spreadsheet date values.
                            row.createCell(currentIndex++).setCellValue(sdf.format((Date)value));
                        } else if (value instanceof String){
                            // Only values already known to be Strings reach getStringValue, so the
                            // code translation there never sees null.
                            row.createCell(currentIndex++).setCellValue(PlatformUtils.excelCSVChar(getStringValue(columnNumber,(String)value)));
                        } else {
                            row.createCell(currentIndex++).setCellValue(PlatformUtils.excelCSVChar(String.valueOf(value)));
                        }
                    }
                    // 设置进度条
                    int progress = 20 + i;
                    if (progress >= 100) {
                        progress = 99;
                    }
                    // 100 is reserved for completion, so the closing branch cannot fire while rows
                    // are still being written.
                    this.getPageCache().put("percent", String.valueOf(progress));
                    progressEvent.setProgress(progress);
                }
            } 
            ByteArrayOutputStream outStream = null;
            ByteArrayInputStream inStream = null;
            try {
                outStream = new ByteArrayOutputStream();
                // The whole workbook is serialized into memory before it goes to the cache.
                workbook.write(outStream);
                inStream = new ByteArrayInputStream(outStream.toByteArray());
                final TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                //文件存储 2 小时
                int timeout = 2 * 60 * 60;
                final String tempUrl = cache.saveAsUrl(ResManager.loadKDString("工程变更影响范围结果引出.xlsx", "EcoEffectRangeDataExportProgressPlugin_31", SYSTEM, new Object[0]), inStream, timeout);
                // 将附件临时文件编码记录下来 并生成权限
                this.addFilePermission(tempUrl, this.getView().getFormShowParameter().getServiceAppId(),
                        "pdm_ecoplatform_order", "4730fc9f000004ae");
                // openUrl sends the browser to the cached file; "percent" is set to 100 right
                // after the streams close.
                this.getView().openUrl(tempUrl);
                outStream.close();
                inStream.close();
                // 成功结束 进度条设置为100
                this.getPageCache().put("percent", "100");
            } catch (IOException e) {
                // 引出失败
                this.getPageCache().put("percent", "100");
                // The failure propagates out of onProgress after the finally block runs; "percent"
                // is already 100, so the next tick closes the form.
                throw new KDBizException(new ErrorCode("",ResManager.loadKDString("引出失败", "EcoEffectRangeDataExportProgressPlugin_32", SYSTEM, new Object[0])), new Object[] {e});
            }
        } finally {
            try {
                // A close failure is shown as a message instead of being thrown, so dispose below
                // still runs.
                workbook.close();
            } catch(IOException e) {
                this.getPageCache().put("percent", "100");
                this.getView().showMessage(ResManager.loadKDString("引出失败", "EcoEffectRangeDataExportProgressPlugin_32", SYSTEM, new Object[0]), e.getMessage(), MessageTypes.Default);
            }
            // Deletes the temporary files SXSSF wrote while streaming rows.
            workbook.dispose();
        }
    }
    /**
     * 导出文件权限转内存
     * 
     * @param url
     *            URL、FILEID等
     * @param appid
     *            AppId
     * @param entity
     *            单据标识
     * @param permissionid
     *            权限ID
     */
    public void addFilePermission(String url, String appid, String entity, String permissionid) {
        // The "id" query parameter of the temp URL identifies the cached file.
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntitiyMap = new HashMap<String, Object>(2);
        refEntitiyMap.put("entityNum", entity);
        refEntitiyMap.put("appId", appid);
        refEntitiyMap.put("permissionItemId", permissionid);

        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("", true);
        // Stores the entity, app and permission ids as JSON under "TempFileCheckId:" plus the file
        // id, for 7200 seconds.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 120 * 60);
    }
    
    /**
     * Field names match case-insensitively, and only these three fields are translated; all other
     * strings pass through unchanged.
     */
    public String getStringValue(String fieldNumber,String value) {
      if("materialattr".equalsIgnoreCase(fieldNumber) 
              || "entryentity.requirebillstatus".equalsIgnoreCase(fieldNumber)
              || "entrymode".equalsIgnoreCase(fieldNumber)) {
        return getCombValueName(fieldNumber,value);
      }else {
        return value;
      }
    }
    /**
     * Maps a coded value to a localized label, e.g. materialattr "10030" returns resource text
     * _33. Unknown codes come back unchanged, and a field outside the three handled ones gets "".
     */
    public String getCombValueName(String fieldNumber,String value) {
        if("materialattr".equalsIgnoreCase(fieldNumber)) {
            String attr = "";
            switch(value) {
            case "10020" :
                attr = ResManager.loadKDString("虚拟件","EcoEffectRangeDataExportProgressPlugin_36", SYSTEM, new Object[0]);
                break;
            case "10030" :
                attr =  ResManager.loadKDString("自制件","EcoEffectRangeDataExportProgressPlugin_33", SYSTEM, new Object[0]);
                break;
            case "10040" :
                attr = ResManager.loadKDString("外购件","EcoEffectRangeDataExportProgressPlugin_34", SYSTEM, new Object[0]);
                break;
            case "10050" :
                attr = ResManager.loadKDString("委外件","EcoEffectRangeDataExportProgressPlugin_35", SYSTEM, new Object[0]);
                break;
            case "10060" :
                attr = ResManager.loadKDString("内协件","EcoEffectRangeDataExportProgressPlugin_37", SYSTEM, new Object[0]);
                break;
             default: 
               attr = value;
            }
            return attr;
         }
        //entryentity.requirebillstatus
        if("entryentity.requirebillstatus".equalsIgnoreCase(fieldNumber)) {
            String status = "";
            // Status codes A to D each map to their own label; any other code is kept as is.
            switch(value) {
              case "A" :
                  status = ResManager.loadKDString("暂存","EcoEffectRangeDataExportProgressPlugin_38", SYSTEM, new Object[0]);
                  break;
              case "B" :
                  status =  ResManager.loadKDString("已提交","EcoEffectRangeDataExportProgressPlugin_39", SYSTEM, new Object[0]);
                  break;
              case "C" :
                  status = ResManager.loadKDString("已审核","EcoEffectRangeDataExportProgressPlugin_40", SYSTEM, new Object[0]);
                  break;
              case "D" :
                  status = ResManager.loadKDString("作废","EcoEffectRangeDataExportProgressPlugin_41", SYSTEM, new Object[0]);
                  break;
               default: 
                 status= value;
            }
            return status;
        }
        //行标识
        if("entrymode".equalsIgnoreCase(fieldNumber)) {
            String entrymodename = "";
            // Only A, B, C and E are mapped, so a code like D falls to the default and is exported
            // unchanged.
            switch(value) {
              case "A":
                  entrymodename = ResManager.loadKDString("新增","EcoEffectRangeDataExportProgressPlugin_42", SYSTEM, new Object[0]);
                  break;
              case "B": 
                  entrymodename = ResManager.loadKDString("变更前","EcoEffectRangeDataExportProgressPlugin_43", SYSTEM, new Object[0]);
                  break;
              case "C": 
                  entrymodename = ResManager.loadKDString("变更后","EcoEffectRangeDataExportProgressPlugin_44", SYSTEM, new Object[0]);
                  break;
              case "E": 
                  entrymodename = ResManager.loadKDString("失效","EcoEffectRangeDataExportProgressPlugin_45", SYSTEM, new Object[0]);
                  break;
             default: 
               entrymodename = value;
            }
            return entrymodename;
        }
        // getStringValue calls this only for the three fields handled above, so that path never
        // returns this empty string.
        return "";
    }
}
