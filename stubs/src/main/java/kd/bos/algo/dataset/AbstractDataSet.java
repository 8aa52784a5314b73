// Stand-in for the host platform's DataSet implementation: rows in memory; SQL expressions run on the in-memory H2.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Query;
import kd.bos.host.Store;

public class AbstractDataSet implements DataSet {
    private static final AtomicLong TABLES = new AtomicLong();
    private static final List<String> KEYWORDS = Arrays.asList("case", "when", "then", "else", "end", "and", "or",
            "not", "null", "in", "is", "like", "as", "true", "false", "between", "distinct", "asc", "desc");
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public AbstractDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The query rows of a DynamicObjectCollection as a DataSet, column types taken from the values; a column
     *  without values takes its field's type from the rows {@code all} gives (null: text). */
    public static AbstractDataSet of(DynamicObjectCollection objs, Supplier<DynamicObjectCollection> all) {
        List<IDataEntityProperty> ps = objs.getDynamicObjectType().getProperties();
        String[] names = ps.stream().map(IDataEntityProperty::getName).toArray(String[]::new);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : objs) {
            Object[] r = new Object[names.length];
            for (int i = 0; i < r.length; i++) {
                r[i] = o.get(names[i]);
            }
            rows.add(r);
        }
        boolean untyped = IntStream.range(0, names.length).anyMatch(i -> rows.stream().allMatch(r -> r[i] == null));
        return new AbstractDataSet(infer(names, rows, untyped && all != null ? of(all.get(), null).meta : null), rows);
    }

    static RowMeta infer(String[] names, List<Object[]> rows, RowMeta fallback) {
        Field[] fs = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            DataType t = null;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    DataType d = DataType.of(r[i]);
                    t = t == null || t == d ? d : isNum(t) && isNum(d) ? DataType.BigDecimalType : DataType.StringType;
                }
            }
            fs[i] = new Field(names[i], t != null ? t : fallback != null ? fallback.getDataType(i) : DataType.StringType);
        }
        return new RowMeta(fs);
    }

    private static boolean isNum(DataType t) {
        return t == DataType.LongType || t == DataType.IntegerType || t == DataType.BigDecimalType;
    }

    /** Reads a result set into a DataSet; names null takes the column labels in lower case. */
    public static AbstractDataSet read(ResultSet rs, String[] names, int skip) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount() - skip;
        Field[] fs = new Field[n];
        for (int i = 0; i < n; i++) {
            int t = md.getColumnType(i + 1 + skip);
            DataType d = t == Types.BIGINT ? DataType.LongType : t == Types.INTEGER || t == Types.SMALLINT || t == Types.TINYINT
                    ? DataType.IntegerType : t == Types.DECIMAL || t == Types.NUMERIC || t == Types.DOUBLE || t == Types.REAL
                    || t == Types.FLOAT ? DataType.BigDecimalType : t == Types.BOOLEAN ? DataType.BooleanType
                    : t == Types.DATE || t == Types.TIMESTAMP ? DataType.DateType : DataType.StringType;
            fs[i] = new Field(names != null ? names[i] : md.getColumnLabel(i + 1 + skip).toLowerCase(), d);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] r = new Object[n];
            for (int i = 0; i < n; i++) {
                Object v = rs.getObject(i + 1 + skip);
                r[i] = v instanceof Double || v instanceof Float ? new BigDecimal(v.toString()) : v;
            }
            rows.add(r);
        }
        return new AbstractDataSet(new RowMeta(fs), rows);
    }

    /** Runs "SELECT {select} FROM {table} {tail}" on a table of these rows in H2 (_RN: the row number). */
    private <T> T h2(String select, String tail, SqlReader<T> reader) {
        String table = "DS_" + TABLES.incrementAndGet();
        Connection c = Store.h2();
        synchronized (c) {
            try (Statement st = c.createStatement()) {
                StringBuilder def = new StringBuilder("CREATE LOCAL TEMPORARY TABLE " + table + " (\"_RN\" INT");
                RowMeta m = infer(meta.getFieldNames(), rows, meta);
                for (int i = 0; i < m.getFieldCount(); i++) {
                    def.append(", \"C").append(i + 1).append("\" ").append(m.getDataType(i).sqlType());
                }
                st.execute(def.append(")").toString());
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES ("
                        + String.join(",", java.util.Collections.nCopies(m.getFieldCount() + 1, "?")) + ")")) {
                    for (int r = 0; r < rows.size(); r++) {
                        ps.setInt(1, r);
                        for (int i = 0; i < m.getFieldCount(); i++) {
                            Object v = rows.get(r)[i];
                            ps.setObject(i + 2, v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime())
                                    : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                        }
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                String sql = "SELECT " + select + " FROM " + table + " " + tail;
                try (ResultSet rs = st.executeQuery(sql)) {
                    return reader.read(rs);
                } catch (SQLException e) {
                    throw new IllegalStateException("DataSet expression failed: " + select + " " + tail + " on "
                            + meta + ": " + e.getMessage(), e);
                } finally {
                    st.execute("DROP TABLE " + table);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    private interface SqlReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /** The rows in the order of an H2 query that returns their numbers. */
    private AbstractDataSet pick(String tail) {
        List<Object[]> out = h2("\"_RN\"", tail, rs -> {
            List<Object[]> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rows.get(rs.getInt(1)));
            }
            return l;
        });
        return new AbstractDataSet(meta, out);
    }

    /** The expression with this DataSet's fields replaced by their H2 columns. */
    String rw(String expr) {
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < expr.length()) {
            char ch = expr.charAt(i);
            if (ch == '\'') {
                int j = i + 1;
                while (j < expr.length() && (expr.charAt(j) != '\'' || (j + 1 < expr.length() && expr.charAt(j + 1) == '\'' && j++ > 0))) {
                    j++;
                }
                b.append(expr, i, Math.min(j + 1, expr.length()));
                i = j + 1;
            } else if (Character.isLetter(ch) || ch == '_') {
                int j = i;
                while (j < expr.length() && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_' || expr.charAt(j) == '.')) {
                    j++;
                }
                String id = expr.substring(i, j);
                int k = meta.getFieldIndex(id, false);
                b.append(k >= 0 && !expr.substring(j).trim().startsWith("(") ? "\"C" + (k + 1) + "\"" : id);
                i = j;
            } else {
                b.append(ch);
                i++;
            }
        }
        return b.toString().replaceAll("(?i)(!=|<>)\\s*null\\b", " is not null").replaceAll("(?i)=\\s*null\\b", " is null");
    }

    /** The field names an SQL expression reads (identifiers that are not functions or keywords). */
    public static List<String> identifiers(String expr) {
        List<String> l = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("'(?:[^']|'')*'|([A-Za-z_][\\w.]*)(\\s*\\()?").matcher(expr);
        while (m.find()) {
            if (m.group(1) != null && m.group(2) == null && !KEYWORDS.contains(m.group(1).toLowerCase())
                    && !l.contains(m.group(1))) {
                l.add(m.group(1));
            }
        }
        return l;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return new RowImpl(meta, rows.get(pos++));
    }

    public java.util.Iterator<Row> iterator() {
        return this;
    }

    /**
     * Does nothing in this stub, where the rows are plain Java lists; the platform's DataSet frees
     * its resources on close.
     */
    public void close() {
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int count(String field, boolean distinct) {
        int k = meta.getFieldIndex(field);
        return (int) (distinct ? rows.stream().map(r -> r[k]).distinct().count() : rows.size());
    }

    public DataSet filter(String expression) {
        return pick("WHERE " + rw(expression) + " ORDER BY \"_RN\"");
    }

    public DataSet orderBy(String[] fields) {
        StringBuilder b = new StringBuilder();
        for (String f : fields) {
            b.append(b.length() == 0 ? "" : ", ").append(rw(f));
        }
        return pick("ORDER BY " + b + (b.length() == 0 ? "" : ", ") + "\"_RN\"");
    }

    public DataSet select(String fields) {
        return select(new String[] {fields});
    }

    /** Plain fields are copied; any other item is an SQL expression computed in H2. */
    public DataSet select(String... fields) {
        List<String[]> items = new ArrayList<>();
        for (String f : fields) {
            for (String s : Query.splitTop(f)) {
                if (!s.trim().isEmpty()) {
                    items.add(Query.alias(s));
                }
            }
        }
        boolean plain = items.stream().allMatch(a -> meta.getFieldIndex(a[0], false) >= 0);
        Field[] fs = new Field[items.size()];
        if (plain) {
            int[] idx = new int[fs.length];
            for (int i = 0; i < fs.length; i++) {
                idx[i] = meta.getFieldIndex(items.get(i)[0]);
                String name = items.get(i)[0].equals(items.get(i)[1]) ? meta.getField(idx[i]).getName() : items.get(i)[1];
                fs[i] = new Field(name, meta.getDataType(idx[i]));
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] r : rows) {
                Object[] o = new Object[idx.length];
                for (int i = 0; i < idx.length; i++) {
                    o[i] = r[idx[i]];
                }
                out.add(o);
            }
            return new AbstractDataSet(new RowMeta(fs), out);
        }
        StringBuilder b = new StringBuilder();
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            int k = meta.getFieldIndex(items.get(i)[1], false);
            names[i] = items.get(i)[0].equals(items.get(i)[1]) && k >= 0 ? meta.getField(k).getName() : items.get(i)[1];
            b.append(i == 0 ? "" : ", ").append(rw(items.get(i)[0]));
        }
        return h2("\"_RN\", " + b, "ORDER BY \"_RN\"", rs -> read(rs, names, 1));
    }

    public DataSet addField(String expression, String alias) {
        return addFields(new String[] {expression}, new String[] {alias});
    }

    public DataSet addFields(String[] expressions, String[] aliases) {
        List<String> items = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        for (int i = 0; i < expressions.length; i++) {
            items.add(expressions[i] + " AS " + aliases[i]);
        }
        return select(items.toArray(new String[0]));
    }

    public DataSet addNullField(String... fields) {
        Field[] fs = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + fields.length);
        for (int i = 0; i < fields.length; i++) {
            fs[meta.getFieldCount() + i] = new Field(fields[i], DataType.StringType);
        }
        List<Object[]> out = new ArrayList<>();
        rows.forEach(r -> out.add(Arrays.copyOf(r, fs.length)));
        return new AbstractDataSet(new RowMeta(fs), out);
    }

    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows);
        AbstractDataSet o = (AbstractDataSet) other;
        for (Object[] r : o.rows) {
            out.add(Arrays.copyOf(r, meta.getFieldCount()));
        }
        return new AbstractDataSet(meta, out);
    }

    public DataSet union(DataSet[] others) {
        DataSet d = this;
        for (DataSet o : others) {
            d = d.union(o);
        }
        return d;
    }

    public DataSet copy() {
        return new AbstractDataSet(meta, new ArrayList<>(rows));
    }

    public CachedDataSet cache(CacheHint hint) {
        String id = UUID.randomUUID().toString();
        List<Object[]> kept = new ArrayList<>(rows);
        CachedDataSet c = new CachedDataSet() {
            public String getCacheId() {
                return id;
            }

            public RowMeta getRowMeta() {
                return meta;
            }

            public void close() {
                Algo.removeCacheDataSet(id);
            }

            public int getRowCount() {
                return kept.size();
            }

            public List<Row> getList(int fromIndex, int size) {
                List<Row> l = new ArrayList<>();
                for (int i = fromIndex; i < Math.min(kept.size(), fromIndex + size); i++) {
                    l.add(new RowImpl(meta, kept.get(i)));
                }
                return l;
            }

            public DataSet toDataSet(Algo algo, boolean keep) {
                return new AbstractDataSet(meta, new ArrayList<>(kept));
            }
        };
        Algo.putCacheDataSet(c);
        return c;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        List<String> aggs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        return new GroupbyDataSet() {
            public GroupbyDataSet sum(String field) {
                aggs.add("SUM(" + rw(field) + ")");
                names.add(field);
                return this;
            }

            public DataSet finish() {
                StringBuilder g = new StringBuilder();
                List<String> out = new ArrayList<>();
                for (String f : fields) {
                    g.append(g.length() == 0 ? "" : ", ").append(rw(f.trim()));
                    out.add(meta.getField(f.trim()).getName());
                }
                out.addAll(names);
                List<String> sel = new ArrayList<>();
                if (g.length() > 0) {
                    sel.add(g.toString());
                }
                sel.addAll(aggs);
                String[] n = out.toArray(new String[0]);
                String grp = g.length() == 0 ? "" : "GROUP BY " + g + " ORDER BY MIN(\"_RN\")";
                AbstractDataSet d = h2("MIN(\"_RN\"), " + String.join(", ", sel), grp, rs -> read(rs, n, 1));
                return d.retype(AbstractDataSet.this.meta);
            }
        };
    }

    /** Gives columns named like the source's their source type back (H2 widens sums and keys). */
    private AbstractDataSet retype(RowMeta source) {
        Field[] fs = meta.getFields();
        for (int i = 0; i < fs.length; i++) {
            int k = source.getFieldIndex(fs[i].getName(), false);
            DataType t = k >= 0 ? source.getDataType(k) : fs[i].getDataType();
            fs[i].setDataType(t);
            for (Object[] r : rows) {
                r[i] = t == DataType.LongType && r[i] instanceof Number ? (Object) ((Number) r[i]).longValue()
                        : t == DataType.IntegerType && r[i] instanceof Number ? (Object) ((Number) r[i]).intValue() : r[i];
            }
        }
        return this;
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        AbstractDataSet r = (AbstractDataSet) right;
        List<String[]> on = new ArrayList<>();
        List<String[]> sel = new ArrayList<>();
        return new JoinDataSet() {
            public JoinDataSet on(String leftField, String rightField) {
                on.add(new String[] {leftField, rightField});
                return this;
            }

            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                sel.add(leftFields);
                sel.add(rightFields);
                return this;
            }

            public JoinDataSet select(String[] fields) {
                // One list names columns of both sides, in its order: each from the left side when it has it, else the right.
                sel.add(fields);
                return this;
            }

            public DataSet finish() {
                String[] lf = sel.isEmpty() ? meta.getFieldNames() : sel.get(0);
                String[] rf = sel.size() < 2 ? (sel.isEmpty() ? r.meta.getFieldNames() : new String[0]) : sel.get(1);
                Map<List<String>, List<Object[]>> index = new HashMap<>();
                for (Object[] row : r.rows) {
                    index.computeIfAbsent(key(row, r.meta, on, 1), k -> new ArrayList<>()).add(row);
                }
                List<Field> fs = new ArrayList<>();
                List<int[]> src = new ArrayList<>();
                for (int side = 0; side < 2; side++) {
                    for (String f : side == 0 ? lf : rf) {
                        String[] a = Query.alias(f);
                        int sd = side == 0 && sel.size() == 1 && !Arrays.asList(meta.getFieldNames()).contains(a[0]) ? 1 : side;
                        AbstractDataSet d = sd == 0 ? AbstractDataSet.this : r;
                        int k = d.meta.getFieldIndex(a[0]);
                        fs.add(new Field(a[0].equals(a[1]) ? d.meta.getField(k).getName() : a[1], d.meta.getDataType(k)));
                        src.add(new int[] {sd, k});
                    }
                }
                List<Object[]> out = new ArrayList<>();
                for (Object[] row : rows) {
                    List<Object[]> match = index.getOrDefault(key(row, meta, on, 0), new ArrayList<>());
                    // Only LEFT keeps left rows without a match in this stub, while RIGHT and FULL
                    // act as INNER; on the platform, as in SQL, those joins also keep right rows
                    // without a match.
                    if (match.isEmpty() && type == JoinType.LEFT) {
                        match = java.util.Collections.singletonList(null);
                    }
                    for (Object[] m : match) {
                        Object[] o = new Object[src.size()];
                        for (int i = 0; i < o.length; i++) {
                            int[] s = src.get(i);
                            o[i] = s[0] == 0 ? row[s[1]] : m == null ? null : m[s[1]];
                        }
                        out.add(o);
                    }
                }
                return new AbstractDataSet(new RowMeta(fs.toArray(new Field[0])), out);
            }
        };
    }

    private static List<String> key(Object[] row, RowMeta m, List<String[]> on, int side) {
        List<String> k = new ArrayList<>();
        for (String[] o : on) {
            Object v = row[m.getFieldIndex(o[side])];
            k.add(v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : String.valueOf(v));
        }
        return k;
    }

    private static final class RowImpl implements Row {
        private final RowMeta meta;
        private final Object[] values;

        RowImpl(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        public Object get(int index) {
            return values[index];
        }

        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }
}
