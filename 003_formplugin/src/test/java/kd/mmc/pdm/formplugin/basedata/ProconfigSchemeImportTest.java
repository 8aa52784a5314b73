/*
 * Writes a small workbook with Apache POI and imports it into pdm_proconfigscheme through the
 * console host. It then checks the saved scheme and the refusals for each row. Rows with an empty
 * number continue the scheme above them, so SCH-9 spans three sheet rows and gets three feature
 * rows. The file's bytes are compared before and after the import, and the saved pk is taken from
 * the output to reopen the record.
 */
package kd.mmc.pdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.Console;

/** Job 28: a scheme is imported from an .xlsx; feature ids, value ids and names and the configuration type are filled in, bad rows refused. */
class ProconfigSchemeImportTest {
    @Test
    void importFillsFeaturesAndRefusesBadRows() throws Exception {
        // Import row numbers count schemes, not sheet rows: SCH-9 is row 1, SCH-8 row 2, SCH-7 row
        // 3 and SCH-6 row 4. The name "wrong" given for R should be replaced by the stored name.
        String[][] cells = {
            {"number", "name", "masterid", "bomexpandconfig", "featureinfo.featuretype", "featureinfo.subentryentity.featureid",
                "featureinfo.subentryentity.featurevalue", "featureinfo.subentryentity.featurevaluename", "isdealresult"},
            {"SCH-9", "Bike", "P-100", "EX-1", "FT-1", "COLOR", "R", "wrong"},
            {"", "", "", "", "", "", "B", ""},
            {"", "", "", "", "", "SIZE", "", ""},
            {"SCH-8", "Knob", "P-300", "", "", "", "", ""},
            {"SCH-7", "Bike 2", "P-100", "EX-1", "FT-1", "COLOR", "X", ""},
            {"SCH-6", "Bike 3", "P-100", "EX-2", "", "", "", "", "FALSE"}};
        File file = Files.createTempFile("scheme", ".xlsx").toFile();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            // Every cell is written as text, including FALSE, and rows shorter than the header
            // leave the trailing cells absent.
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
            wb.write(out);
        }
        Console c = new Console("basedata/schemeimport.json");
        byte[] given = Files.readAllBytes(file.toPath());
        String out = c.exec("import pdm_proconfigscheme " + file);
        assertArrayEquals(given, Files.readAllBytes(file.toPath()), "the workbook is read, not rewritten");
        file.delete();
        // Reopened, the saved scheme shows its feature rows under their feature type.
        String pk = out.replaceAll("(?s).*saved as pdm_proconfigscheme (\\d+).*", "$1");
        String reopened = c.exec("open pdm_proconfigscheme " + pk);
        assertTrue(reopened.contains("featuretype=FT-1") && reopened.contains("subentryentity: 3 row(s)")
                && reopened.contains("featureid=COLOR") && reopened.contains("featurevalue=B, featurevaluename=Blue")
                && reopened.contains("featureid=SIZE"), reopened);
        assertTrue(out.contains("import row 1 saved as pdm_proconfigscheme") && out.contains("\"configtype\":\"2\""), out);
        // R gets the name Red and numeric ids, while B from the continuation row is expected with
        // feature id "31" as text and no value id.
        assertTrue(out.contains("\"featurevalue\":\"R\",\"featurevaluename\":\"Red\",\"featurenumberid\":31,\"featurevalueid\":311}")
                && out.contains("{\"featurevalue\":\"B\",\"featurenumberid\":\"31\",\"featurevaluename\":\"Blue\"}"), out);
        // Refusal texts carry the import row number: SCH-8 fails on its feature-part material
        // P-300, and SCH-7 on X, which COLOR lacks.
        assertTrue(out.contains("import row 2 refused: 物料“P-300”为特征件，不允许引入。"), out);
        assertTrue(out.contains("import row 3 refused: 特征定义“COLOR”中不存在特征值“X”，请修改。"), out);
        // a component-selection BOM expand setting needs the generate-details flag
        assertTrue(out.contains("import row 4 refused: 物料“P-100”的“配置方式”为“组件选配”，“生成组件明细”必须为“是”。"), out);
    }
}
