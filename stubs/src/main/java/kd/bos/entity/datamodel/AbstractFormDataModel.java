// Stand-in for the host platform's form data model: one DynamicObject with its entries; changes go to the listeners.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Metadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AbstractFormDataModel implements IDataModel {
    protected final String entityId;
    protected DynamicObject dataEntity;
    protected final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Set<String> changedFields = new LinkedHashSet<>();
    private int initDepth;
    private boolean dataChanged;

    public AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    public void createNewData() {
        createNewData(BusinessDataServiceHelper.newDynamicObject(entityId));
    }

    public void createNewData(DynamicObject data) {
        dataEntity = data;
        currentRows.clear();
        dataChanged = false;
    }

    public void load(Object pk) {
        createNewData(BusinessDataServiceHelper.loadSingle(pk, entityId));
    }

    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public IDataEntityProperty getProperty(String key) {
        DynamicObject owner = owner(key, -1, -1);
        DynamicObjectType t = owner == null ? dataEntity.getDataEntityType() : owner.getDataEntityType();
        IDataEntityProperty p = t.getProperty(key);
        return p != null ? p : t.addProperty(key);
    }

    // ---- entries: an entry not on the header is a sub-entry of the entry that holds it in the metadata ----

    private String parentEntry(String entry) {
        return parentEntry(Metadata.entity(entityId), null, entry);
    }

    private static String parentEntry(JSONObject meta, String self, String entry) {
        JSONObject entries = meta == null ? null : meta.getJSONObject("entries");
        if (entries == null) {
            return null;
        }
        if (entries.containsKey(entry)) {
            return self == null ? "" : self;
        }
        for (String e : entries.keySet()) {
            String p = parentEntry(entries.getJSONObject(e), e, entry);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    private List<String> entryNames() {
        List<String> names = new ArrayList<>();
        collect(Metadata.entity(entityId), names);
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && !names.contains(p.getName())) {
                names.add(p.getName());
            }
        }
        return names;
    }

    private static void collect(JSONObject meta, List<String> names) {
        JSONObject entries = meta == null ? null : meta.getJSONObject("entries");
        if (entries != null) {
            for (String e : entries.keySet()) {
                names.add(e);
                collect(entries.getJSONObject(e), names);
            }
        }
    }

    private DynamicObjectCollection entry(String entry, int parentRow) {
        String parent = parentEntry(entry);
        if (parent == null || parent.isEmpty()) {
            return dataEntity.getDynamicObjectCollection(entry);
        }
        DynamicObjectCollection pc = entry(parent, -1);
        int row = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parent);
        if (pc.isEmpty()) {
            return new DynamicObjectCollection(null, null);
        }
        return pc.get(Math.max(0, Math.min(row, pc.size() - 1))).getDynamicObjectCollection(entry);
    }

    /** The entry that holds a field, or null for the header. */
    private String entryOf(String key) {
        if (dataEntity.getDataEntityType().getProperty(key) != null) {
            return null;
        }
        for (String e : entryNames()) {
            DynamicObjectCollection c = entry(e, -1);
            DynamicObjectType t = c.getDynamicObjectType();
            JSONObject refs = entryMeta(Metadata.entity(entityId), e);
            if (t != null && t.getProperty(key) != null || refs != null && refs.containsKey(key)) {
                return e;
            }
        }
        return null;
    }

    private static JSONObject entryMeta(JSONObject meta, String entry) {
        JSONObject entries = meta == null ? null : meta.getJSONObject("entries");
        if (entries == null) {
            return null;
        }
        if (entries.containsKey(entry)) {
            return entries.getJSONObject(entry).getJSONObject("refs");
        }
        for (String e : entries.keySet()) {
            JSONObject r = entryMeta(entries.getJSONObject(e), entry);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** The data entity that holds a field at a row: the header, or a row of the field's entry. */
    private DynamicObject owner(String key, int row, int parentRow) {
        String e = entryOf(key);
        if (e == null) {
            List<String> names = row < 0 ? null : entryNames();
            if (names == null || names.isEmpty()) {
                return dataEntity;
            }
            e = names.get(0);
        }
        DynamicObjectCollection c = entry(e, parentRow);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(e);
        return r >= 0 && r < c.size() ? c.get(r) : null;
    }

    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    public Object getValue(String key, int row, int parentRow) {
        DynamicObject o = owner(key, row, parentRow);
        return o == null ? null : o.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject o = owner(key, row, parentRow);
        if (o == null) {
            return;
        }
        Object old = o.get(key);
        o.set(key, value);
        Object now = o.get(key);
        if (Objects.equals(old, now)) {
            return;
        }
        dataChanged = true;
        changedFields.add(key);
        if (initDepth == 0) {
            int r = o == dataEntity ? -1 : (row >= 0 ? row : getEntryCurrentRowIndex(entryOf(key)));
            PropertyChangedArgs args = new PropertyChangedArgs(o.getDataEntityType().getProperty(key),
                    new ChangeData[] {new ChangeData(r, o, old, now, parentRow)});
            fire(l -> l.propertyChanged(args));
        }
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return entry(entry, -1);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryRowEntity(entry, row, -1);
    }

    public DynamicObject getEntryRowEntity(String entry, int row, int parentRow) {
        DynamicObjectCollection c = entry(entry, parentRow);
        return row >= 0 && row < c.size() ? c.get(row) : null;
    }

    public int getEntryRowCount(String entry) {
        return entry(entry, -1).size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        Integer r = currentRows.get(entry);
        return r != null ? r : (entry != null && getEntryRowCount(entry) > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public int createNewEntryRow(String entry) {
        return insertRows(entry, -1, 1)[0];
    }

    public int createNewEntryRow(String entry, DynamicObject row) {
        return createNewEntryRow(entry, -1, row);
    }

    public int createNewEntryRow(String entry, int row, DynamicObject data) {
        DynamicObjectCollection c = entry(entry, -1);
        int at = row < 0 || row > c.size() ? c.size() : row;
        c.add(at, data);
        renumber(c);
        afterAdd(entry, new int[] {at});
        return at;
    }

    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        beginInit();
        int[] rows = insertRows(entry, -1, setter.getCount());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject o = entry(entry, -1).get(rows[i]);
            setter.getRow(i).forEach(o::set);
        }
        endInit();
        return rows;
    }

    public int insertEntryRow(String entry, int row) {
        return insertRows(entry, row, 1)[0];
    }

    public int[] appendEntryRow(String entry, int row, int count) {
        return insertRows(entry, row + 1, count);
    }

    private int[] insertRows(String entry, int at, int count) {
        DynamicObjectCollection c = entry(entry, -1);
        int start = at < 0 || at > c.size() ? c.size() : at;
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject o = c.addNew();
            if (start + i != c.size() - 1) {
                c.remove(c.size() - 1);
                c.add(start + i, o);
            }
            rows[i] = start + i;
        }
        renumber(c);
        currentRows.put(entry, count > 0 ? rows[count - 1] : getEntryCurrentRowIndex(entry));
        afterAdd(entry, rows);
        return rows;
    }

    private void afterAdd(String entry, int[] rows) {
        dataChanged = true;
        if (initDepth > 0) {
            return;
        }
        DynamicObjectCollection c = entry(entry, -1);
        RowDataEntity[] rds = Arrays.stream(rows).mapToObj(r -> new RowDataEntity(r, c.get(r))).toArray(RowDataEntity[]::new);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entry), rds);
        fire(l -> l.afterAddRow(args));
    }

    private static void renumber(DynamicObjectCollection c) {
        for (int i = 0; i < c.size(); i++) {
            c.get(i).set("seq", i + 1);
        }
    }

    private void fire(Consumer<IDataModelChangeListener> event) {
        new ArrayList<>(listeners).forEach(event);
    }

    private EntryProp entryProp(String entry) {
        DynamicObjectCollection c = entry(entry, -1);
        return new EntryProp(entry, c.getDynamicObjectType());
    }

    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    public void deleteEntryRows(String entry, int[] rows) {
        if (initDepth == 0) {
            BeforeDeleteEntryEventArgs before = new BeforeDeleteEntryEventArgs(this, rows);
            fire(l -> l.beforeDeleteEntry(before));
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection c = entry(entry, -1);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < c.size()) {
                c.remove(sorted[i]);
            }
        }
        renumber(c);
        currentRows.put(entry, c.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entry), c.size() - 1));
        dataChanged = true;
        if (initDepth == 0) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(entryProp(entry), sorted);
            fire(l -> l.afterDeleteRow(args));
        }
    }

    public void deleteEntryData(String entry) {
        entry(entry, -1).clear();
        currentRows.put(entry, -1);
        dataChanged = true;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * The body is empty in this stub, so nothing is written anywhere, whereas the platform's model
     * saves its current data to the form's page cache here.
     */
    public void updateCache() {
    }

    /**
     * The body is empty in this stub and the rows are ignored, whereas the platform writes the
     * given entry rows to the form's page cache.
     */
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            changedFields.clear();
        }
    }

    public String getChangeDesc() {
        return String.join(",", changedFields);
    }

    /** An entry that the form's data holds or its metadata names. */
    public List<String> getEntryNames() {
        return entryNames();
    }
}
