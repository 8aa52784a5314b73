// Stand-in for the host platform's query filter: property, compare operator and value, with and/or nests.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.host.Store;

public class QFilter implements java.io.Serializable {
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static class QFilterNest implements java.io.Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("and", f));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new QFilterNest("or", f));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /**
     * The flag is ignored here: this stub returns a copy of the direct nests only, never the nests
     * inside them.
     */
    public List<QFilterNest> getNests(boolean includeChildren) {
        return new ArrayList<>(nests);
    }

    public void clearNests() {
        nests.clear();
    }

    public QFilter addFirstNest(QFilter f, String op) {
        nests.add(0, new QFilterNest(op.trim().toLowerCase(), f));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property this filter and its nests read. */
    public List<String> properties() {
        List<String> l = new ArrayList<>();
        l.add(property);
        nests.forEach(n -> l.addAll(n.filter.properties()));
        return l;
    }

    /** Tests a row: the function gives the values a property path has on the row. */
    public boolean test(Function<String, Object> row) {
        boolean r = compare(row.apply(property));
        for (QFilterNest n : nests) {
            r = "or".equals(n.op) ? r || n.filter.test(row) : r && n.filter.test(row);
        }
        return r;
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "is null":
                return isBlank(v);
            case "is not null":
                return !isBlank(v);
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return values().stream().anyMatch(x -> same(v, x));
            case "not in":
                return values().stream().noneMatch(x -> same(v, x));
            case "like":
            case "not like":
                boolean m = v != null && Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q")
                        .replace("_", "\\E.\\Q"), Pattern.DOTALL).matcher(text(v)).matches();
                return "like".equals(cp) == m;
            default:
                Integer c = order(v, value);
                if (c == null) {
                    return false;
                }
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                l.add(java.lang.reflect.Array.get(value, i));
            }
            return l;
        }
        return Arrays.asList(value);
    }

    private static boolean isBlank(Object v) {
        return v == null || text(v).trim().isEmpty();
    }

    static String text(Object v) {
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v instanceof ILocaleString ? String.valueOf(((ILocaleString) v).getLocaleValue()) : String.valueOf(v);
    }

    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b || (a == null ? zero(b) : zero(a));
        }
        Integer c = order(a, b);
        return c != null ? c == 0 : text(a).equals(text(b));
    }

    private static boolean zero(Object v) {
        return v instanceof Number && ((Number) v).doubleValue() == 0;
    }

    /** Compares numbers, dates, booleans and texts; null when either side is null. */
    public static Integer order(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Store.toDate(a).compareTo(Store.toDate(b));
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return text(a).compareTo(text(b));
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(text(v)) || "true".equalsIgnoreCase(text(v));
    }

    private static BigDecimal num(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(text(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The filter as an SQL condition (the DataSet filters take it). */
    @Override
    public String toString() {
        String s;
        if (cp.contains("null")) {
            s = property + " " + cp;
        } else if (cp.contains("in")) {
            StringBuilder b = new StringBuilder();
            for (Object v : values()) {
                b.append(b.length() == 0 ? "" : ",").append(literal(v));
            }
            s = property + " " + cp + " (" + (b.length() == 0 ? "null" : b) + ")";
        } else {
            s = property + " " + cp + " " + literal(value);
        }
        StringBuilder r = new StringBuilder(nests.isEmpty() ? s : "(" + s + ")");
        for (QFilterNest n : nests) {
            r.append(" ").append(n.op.toUpperCase()).append(" (").append(n.filter).append(")");
        }
        return r.toString();
    }

    private static String literal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        if (v instanceof Date) {
            return "'" + new java.sql.Timestamp(((Date) v).getTime()) + "'";
        }
        return v == null ? "null" : "'" + text(v).replace("'", "''") + "'";
    }
}
