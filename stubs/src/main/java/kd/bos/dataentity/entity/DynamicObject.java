// Stand-in for the host platform's data entity: values keyed by property name, typed by a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

public class DynamicObject implements java.io.Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObject(DynamicObjectType type, boolean initialize) {
        this(type);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** Starts setting values without change events (the stand-in fires none here). */
    public void beginInit() {
    }

    public void endInit() {
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(IDataEntityProperty p) {
        return p == null ? null : get(p.getName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            // a reference's id, as "field_id"
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (p == null) {
            int dot = name.indexOf('.');
            Object head = dot > 0 ? get(name.substring(0, dot)) : null;
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        Object v = values.get(p.getName());
        if (v == null && p.getDefaultValue() != null) {
            return p.getDefaultValue();
        }
        if (v == null && p.getDynamicCollectionItemPropertyType() != null) {
            v = p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(p.getDynamicCollectionItemPropertyType(), this)
                    : new DynamicObjectCollection(p.getDynamicCollectionItemPropertyType(), this);
            values.put(p.getName(), v);
        } else if (v != null && p instanceof BasedataProp && !(v instanceof DynamicObject)) {
            v = Store.ref(((BasedataProp) p).getBaseEntityId(), v);
            values.put(p.getName(), v);
        }
        return v;
    }

    /** The stored value as set, a reference left as its id (used by the store). */
    public Object getRaw(String name) {
        DynamicProperty p = type.getProperty(name);
        return p == null ? null : values.get(p.getName());
    }

    public void set(IDataEntityProperty p, Object value) {
        set(p.getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        // An unknown name adds a property to the type instead of failing, unlike the platform's
        // DynamicObject, which throws for a property its type lacks.
        if (p == null) {
            if (value instanceof DynamicObjectCollection) {
                p = new EntryProp(name, ((DynamicObjectCollection) value).getDynamicObjectType());
            } else if (value instanceof DynamicObject && ((DynamicObject) value).type instanceof MainEntityType) {
                p = new BasedataProp(name, ((DynamicObject) value).type.getName());
            } else {
                p = new DynamicProperty(name);
            }
            p = type.registerProperty(p);
        } else if (p.getClass() == DynamicProperty.class && value instanceof DynamicObject
                && ((DynamicObject) value).type instanceof MainEntityType) {
            p = type.replaceProperty(new BasedataProp(p.getName(), ((DynamicObject) value).type.getName()));
        }
        if (p instanceof MulBasedataProp && value != null && !(value instanceof DynamicObjectCollection)) {
            // ids as a number, "1,2" text or a list become rows of the multi-select reference
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(p.getDynamicCollectionItemPropertyType(), this);
            for (String id : String.valueOf(value).replaceAll("[\\[\\]\\s]", "").split(",")) {
                if (!id.isEmpty()) {
                    rows.addNew().set("fbasedataid", Long.valueOf(id));
                }
            }
            value = rows;
        } else if (p instanceof MulBasedataProp && value instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) value).stream().anyMatch(r -> !r.containsProperty("fbasedataid"))) {
            // referenced objects themselves become the rows' "fbasedataid"
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(p.getDynamicCollectionItemPropertyType(), this);
            for (DynamicObject o : (DynamicObjectCollection) value) {
                rows.addNew().set("fbasedataid", o.containsProperty("fbasedataid") ? o.get("fbasedataid") : o);
            }
            value = rows;
        }
        if (value instanceof DynamicObjectCollection && p.getDynamicCollectionItemPropertyType() != null) {
            DynamicObjectCollection c = (DynamicObjectCollection) value;
            c.setParent(this);
            for (DynamicObject row : c) {
                row.parent = this;
            }
        } else if (p instanceof BasedataProp && isEmptyRef(value)) {
            value = null;
        }
        values.put(p.getName(), value);
    }

    private static boolean isEmptyRef(Object v) {
        return v == null || "".equals(v) || "0".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0);
    }

    public Object getPkValue() {
        Object v = get("id");
        return v == null ? Long.valueOf(0L) : v;
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return Store.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        if (type.getProperty(name) == null) {
            type.registerProperty(new EntryProp(name, new DynamicObjectType(name)));
        }
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString ls = new LocaleString(v == null ? null : toStr(v));
        if (v != null) {
            values.put(type.getProperty(name).getName(), ls);
        }
        return ls;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(String.valueOf(type.getName())).append('{');
        for (IDataEntityProperty p : type.getProperties().toArray(new IDataEntityProperty[0])) {
            if (values.containsKey(p.getName())) {
                b.append(b.charAt(b.length() - 1) == '{' ? "" : ", ").append(p.getName()).append('=').append(values.get(p.getName()));
            }
        }
        return b.append('}').toString();
    }
}
