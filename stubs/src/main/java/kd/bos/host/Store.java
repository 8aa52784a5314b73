// Stand-in for the host platform's database: the one in-memory store of entity records, and the H2 database for raw SQL.
package kd.bos.host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(100000000L);
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");
    private static Connection h2;

    private Store() {
    }

    /** Loads a data file (a file path or a class-path resource name) into the store and H2. */
    public static synchronized void load(String path) {
        String text;
        try {
            Path p = Path.of(path);
            if (Files.exists(p)) {
                text = Files.readString(p, StandardCharsets.UTF_8);
            } else {
                java.io.InputStream in = Store.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
                if (in == null) {
                    throw new IllegalArgumentException("No data file " + path);
                }
                try (in) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        JSONObject all = JSON.parseObject(text, Feature.OrderedField);
        for (String key : all.keySet()) {
            if ("_context".equals(key)) {
                JSONObject context = all.getJSONObject(key);
                kd.bos.context.RequestContext.set(context.getLongValue("userId"), context.getLongValue("orgId"));
            } else if ("_tables".equals(key)) {
                JSONObject tables = all.getJSONObject(key);
                tables.keySet().forEach(t -> createTable(t, tables.getJSONArray(t)));
            } else {
                for (Object rec : all.getJSONArray(key)) {
                    DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(key));
                    fill(o, (JSONObject) rec);
                    put(o);
                }
            }
        }
        readTables();
    }

    /** Sets a JSON record's fields on the object: arrays of objects become entry rows. */
    public static void fill(DynamicObject o, JSONObject rec) {
        rec.forEach((k, v) -> {
            if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(k);
                for (Object r : (JSONArray) v) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    row.set("seq", rows.size() + 1);
                    fill(row, (JSONObject) r);
                    rows.add(row);
                }
            } else {
                o.set(k, value(k, v));
            }
        });
    }

    public static Object value(String key, Object v) {
        if (v instanceof Integer || v instanceof Long) {
            return "seq".equals(key) ? (Object) ((Number) v).intValue() : (Object) ((Number) v).longValue();
        }
        if (v instanceof JSONObject) {
            OrmLocaleValue l = new OrmLocaleValue();
            ((JSONObject) v).forEach((lk, lv) -> l.put(lk, String.valueOf(lv)));
            return l;
        }
        if (v instanceof String && DATE.matcher((String) v).matches()) {
            return toDate(v);
        }
        return v;
    }

    /** A copy of every stored record, for a transaction to put back when it is rolled back. */
    public static synchronized Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        DATA.forEach((e, m) -> {
            Map<Long, DynamicObject> records = new LinkedHashMap<>();
            m.forEach((id, o) -> records.put(id, CloneUtils.copy(o, false)));
            copy.put(e, records);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        // Only the entity records are put back here; rows that raw SQL wrote to H2 stay, whereas a
        // rolled-back database transaction undoes those writes too.
        DATA.clear();
        DATA.putAll(snapshot);
    }

    /** Empties the store and the H2 database. */
    public static synchronized void reset() {
        DATA.clear();
        EntityMetadataCache.clear();
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.clear();
        execute("DROP ALL OBJECTS");
        readTables();
    }

    /**
     * Entities kept in a table, as their metadata says ("table", "columns": field -> "COLUMN TYPE"): the table is made
     * when missing, and the rows that raw SQL left in it are read into the entity's records (by id; a row without one
     * is skipped).
     */
    public static synchronized void readTables() {
        Metadata.entities().forEach((e, m) -> {
            JSONObject cols = ((JSONObject) m).getJSONObject("columns");
            if (cols == null) {
                return;
            }
            String table = ((JSONObject) m).getString("table");
            List<String> defs = new ArrayList<>();
            cols.values().forEach(d -> defs.add(d.toString()));
            execute("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", defs) + ")");
            try (Statement st = h2().createStatement(); java.sql.ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
                while (rs.next()) {
                    long id = key(rs.getObject(cols.getString("id").split(" ")[0]));
                    if (id == 0L) {
                        continue;
                    }
                    DynamicObject o = get(e, id);
                    if (o == null) {
                        o = new DynamicObject(EntityMetadataCache.getDataEntityType(e));
                    }
                    for (String f : cols.keySet()) {
                        Object v = rs.getObject(cols.getString(f).split(" ")[0]);
                        o.set(f, v instanceof Date ? new Date(((Date) v).getTime()) : v);
                    }
                    put(o);
                }
            } catch (SQLException x) {
                throw new IllegalStateException(x);
            }
        });
    }

    public static long nextId() {
        return SEQ.incrementAndGet();
    }

    static Long key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null || "".equals(id.toString().trim())) {
            return 0L;
        }
        if (!(id instanceof Number) && !id.toString().trim().matches("-?\\d+(\\.\\d*)?")) {
            // a text id (e.g. an entity number): a negative key, apart from the numeric ids
            return -1L - (id.toString().trim().hashCode() & 0x7fffffffL);
        }
        return id instanceof Number ? ((Number) id).longValue() : new BigDecimal(id.toString().trim()).longValue();
    }

    /** The stored records of an entity (the store's own objects: copy before handing out). */
    public static synchronized Collection<DynamicObject> records(String entityId) {
        String[] v = view(entityId);
        if (v != null) {
            List<DynamicObject> l = new ArrayList<>();
            for (DynamicObject p : records(v[0])) {
                p.getDynamicObjectCollection(v[1]).forEach(row -> l.add(viewRecord(entityId, v, p, row)));
            }
            return l;
        }
        Map<Long, DynamicObject> m = DATA.get(entityId);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    public static synchronized DynamicObject get(String entityId, Object id) {
        if (view(entityId) != null) {
            return records(entityId).stream().filter(r -> key(r.getRaw("id")) == key(id)).findFirst().orElse(null);
        }
        Map<Long, DynamicObject> m = DATA.get(entityId);
        return m == null ? null : m.get(key(id));
    }

    /** A copy of the referenced record, or null when the store has none. */
    public static DynamicObject ref(String entityId, Object id) {
        DynamicObject o = get(entityId, id);
        return o == null ? null : CloneUtils.copy(o, false);
    }

    public static synchronized boolean exists(String entityId, Object id) {
        return get(entityId, id) != null;
    }

    /** Saves a copy of the object: new records and rows get ids (also set on the given object), references are kept as ids,
     *  unset fields with a declared default get it. */
    public static synchronized DynamicObject put(DynamicObject o) {
        String[] v = view(o.getDataEntityType().getName());
        if (v != null) {
            return putRow(v, o);
        }
        giveIds(o);
        DynamicObject copy = CloneUtils.copy(o, false);
        toIds(copy);
        DATA.computeIfAbsent(o.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(key(copy.getPkValue()), copy);
        return copy;
    }

    public static synchronized boolean delete(String entityId, Object id) {
        String[] v = view(entityId);
        if (v != null) {
            DynamicObject[] pr = row(v, key(id));
            return pr != null && pr[0].getDynamicObjectCollection(v[1]).remove(pr[1]);
        }
        Map<Long, DynamicObject> m = DATA.get(entityId);
        return m != null && m.remove(key(id)) != null;
    }

    /** {parent entity, entry, parent id field} of a view entity ("viewof": "entity.entry", "parentid": field), else null. */
    public static String[] view(JSONObject meta) {
        String v = meta == null ? null : meta.getString("viewof");
        return v == null ? null : new String[] {v.substring(0, v.indexOf('.')), v.substring(v.indexOf('.') + 1), meta.getString("parentid")};
    }

    private static String[] view(String entityId) {
        return view(Metadata.entity(entityId));
    }

    /** A view record over one entry row: the row's values, its id also as "entryid", its seq as "entryseq", the parent's id. */
    private static DynamicObject viewRecord(String entityId, String[] v, DynamicObject parent, DynamicObject row) {
        DynamicObject r = new DynamicObject(EntityMetadataCache.getDataEntityType(entityId));
        for (IDataEntityProperty p : row.getDataEntityType().getProperties().toArray(new IDataEntityProperty[0])) {
            if (!(row.getRaw(p.getName()) instanceof DynamicObjectCollection)) {
                r.set(p.getName(), row.getRaw(p.getName()));
            }
        }
        r.set("entryid", row.getRaw("id"));
        r.set("entryseq", row.getRaw("seq"));
        r.set(v[2], parent.getRaw("id"));
        return r;
    }

    /** {parent record, entry row} of the stored row with this id, or null. */
    private static DynamicObject[] row(String[] v, long id) {
        for (DynamicObject p : records(v[0])) {
            for (DynamicObject r : p.getDynamicObjectCollection(v[1])) {
                if (key(r.getRaw("id")) == id) {
                    return new DynamicObject[] {p, r};
                }
            }
        }
        return null;
    }

    /** Writes a view record's set values into its entry row (a new row goes to the parent its parent id names). */
    private static DynamicObject putRow(String[] v, DynamicObject o) {
        long id = giveId(o);
        DynamicObject[] pr = row(v, id);
        if (pr == null) {
            DynamicObject p = get(v[0], o.getRaw(v[2]));
            if (p == null) {
                throw new IllegalArgumentException("No " + v[0] + " " + o.getRaw(v[2]) + " for the row " + id);
            }
            DynamicObjectCollection rows = p.getDynamicObjectCollection(v[1]);
            pr = new DynamicObject[] {p, new DynamicObject(rows.getDynamicObjectType())};
            pr[1].set("seq", rows.size() + 1);
            rows.add(pr[1]);
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties().toArray(new IDataEntityProperty[0])) {
            Object x = o.getRaw(p.getName());
            if (x != null && !(x instanceof DynamicObjectCollection) && !Arrays.asList("entryid", "entryseq", v[2]).contains(p.getName())) {
                pr[1].set(p.getName(), x instanceof DynamicObject ? key(x) : x);
            }
        }
        return viewRecord(o.getDataEntityType().getName(), v, pr[0], pr[1]);
    }

    /** The object's id, a new one when it has none; the sequence stays above every id given or stored. */
    private static long giveId(DynamicObject o) {
        if (key(o.getRaw("id")) == 0L) {
            o.set("id", nextId());
        }
        long id = key(o.getRaw("id"));
        SEQ.accumulateAndGet(id, Math::max);
        return id;
    }

    private static void giveIds(DynamicObject o) {
        giveId(o);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties().toArray(new IDataEntityProperty[0])) {
            if (o.getRaw(p.getName()) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) o.getRaw(p.getName())) {
                    giveIds(row);
                }
            }
        }
    }

    private static void toIds(DynamicObject o) {
        for (IDataEntityProperty p : o.getDataEntityType().getProperties().toArray(new IDataEntityProperty[0])) {
            Object v = o.getRaw(p.getName());
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::toIds);
            } else if (p instanceof BasedataProp && v instanceof DynamicObject && key(v) != 0L) {
                o.set(p.getName(), key(v));
            } else if (v == null && p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                // a field left unset keeps its declared default, as a new bill's data holds it from creation
                o.set(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? (s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm") : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    /** The in-memory H2 database that raw SQL and DataSet expressions run on. */
    public static synchronized Connection h2() {
        try {
            if (h2 == null || h2.isClosed()) {
                h2 = DriverManager.getConnection("jdbc:h2:mem:pdm;DB_CLOSE_DELAY=-1", "sa", "");
            }
            return h2;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void execute(String sql) {
        try (Statement st = h2().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static void createTable(String table, JSONArray rows) {
        Set<String> cols = new LinkedHashSet<>();
        rows.forEach(r -> cols.addAll(((JSONObject) r).keySet()));
        List<String> defs = new ArrayList<>();
        for (String c : cols) {
            Object sample = null;
            for (Object r : rows) {
                sample = sample != null ? sample : value(c, ((JSONObject) r).get(c));
            }
            defs.add(c + " " + sqlType(sample));
        }
        execute("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", defs) + ")");
        String ins = "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")";
        try (PreparedStatement ps = h2().prepareStatement(ins)) {
            for (Object r : rows) {
                int i = 1;
                for (String c : cols) {
                    Object v = value(c, ((JSONObject) r).get(c));
                    ps.setObject(i++, v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v);
                }
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(ins + ": " + e.getMessage(), e);
        }
    }

    /** The H2 column type for a Java value. */
    public static String sqlType(Object v) {
        if (v instanceof Long || v instanceof Integer) {
            return "BIGINT";
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return DataType.BigDecimalType.sqlType();
        }
        if (v instanceof Boolean) {
            return "BOOLEAN";
        }
        return v instanceof Date ? "TIMESTAMP" : "VARCHAR";
    }
}
