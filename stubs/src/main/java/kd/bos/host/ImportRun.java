// Stand-in for the host platform's data import: reads an .xlsx into source rows, runs the form's import events, saves the rows kept.
package kd.bos.host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The first row of the first sheet names the fields: "field", "entry.field" or "entry.subentry.field". A row with a
 * header value starts a record, an entry value a row of that entry, a sub-entry value a row under the last entry row.
 * A reference field's text becomes {number, importprop}; saving finds the record by that property.
 */
final class ImportRun {
    static void run(String formId, String file, Session session) throws Exception {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        FormView v = FormView.open(p, null, session);
        if (v == null) {
            return;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(new File(file), null, true)) {
            Sheet sheet = wb.getSheetAt(0);
            DataFormatter fmt = new DataFormatter();
            Row head = sheet.getRow(0);
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                if (sheet.getRow(r) != null) {
                    addRow(rows, head, sheet.getRow(r), fmt, Metadata.entity(v.entityId));
                }
            }
        }
        v.fire(pl -> pl.initImportData(new InitImportDataEventArgs(v, rows)));
        for (int i = 0; i < rows.size(); i++) {
            BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(v, rows.get(i));
            v.fire(pl -> {
                if (!e.isCancel()) {
                    pl.beforeImportData(e);
                }
            });
            if (e.isCancel()) {
                session.log("import row " + (i + 1) + " refused: " + String.join(" ", e.getCancelMessages()));
                continue;
            }
            DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(v.entityId));
            Store.fill(o, toIds((JSONObject) rows.get(i), Metadata.entity(v.entityId)));
            Store.put(o);
            session.log("import row " + (i + 1) + " saved as " + v.entityId + " " + o.getPkValue() + ": " + rows.get(i));
        }
        v.close();
    }

    private static void addRow(List<Map<String, Object>> rows, Row head, Row row, DataFormatter fmt, JSONObject meta) {
        Map<String, String> cells = new java.util.LinkedHashMap<>();
        java.util.Set<String> groups = new java.util.TreeSet<>((a, b) -> a.split("\\.", -1).length != b.split("\\.", -1).length
                ? a.split("\\.", -1).length - b.split("\\.", -1).length : a.compareTo(b));
        for (int c = 0; c < head.getLastCellNum(); c++) {
            String text = fmt.formatCellValue(row.getCell(c)).trim();
            String path = fmt.formatCellValue(head.getCell(c)).trim();
            if (!text.isEmpty() && !path.isEmpty()) {
                cells.put(path, text);
                groups.add(path.contains(".") ? path.substring(0, path.lastIndexOf('.')) : "");
            }
        }
        if (groups.contains("") || rows.isEmpty()) {
            rows.add(new JSONObject(true));
        }
        JSONObject record = (JSONObject) rows.get(rows.size() - 1);
        for (String g : groups) {
            if (!g.isEmpty()) {
                JSONObject parent = last(record, g.contains(".") ? g.substring(0, g.lastIndexOf('.')) : "");
                String name = g.substring(g.lastIndexOf('.') + 1);
                if (parent.getJSONArray(name) == null) {
                    parent.put(name, new JSONArray());
                }
                parent.getJSONArray(name).add(new JSONObject(true));
            }
        }
        cells.forEach((path, text) -> {
            String[] parts = path.split("\\.");
            JSONObject level = meta;
            for (int i = 0; i < parts.length - 1 && level != null; i++) {
                level = level.getJSONObject("entries") == null ? null : level.getJSONObject("entries").getJSONObject(parts[i]);
            }
            String field = parts[parts.length - 1];
            boolean ref = level != null && level.getJSONObject("refs") != null && level.getJSONObject("refs").containsKey(field);
            Object value = ref ? new JSONObject(new java.util.HashMap<>(Map.of("number", text, "importprop", "number")))
                    : "TRUE".equalsIgnoreCase(text) || "FALSE".equalsIgnoreCase(text) ? (Object) Boolean.valueOf(text) : text;
            last(record, path.contains(".") ? path.substring(0, path.lastIndexOf('.')) : "").put(field, value);
        });
    }

    /** The last row along an entry path ("" is the record), a row being added where an entry is empty. */
    private static JSONObject last(JSONObject record, String path) {
        JSONObject o = record;
        for (String name : path.isEmpty() ? new String[0] : path.split("\\.")) {
            if (o.getJSONArray(name) == null) {
                o.put(name, new JSONArray());
            }
            if (o.getJSONArray(name).isEmpty()) {
                o.getJSONArray(name).add(new JSONObject(true));
            }
            o = o.getJSONArray(name).getJSONObject(o.getJSONArray(name).size() - 1);
        }
        return o;
    }

    /** A copy of the row with each reference replaced by the id of the record it names (left out when none). */
    private static JSONObject toIds(JSONObject row, JSONObject meta) {
        JSONObject out = new JSONObject(true);
        JSONObject refs = meta == null ? null : meta.getJSONObject("refs");
        JSONObject entries = meta == null ? null : meta.getJSONObject("entries");
        row.forEach((k, val) -> {
            if (val instanceof JSONArray) {
                JSONArray rows = new JSONArray();
                ((JSONArray) val).forEach(r -> rows.add(toIds((JSONObject) r, entries == null ? null : entries.getJSONObject(k))));
                out.put(k, rows);
            } else if (val instanceof JSONObject && refs != null && refs.containsKey(k)) {
                JSONObject ref = (JSONObject) val;
                String prop = ref.getString("importprop");
                DynamicObject found = QueryServiceHelper.queryOne(refs.getString(k), "id",
                        new QFilter[] {new QFilter(prop, "=", ref.get(prop))});
                if (found != null) {
                    out.put(k, found.getLong("id"));
                }
            } else {
                out.put(k, val);
            }
        });
        return out;
    }
}
