// Stand-in for the host platform's ORM query engine: select paths, filters and order-by over the store's records.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Select items as {path, alias}: "path [as] alias", comma separated. */
    public static List<String[]> fields(String select) {
        List<String[]> l = new ArrayList<>();
        for (String item : splitTop(select == null ? "" : select)) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            l.add(alias(s));
        }
        return l;
    }

    /** Splits at commas outside parentheses and quotes. */
    public static List<String> splitTop(String s) {
        List<String> l = new ArrayList<>();
        int depth = 0;
        boolean q = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                q = !q;
            } else if (!q && c == '(') {
                depth++;
            } else if (!q && c == ')') {
                depth--;
            } else if (!q && depth == 0 && c == ',') {
                l.add(s.substring(start, i));
                start = i + 1;
            }
        }
        l.add(s.substring(start));
        return l;
    }

    /** {expression, alias}: the alias is the name after "as" or after the last space, else the expression. */
    public static String[] alias(String s) {
        s = s.trim();
        int sp = s.lastIndexOf(' ');
        if (sp > 0 && s.substring(sp + 1).matches("[A-Za-z_]\\w*")) {
            String last = s.substring(sp + 1);
            String head = s.substring(0, sp).trim();
            if (head.toLowerCase().endsWith(" as")) {
                return new String[] {head.substring(0, head.length() - 3).trim(), last};
            }
            char e = head.charAt(head.length() - 1);
            if (!Arrays.asList("end", "asc", "desc", "null", "and", "or", "not", "else", "then").contains(last.toLowerCase())
                    && (e == ')' || e == '\'' || Character.isLetterOrDigit(e) || e == '_')
                    && !head.toLowerCase().matches(".*\\b(case|when|then|else|and|or|not|in|is|like)$")) {
                return new String[] {head, last};
            }
        }
        return new String[] {s, s};
    }

    /** The entry path (outer to inner) that a property path walks on the entity type. */
    static List<String> chainOf(DynamicObjectType t, String path) {
        List<String> chain = new ArrayList<>();
        for (String seg : path.split("\\.")) {
            DynamicProperty p = t.getProperty(seg);
            if (p == null) {
                List<String> sub = find(t, seg);
                if (sub == null) {
                    break;
                }
                for (String e : sub) {
                    chain.add(e);
                    t = t.getProperty(e).getDynamicCollectionItemPropertyType();
                }
                p = t.getProperty(seg);
            }
            if (p.getDynamicCollectionItemPropertyType() == null) {
                break;
            }
            chain.add(seg);
            t = p.getDynamicCollectionItemPropertyType();
        }
        return chain;
    }

    private static List<String> find(DynamicObjectType t, String field) {
        for (IDataEntityProperty p : t.getProperties().toArray(new IDataEntityProperty[0])) {
            DynamicObjectType it = ((DynamicProperty) p).getDynamicCollectionItemPropertyType();
            if (it == null) {
                continue;
            }
            if (it.getProperty(field) != null) {
                return new ArrayList<>(Arrays.asList(p.getName()));
            }
            List<String> sub = find(it, field);
            if (sub != null) {
                sub.add(0, p.getName());
                return sub;
            }
        }
        return null;
    }

    /** One row context (header, entry row, sub-entry row...) per row of the innermost entry the paths name. */
    static List<DynamicObject[]> contexts(String entity, Collection<String> paths, QFilter[] filters, String orderBy,
            List<String> chain) {
        DynamicObjectType t = EntityMetadataCache.getDataEntityType(entity);
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    all.addAll(f.properties());
                }
            }
        }
        List<String[]> order = orders(orderBy);
        order.forEach(o -> all.add(o[0]));
        // The entries the paths name, outer before inner; sibling entries give one row per combination of their rows.
        List<List<String>> cs = new ArrayList<>();
        for (String p : all) {
            cs.add(chainOf(t, p.trim()));
        }
        cs.sort((x, y) -> y.size() - x.size());
        for (List<String> c : cs) {
            c.stream().filter(e -> !chain.contains(e)).forEach(chain::add);
        }
        List<DynamicObject[]> out = new ArrayList<>();
        for (DynamicObject rec : Store.records(entity)) {
            expand(rec, chain, new DynamicObject[] {rec}, out);
        }
        List<String> ch = chain;
        out.removeIf(ctx -> !matches(ctx, ch, filters));
        if (!order.isEmpty()) {
            Comparator<DynamicObject[]> cmp = null;
            for (String[] o : order) {
                Comparator<DynamicObject[]> c = (a, b) -> {
                    Object x = value(a, ch, o[0]);
                    Object y = value(b, ch, o[0]);
                    Integer r = QFilter.order(x, y);
                    r = r != null ? r : x == null ? (y == null ? 0 : -1) : 1;
                    return "desc".equals(o[1]) ? -r : r;
                };
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            out.sort(cmp);
        }
        return out;
    }

    private static void expand(DynamicObject obj, List<String> chain, DynamicObject[] ctx, List<DynamicObject[]> out) {
        int level = ctx.length - 1;
        if (level >= chain.size()) {
            out.add(ctx);
            return;
        }
        for (int k = ctx.length - 1; k >= 0 && (obj == null || obj.getDataEntityType().getProperty(chain.get(level)) == null); k--) {
            obj = ctx[k];
        }
        Object rows = obj == null ? null : obj.getRaw(chain.get(level));
        if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
            DynamicObject[] next = Arrays.copyOf(ctx, ctx.length + 1);
            expand(null, chain, next, out);
            return;
        }
        for (DynamicObject row : (DynamicObjectCollection) rows) {
            DynamicObject[] next = Arrays.copyOf(ctx, ctx.length + 1);
            next[ctx.length] = row;
            expand(row, chain, next, out);
        }
    }

    private static boolean matches(DynamicObject[] ctx, List<String> chain, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(p -> value(ctx, chain, p))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The value of a property path on a row context; a reference read without a sub-field, or its .id, gives its id (0 when empty). */
    static Object value(DynamicObject[] ctx, List<String> chain, String path) {
        DynamicObject obj = ctx[0];
        int level = 0;
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            if (obj == null) {
                return null;
            }
            String seg = segs[i];
            DynamicProperty p = obj.getDataEntityType().getProperty(seg);
            if (p == null) {
                for (int k = level + 1; level >= 0 && k < ctx.length && p == null; k++) {
                    if (ctx[k] != null && ctx[k].getDataEntityType().getProperty(seg) != null) {
                        obj = ctx[k];
                        level = k;
                        p = obj.getDataEntityType().getProperty(seg);
                    }
                }
                if (p == null) {
                    return null;
                }
            }
            if (p.getDynamicCollectionItemPropertyType() != null) {
                if (level < 0 || !chain.contains(p.getName())) {
                    return null;
                }
                level = chain.indexOf(p.getName()) + 1;
                obj = ctx[level];
                if (i == segs.length - 1) {
                    return obj == null ? null : obj.getRaw("id");
                }
                continue;
            }
            Object v = obj.getRaw(seg);
            boolean last = i == segs.length - 1 || p instanceof BasedataProp && i == segs.length - 2 && "id".equals(segs[i + 1]);
            if (p instanceof BasedataProp) {
                if (last) {
                    return v == null ? Long.valueOf(0L) : Store.key(v);
                }
                v = v == null || v instanceof DynamicObject ? v : Store.get(((BasedataProp) p).getBaseEntityId(), v);
            }
            if (last) {
                return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue()
                        : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
            obj = v instanceof DynamicObject ? (DynamicObject) v : null;
            level = -1;
        }
        return null;
    }

    /** Order-by items as {path, asc|desc}. */
    static List<String[]> orders(String orderBy) {
        List<String[]> l = new ArrayList<>();
        if (orderBy != null) {
            for (String s : orderBy.split(",")) {
                String[] w = s.trim().split("\\s+");
                if (!w[0].isEmpty()) {
                    l.add(new String[] {w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
                }
            }
        }
        return l;
    }

    /** Query rows: one DynamicObject per row context, keyed by alias (else by the path as written). */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = fields(select);
        List<String> paths = new ArrayList<>();
        fields.forEach(f -> paths.add(f[0]));
        List<String> chain = new ArrayList<>();
        List<DynamicObject[]> ctxs = contexts(entity, paths, filters, orderBy, chain);
        DynamicObjectType rt = new DynamicObjectType(entity);
        fields.forEach(f -> rt.addProperty(f[1]));
        DynamicObjectCollection out = new DynamicObjectCollection(rt, null);
        for (DynamicObject[] ctx : ctxs) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rt);
            fields.forEach(f -> row.set(f[1], value(ctx, chain, f[0])));
            out.add(row);
        }
        return out;
    }

    /** The stored records (originals) that have a row matching the filters, in order, each once. */
    public static List<DynamicObject> records(String entity, QFilter[] filters, String orderBy, int top) {
        Set<DynamicObject> s = new LinkedHashSet<>();
        for (DynamicObject[] ctx : contexts(entity, new ArrayList<>(), filters, orderBy, new ArrayList<>())) {
            if (top >= 0 && s.size() >= top) {
                break;
            }
            s.add(ctx[0]);
        }
        return new ArrayList<>(s);
    }
}
