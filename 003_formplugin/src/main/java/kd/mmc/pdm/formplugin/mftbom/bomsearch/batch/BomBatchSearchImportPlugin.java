/*
 * Dialog plugin that collects batch BOM search input from Excel for its parent form. The parent's
 * "bombatchquerytype" custom parameter picks forward or backward mode, which sets the template's
 * file name, header captions and whether a red tip row is added. The download button builds a
 * one-sheet xlsx, saves it to the temp file cache and sends its URL to the browser. Each upload is
 * fetched back from the temp cache and parsed by BomBatchImportUtils.dealWorkbookDatas, with the
 * result kept in the page cache under "excelimportdata". The OK button needs that entry, so an
 * upload must come first; it returns the entry to the parent and closes the dialog.
 */
package kd.mmc.pdm.formplugin.mftbom.bomsearch.batch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BomBatchSearchImportPlugin extends AbstractFormPlugin implements UploadListener {
    private static final String BTNDOWNLOAD = "btndownload";
    private static final String BTNOK = "imbtnok";
    private static final String FILEIMPORT = "fileimport";
    private static final String EXCELIMPORTDATA = "excelimportdata";
    private static Log log = LogFactory.getLog(BomBatchSearchImportPlugin.class);

    public BomBatchSearchImportPlugin() {
    }

    /**
     * Both buttons are handled in click, and uploads on "fileimport" reach afterUpload; the cast
     * requires that control to be an AttachmentPanel.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"imbtnok", "btndownload"});
        AttachmentPanel attachmentPanel = (AttachmentPanel)this.getControl("fileimport");
        attachmentPanel.addUploadListener(this);
    }

    /**
     * Holds the last parsed upload; it stays null until parsingFiles stores a result.
     */
    private String getExcelDataJsonObject() {
        return (String)this.getView().getPageCache().get("excelimportdata");
    }

    private boolean isBatchForwardSearch() {
        // When the parent sets neither mode value, both checks are false and getEntryHeadNames
        // uses the feature-type header set.
        String type = (String)this.getView().getFormShowParameter().getCustomParam("bombatchquerytype");
        return "bombatchforwardsearch".equalsIgnoreCase(type);
    }

    private boolean isBatchBackSearch() {
        String type = (String)this.getView().getFormShowParameter().getCustomParam("bombatchquerytype");
        return "bombatchbacksearch".equalsIgnoreCase(type);
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control con = (Control)evt.getSource();
        String key = con.getKey();
        if ("imbtnok".equals(key)) {
            String excelData = this.getExcelDataJsonObject();
            // Blocks confirmation until an upload has been parsed, including when the last parse
            // stored an empty result.
            if (StringUtils.isEmpty(excelData)) {
                this.getView().showTipNotification(ResManager.loadKDString("未获取到Excel数据,请先上传Excle文件。", "BomBatchSearchImportPlugin_0", "mmc-pdm-formplugin", new Object[0]));
                return;
            }

            IFormView view = this.getView();
            FormShowParameter showParam = view.getFormShowParameter();
            // The returned map keeps the parent's custom parameters, including the query type, and
            // adds the parsed data that the search form's closedCallBack reads.
            Map<String, Object> param = showParam.getCustomParams();
            param.put("excelimportdata", excelData);
            view.returnDataToParent(param);
            view.close();
        } else if ("btndownload".equals(key)) {
            this.downExcelModel();
        }

    }

    private void downExcelModel() {
        String excelName = "";
        if (this.isBatchForwardSearch()) {
            excelName = ResManager.loadKDString("BOM批量正查数据输入模板.xlsx", "BomBatchSearchImportPlugin_1", "mmc-pdm-formplugin", new Object[0]);
        } else if (this.isBatchBackSearch()) {
            excelName = ResManager.loadKDString("BOM批量反查数据输入模板.xlsx", "BomBatchSearchImportPlugin_2", "mmc-pdm-formplugin", new Object[0]);
        }

        this.createExcel(excelName, this.getEntryHeadNames());
    }

    public void afterUpload(UploadEvent evt) {
        // Each entry is read as a map with "type" and "url" keys, and the files are parsed in
        // order, each storing its result in turn.
        Object[] urls = evt.getUrls();
        int urlCount = urls.length;

        for(int i = 0; i < urlCount; ++i) {
            Object url = urls[i];
            Map<String, Object> map = (Map)url;
            this.parsingFiles((String)map.get("type"), (String)map.get("url"));
        }

    }

    private void parsingFiles(String type, String fileUrl) {
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = null;

        try {
            // the uploaded file's temp cache keys are carried in the url's query string
            String[] queryParams = (new URL(fileUrl)).getQuery().split("&");
            Map<String, String> downloadFileParams = new HashMap(1);
            String[] params = queryParams;
            int paramCount = queryParams.length;

            // Each pair is split on "=", so a query of configKey=abc&id=7 gives configKey to abc
            // and id to 7, the two values used to look the file up in the temp cache.
            for(int i = 0; i < paramCount; ++i) {
                String queryParam = params[i];
                String[] keyValue = queryParam.split("=");
                downloadFileParams.put(keyValue[0], keyValue[1]);
            }

            String queryType = (String)this.getView().getFormShowParameter().getCustomParam("bombatchquerytype");
            // The data from an earlier upload is passed to dealWorkbookDatas together with the new
            // stream and the query type.
            String oldExcelData = this.getExcelDataJsonObject();
            TempFileCacheDownloadable.Content content = downLoad.get((String)downloadFileParams.get("configKey"), (String)downloadFileParams.get("id"));
            // When the temp cache returns no content the file is skipped without a message, and
            // the finally block has no stream to close.
            if (content == null) {
                return;
            }

            inputStream = content.getInputStream();
            Map<String, String> resultMap = BomBatchImportUtils.dealWorkbookDatas(inputStream, oldExcelData, queryType);
            String errorString = resultMap.get("errorString") == null ? "" : (String)resultMap.get("errorString");
            // On an error the message is shown and the page cache keeps whatever earlier upload it
            // held.
            if (!kd.bos.util.StringUtils.isEmpty(errorString)) {
                this.getView().showTipNotification(errorString);
                return;
            }

            // A missing result is stored as an empty string, which the OK button treats as no
            // data.
            this.getView().getPageCache().put("excelimportdata", resultMap.get("resultString") == null ? "" : (String)resultMap.get("resultString"));
        } catch (Exception ex) {
            // Failures reading the URL, the cache or the workbook are rethrown as a KDBizException
            // whose code and message are both the original message.
            throw new KDBizException(new ErrorCode(ex.getMessage(), ex.getMessage()), new Object[]{ex});
        } finally {
            // Once opened, the stream is closed on every path; a failure to close is only logged,
            // so it cannot replace the parse result or the original error.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    log.error(ex);
                }
            }

        }

    }

    private String[] getEntryHeadNames() {
        // Both modes give five columns in the same order except the second, which is the configure
        // code for forward search and the feature type otherwise; the template's column order
        // follows this array.
        return this.isBatchForwardSearch() ? new String[]{this.getQueryMaterialHeadName(), this.getQueryConfigureCodeHeadName(), this.getQueryBomVersionHeadName(), this.getQueryInsteadNumHeadName(), this.getQueryQtyHeadName()} : new String[]{this.getQueryMaterialHeadName(), this.getQueryFeatureTypeHeadName(), this.getQueryBomVersionHeadName(), this.getQueryInsteadNumHeadName(), this.getQueryQtyHeadName()};
    }

    private String getQueryMaterialHeadName() {
        return ResManager.loadKDString("物料编码", "BomBatchSearchImportPlugin_3", "mmc-pdm-formplugin", new Object[0]);
    }

    private String getQueryFeatureTypeHeadName() {
        return ResManager.loadKDString("特征类.编码", "BomBatchSearchImportPlugin_4", "mmc-pdm-formplugin", new Object[0]);
    }

    private String getQueryBomVersionHeadName() {
        return ResManager.loadKDString("版本号.编码", "BomBatchSearchImportPlugin_5", "mmc-pdm-formplugin", new Object[0]);
    }

    private String getQueryInsteadNumHeadName() {
        return ResManager.loadKDString("替代号", "BomBatchSearchImportPlugin_6", "mmc-pdm-formplugin", new Object[0]);
    }

    private String getQueryQtyHeadName() {
        return ResManager.loadKDString("需求数量", "BomBatchSearchImportPlugin_7", "mmc-pdm-formplugin", new Object[0]);
    }

    private String getQueryConfigureCodeHeadName() {
        return ResManager.loadKDString("配置号", "BomBatchSearchImportPlugin_8", "mmc-pdm-formplugin", new Object[0]);
    }

    private void createExcel(String excelName, String[] entryHeadNames) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Throwable primaryException = null;

            try {
                XSSFWorkbook workbook = new XSSFWorkbook();
                CellStyle cellStyle = workbook.createCellStyle();
                XSSFCell cell = null;
                // One centered, solid-filled style is shared by every header cell.
                cellStyle.setAlignment(HorizontalAlignment.CENTER);
                cellStyle.setFillForegroundColor((short)13);
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                XSSFSheet sheet = workbook.createSheet(ResManager.loadKDString("批量导入数据", "BomBatchSearchImportPlugin_9", "mmc-pdm-formplugin", new Object[0]));
                XSSFRow row = sheet.createRow(0);

                for(int i = 0; i < entryHeadNames.length; ++i) {
                    // POI measures column width in 1/256ths of a character, so 7000 is about 27
                    // characters.
                    sheet.setColumnWidth(i, 7000);
                    cell = row.createCell(i, CellType.STRING);
                    cell.setCellValue(entryHeadNames[i]);
                    cell.setCellStyle(cellStyle);
                }

                if (this.isBatchBackSearch()) {
                    this.createSheetTips(sheet, row, workbook);
                }

                // The workbook is written to memory, wrapped as an input stream and saved under
                // excelName with 7200 passed as its lifetime. The returned URL is handed to the
                // view for download.
                workbook.write(byteArrayOutputStream);
                InputStream stream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                String url = tempFileCache.saveAsUrl(excelName, stream, 7200);
                this.getView().download(url);
            } catch (Throwable t) {
                primaryException = t;
                throw t;
            } finally {
                if(byteArrayOutputStream != null) {
                    if(primaryException != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        byteArrayOutputStream.close();
                    }
                }

            }
        } catch (IOException ex) {
            log.error(ex);
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            log.error(ex);
            throw new RuntimeException(ex);
        }
    }

    private void createSheetTips(XSSFSheet sheet, XSSFRow row, XSSFWorkbook workbook) {
        // Row index 8 is the ninth row, leaving seven blank rows under the header; the tip goes in
        // its first cell in a red font.
        XSSFRow tipRow = sheet.createRow(8);
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        CellStyle newStyle = workbook.createCellStyle();
        newStyle.setFont(font);
        Cell cell = tipRow.createCell(0);
        cell.setCellStyle(newStyle);
        cell.setCellValue(this.getBackSearchExcelTips());
    }

    private String getBackSearchExcelTips() {
        return BomBatchImportUtils.getBackSearchExcelTips();
    }
}
