// Stand-in for the host platform's entity metadata cache: one type per entity id, built from the project's metadata.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityId) {
        return TYPES.computeIfAbsent(entityId, id -> {
            MainEntityType t = new MainEntityType(id);
            fill(t, Metadata.entity(id), false);
            return t;
        });
    }

    private static void fill(DynamicObjectType t, JSONObject meta, boolean inEntry) {
        // the primary key is a long that reads as 0 until the record is saved
        t.addProperty("id").setDefaultValue(0L);
        if (meta == null) {
            return;
        }
        String[] view = Store.view(meta);
        if (view != null) {
            // a view entity has the fields of the entry rows it shows
            JSONObject pm = Metadata.entity(view[0]);
            pm = pm == null ? null : pm.getJSONObject("entries");
            fill(t, pm == null ? null : pm.getJSONObject(view[1]), false);
        }
        // Plain fields named up front, so the model knows which entry holds them before a row has them;
        // as an object, each with the value it reads as while unset (true/false for a check box, a number, a date as in a data file).
        Object fields = meta.get("fields");
        if (fields instanceof JSONObject) {
            ((JSONObject) fields).forEach((f, d) -> t.addProperty(f)
                    .setDefaultValue(d instanceof Number ? new java.math.BigDecimal(d.toString()) : Store.value(f, d)));
        } else if (fields != null) {
            ((java.util.List<?>) fields).forEach(f -> t.addProperty(String.valueOf(f)));
        }
        JSONObject refs = meta.getJSONObject("refs");
        if (refs != null) {
            refs.forEach((f, e) -> t.registerProperty(new BasedataProp(f, String.valueOf(e))));
        }
        JSONObject mulrefs = meta.getJSONObject("mulrefs");
        if (mulrefs != null) {
            mulrefs.forEach((f, e) -> t.registerProperty(new kd.bos.entity.property.MulBasedataProp(f, String.valueOf(e))));
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String e : entries.keySet()) {
                DynamicObjectType it = new DynamicObjectType(e);
                fill(it, entries.getJSONObject(e), true);
                t.registerProperty(inEntry ? new SubEntryProp(e, it) : new EntryProp(e, it));
            }
        }
    }

    /** Forgets the built types (the store calls this when it is reset). */
    public static void clear() {
        TYPES.clear();
    }
}
