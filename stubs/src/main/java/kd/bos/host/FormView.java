// Stand-in for the host platform's form view: opens a form from the metadata, runs its plug-ins, operations, child forms and confirms.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Keeps an opened form's page in memory for a session. open reads the form's metadata, picks a
 * list, report or plain view, creates the plug-ins the metadata and form config name, and fires
 * initialize, registerListener and preOpenForm in that order. It then adds the page to the
 * session's pages, loads or creates the data and fires the bind events. Messages, notifications,
 * confirms and URLs go to the session log rather than to a client, and answer later delivers the
 * result of the confirm that showConfirm left waiting.
 */
public class FormView implements IFormView {
    protected Session session;
    protected FormShowParameter param;
    protected String formId;
    protected JSONObject meta;
    protected String entityId;
    protected AbstractFormDataModel model;
    protected FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected Object returnData;
    protected boolean closed;

    /** Opens the form that the parameter names, as the platform does; null when the form or a plug-in refused. */
    public static FormView open(FormShowParameter p, FormView parent, Session session) {
        String formId = p.getFormId();
        // a lookup (F7) list is the plain list of its entity; another list shows in the entity's list form
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                && (formId == null || Metadata.form(formId) == null && !"bos_listf7".equals(formId))) {
            formId = listFormOf(((ListShowParameter) p).getBillFormId());
            p.setFormId(formId);
        }
        JSONObject meta = Metadata.form(formId);
        if (meta == null) {
            meta = new JSONObject();
            meta.put("kind", p instanceof ListShowParameter ? "list" : "dynamic");
            meta.put("entity", p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null);
        }
        String kind = meta.getString("kind");
        FormView v = "list".equals(kind) ? new ListView() : "report".equals(kind) ? new ReportView() : new FormView();
        v.session = session;
        v.param = p;
        v.formId = formId;
        v.meta = meta;
        v.entityId = meta.getString("entity") != null ? meta.getString("entity") : formId;
        v.parent = parent;
        p.getPageId(); // the page id is given as the form opens
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
        }
        v.model = new AbstractFormDataModel(v.entityId);
        List<String> classes = new ArrayList<>();
        JSONArray ps = meta.getJSONArray("plugins");
        if (ps != null) {
            ps.forEach(c -> classes.add((String) c));
        }
        for (Plugin pl : p.getFormConfig().getPlugins()) {
            if (pl.isEnabled()) {
                classes.add(pl.getClassName());
            }
        }
        for (String c : classes) {
            try {
                v.plugins.add((AbstractFormPlugin) Class.forName(c).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + c + " of form " + formId, e);
            }
        }
        v.plugins.forEach(pl -> {
            pl.setView(v);
            v.model.addDataModelChangeListener(pl);
        });
        v.plugins.forEach(AbstractFormPlugin::initialize);
        v.plugins.forEach(pl -> pl.registerListener(new EventObject(v)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        for (AbstractFormPlugin pl : v.plugins) {
            pl.preOpenForm(pre);
            if (pre.isCancel()) {
                session.log("open " + formId + " cancelled: " + (pre.getCancelMessage() == null ? "" : pre.getCancelMessage()));
                return null;
            }
        }
        // A page shown inside a container of its parent sits below the parent, which stays the page worked on.
        int at = parent != null && p.getOpenStyle() != null && p.getOpenStyle().getShowType() == ShowType.InContainer
                ? session.pages.indexOf(parent) : -1;
        session.pages.add(at < 0 ? session.pages.size() : at, v);
        v.loadData();
        v.plugins.forEach(pl -> pl.beforeBindData(new EventObject(v)));
        v.plugins.forEach(pl -> pl.afterBindData(new EventObject(v)));
        return v;
    }

    private static String listFormOf(String billFormId) {
        JSONObject bill = Metadata.form(billFormId);
        String entity = bill != null && bill.getString("entity") != null ? bill.getString("entity") : billFormId;
        JSONObject forms = Metadata.forms();
        for (String f : forms.keySet()) {
            JSONObject m = forms.getJSONObject(f);
            if ("list".equals(m.getString("kind")) && entity.equals(m.getString("entity"))) {
                return f;
            }
        }
        return billFormId;
    }

    /** Creates or loads the form's data, then tells the plug-ins. */
    protected void loadData() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : param.getCustomParam("pkId");
        if (pk != null && (param instanceof BillShowParameter
                || !"".equals(String.valueOf(pk)) && param.getStatus() != OperationStatus.ADDNEW)) {
            model.load(pk instanceof String && ((String) pk).matches("\\d+") ? Long.valueOf((String) pk) : pk);
            if (model.getDataEntity() != null) {
                plugins.forEach(pl -> pl.afterLoadData(new EventObject(this)));
                return;
            }
            session.log("no record " + pk + " of " + entityId);
        }
        model.createNewData();
        plugins.forEach(pl -> pl.afterCreateNewData(new EventObject(this)));
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** The event to the plug-ins of a kind (list plug-ins, report plug-ins...). */
    public <T> void fire(Class<T> kind, Consumer<T> event) {
        fire(pl -> {
            if (kind.isInstance(pl)) {
                event.accept(kind.cast(pl));
            }
        });
    }

    public String getPageId() {
        return param.getPageId();
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFormId() {
        return formId;
    }

    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) param;
    }

    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return session.page(pageId);
    }

    /**
     * Only IPageCache is served here and any other type gives null, while the platform's view also
     * hands out its other page services.
     */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? (T) getPageCache() : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control c = newControl(k);
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    /** The control of a key: the class the form's metadata names under "controls", else one guessed from the key. */
    protected Control newControl(String key) {
        JSONObject cs = meta.getJSONObject("controls");
        String cls = cs == null ? null : cs.getString(key);
        if (cls != null) {
            try {
                return (Control) Class.forName(cls.contains(".") ? cls : "kd.bos.form.control." + cls)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control " + cls, e);
            }
        }
        if (model.getDataEntity() != null && model.getEntryNames().contains(key)) {
            return model.getDataEntity().getDataEntityType().getProperty(key) instanceof EntryProp
                    ? new TreeEntryGrid() : new SubEntryGrid();
        }
        String k = key.toLowerCase();
        if (k.startsWith("tab")) {
            return new Tab();
        } else if (k.contains("progress")) {
            return new ProgressBar();
        } else if (k.startsWith("btn") || k.startsWith("button")) {
            return new Button();
        } else if (k.startsWith("lbl") || k.startsWith("label")) {
            return new Label();
        }
        if (model.getDataEntity() == null && isRef(Metadata.entity(entityId), key)) {
            return new BasedataEdit();
        }
        IDataEntityProperty p = model.getDataEntity() == null ? null : model.getDataEntity().getDataEntityType().getProperty(key);
        if (p != null) {
            return p.getClass().getSimpleName().contains("Basedata") ? new BasedataEdit() : new FieldEdit();
        }
        return new Control();
    }

    /** Whether the entity metadata (header or any entry) names the key as a reference field. */
    private static boolean isRef(JSONObject m, String key) {
        if (m == null) {
            return false;
        }
        JSONObject refs = m.getJSONObject("refs"), entries = m.getJSONObject("entries");
        return refs != null && refs.containsKey(key) || entries != null && entries.values().stream().anyMatch(e -> isRef((JSONObject) e, key));
    }

    public void setStatus(OperationStatus status) {
        param.setStatus(status);
    }

    public void updateControlMetadata(String key, Map<String, Object> controlMeta) {
        getControl(key).getState().putAll(controlMeta);
    }

    /**
     * Empty here, so nothing is redrawn; the platform's updateView sends the page's current data
     * to the client.
     */
    public void updateView() {
    }

    public void updateView(String key) {
        // a redrawn grid loses the row colours painted on it
        getControl(key).getState().keySet().removeIf(k -> k.startsWith("backcolor"));
    }

    public void updateView(String key, int row) {
    }

    public void updateView(String key, int row, int parentRow) {
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            getControl(k).setVisible(visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            getControl(k).setEnable(enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            getControl(k).getState().put("enable[" + row + "]", enable);
        }
    }

    public void showForm(FormShowParameter p) {
        // Custom parameters reach the client as JSON, where dates are written as "yyyy-MM-dd HH:mm:ss".
        p.getCustomParams().replaceAll((k, v) -> toClient(v));
        FormView child = open(p, this, session);
        if (child != null) {
            session.log("opened form " + child.formId + " (page " + child.getPageId() + ")");
        }
    }

    /** A custom parameter as the client gets it: a data entity as its field values, a reference as its id, number and masterid. */
    private static Object toClient(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            ((Collection<?>) v).forEach(x -> a.add(toClient(x)));
            return a;
        }
        if (!(v instanceof DynamicObject)) {
            return v;
        }
        DynamicObject o = (DynamicObject) v;
        JSONObject j = new JSONObject();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties().toArray(new IDataEntityProperty[0])) {
            Object x = o.get(p.getName());
            if (x instanceof DynamicObject) {
                DynamicObject r = (DynamicObject) x;
                Object master = r.get("masterid") instanceof DynamicObject ? ((DynamicObject) r.get("masterid")).getPkValue() : r.get("masterid");
                JSONObject ref = new JSONObject();
                ref.put("id", r.getPkValue());
                ref.put("number", r.get("number"));
                ref.put("masterid", master == null ? r.getPkValue() : master);
                x = ref;
            }
            j.put(p.getName(), toClient(x));
        }
        return j;
    }

    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin pl : new ArrayList<>(plugins)) {
            pl.beforeClosed(e);
            if (e.isCancel()) {
                return;
            }
        }
        closed = true;
        session.pages.remove(this);
        fire(pl -> pl.pageRelease(new EventObject(this)));
        PageCache.release(getPageId());
        session.log("closed form " + formId + (returnData == null ? "" : " returning " + returnData));
        if (parent != null && !parent.closed && param.getCloseCallBack() != null) {
            Object target = param.getCloseCallBack().getPlugin();
            ClosedCallBackEvent ce = new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData);
            if (target instanceof ICloseCallBack) {
                ((ICloseCallBack) target).closedCallBack(ce);
            } else {
                parent.fire(pl -> pl.closedCallBack(ce));
            }
        }
        // the pages shown in this page's containers close with it
        for (FormView c : new ArrayList<>(session.pages)) {
            if (c.parent == this && c.param.getOpenStyle() != null && c.param.getOpenStyle().getShowType() == ShowType.InContainer) {
                c.close();
            }
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /**
     * Does nothing in this stub, whereas the platform sends the given view's queued actions to the
     * client along with this request.
     */
    public void sendFormAction(IFormView view) {
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin pl : new ArrayList<>(plugins)) {
            pl.beforeDoOperation(before);
            if (before.isCancel()) {
                OperationResult r = new OperationResult();
                r.setSuccess(false);
                session.log("operation " + operateKey + " cancelled"
                        + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
                return r;
            }
        }
        OperationResult result = doOperation(operateKey, option);
        if (result.isSuccess()) {
            if (!"close".equals(operateKey)) {
                // what the plug-ins put on the operation is shown, as its server side may not be here
                session.log("operation " + operateKey + " done" + ("{}".equals(option.toString()) ? "" : "\n  sent " + option));
            }
        } else {
            showOperationResult(result);
        }
        fire(pl -> pl.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
        return result;
    }

    /** Runs the operation itself: close and refresh on the page, the others on the form's record in the store. */
    protected OperationResult doOperation(String operateKey, OperateOption option) {
        if ("close".equals(operateKey)) {
            close();
            return new OperationResult();
        }
        if ("refresh".equals(operateKey)) {
            if (model.isDataLoaded()) {
                model.load(model.getDataEntity().getPkValue());
            }
            return new OperationResult();
        }
        if ("deleteentry".equals(operateKey)) {
            // a form-side operation of the grid it is for (the form's "deleteentry" in the metadata): its selected rows go
            String entry = meta.getString("deleteentry");
            int[] rows = entry == null ? new int[0] : ((kd.bos.form.control.EntryGrid) getControl(entry)).getSelectRows();
            if (rows.length > 0) {
                model.deleteEntryRows(entry, rows);
            }
            return new OperationResult();
        }
        JSONArray export = meta.getJSONObject("entryexport") == null ? null : meta.getJSONObject("entryexport").getJSONArray(operateKey);
        if (export != null) {
            return exportEntry(export.getString(0), export.getString(1));
        }
        String kind = meta.getString("kind");
        if (!"bill".equals(kind) && !"base".equals(kind) && Metadata.operation(entityId, operateKey) == null) {
            return new OperationResult();
        }
        OperationResult r = OperationServiceHelper.executeOperate(operateKey, entityId,
                new DynamicObject[] {model.getDataEntity()}, option);
        if (r.isSuccess() && !"delete".equals(operateKey)) {
            model.setDataChanged(false);
        }
        return r;
    }

    public void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    public void showOperationResult(OperationResult result, String opName) {
        session.log("operation " + (opName == null ? "" : opName + " ") + (result.isSuccess() ? "succeeded" : "failed")
                + (result.getMessage() == null ? "" : ": " + result.getMessage()));
        for (IOperateInfo i : result.getAllErrorOrValidateInfo()) {
            session.log("  error: " + i.getMessage());
        }
    }

    public void showMessage(String msg) {
        session.log("message: " + msg);
    }

    /**
     * The message type is ignored and no box appears; only the text and detail are logged, unlike
     * the platform, which opens a message box styled by the type.
     */
    public void showMessage(String msg, String detail, MessageTypes type) {
        session.log("message: " + msg + (detail == null ? "" : " / " + detail));
    }

    public void showTipNotification(String msg) {
        session.log("tip: " + msg);
    }

    public void showErrorNotification(String msg) {
        session.log("error: " + msg);
    }

    public void showSuccessNotification(String msg) {
        session.log("success: " + msg);
    }

    /**
     * The duration is ignored here; the platform keeps the notification up for that many
     * milliseconds.
     */
    public void showSuccessNotification(String msg, Integer ms) {
        showSuccessNotification(msg);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null, null);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(msg, detail, options, type, listener, buttonNames, null);
    }

    /**
     * buttonNames and customData are ignored in this stub; the platform labels the buttons with
     * buttonNames and hands customData back in the closed event.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customData) {
        session.log("confirm: " + msg + (detail == null ? "" : " / " + detail) + " [" + options + "]");
        if (listener != null) {
            session.confirmView = this;
            session.confirmListener = listener;
            session.confirmOptions = options;
        }
    }

    /** The user's answer to the waiting confirm. */
    public static void answer(Session session, boolean yes) {
        FormView v = session.confirmView;
        ConfirmCallBackListener l = session.confirmListener;
        if (l == null) {
            session.log("no confirm is waiting");
            return;
        }
        session.confirmView = null;
        session.confirmListener = null;
        // The plug-ins read a confirmed OK/Cancel box as Yes, as they do a Yes/No box.
        MessageBoxResult r = yes ? MessageBoxResult.Yes
                : session.confirmOptions == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, l.getCallBackId(), r);
        if (l.getPlugin() instanceof IConfirmCallBack) {
            ((IConfirmCallBack) l.getPlugin()).confirmCallBack(e);
        } else {
            v.fire(pl -> pl.confirmCallBack(e));
        }
    }

    /**
     * Empty here, so no loading mask is shown or hidden, unlike the platform.
     */
    public void showLoading(LocaleString text) {
    }

    public void hideLoading() {
    }

    /** The entry's rows to a workbook (a header row of field names); the grid's export plug-in may rename the file. */
    private OperationResult exportEntry(String entry, String pluginClass) {
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet(entry);
            DynamicObjectCollection rows = model.getEntryEntity(entry);
            List<String> cols = new ArrayList<>();
            if (rows.getDynamicObjectType() != null) {
                rows.getDynamicObjectType().getProperties().forEach(p -> cols.add(p.getName()));
            }
            for (int r = -1; r < rows.size(); r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r + 1);
                for (int c = 0; c < cols.size(); c++) {
                    row.createCell(c).setCellValue(r < 0 ? cols.get(c) : text(rows.get(r).get(cols.get(c))));
                }
            }
            kd.bos.form.plugin.AfterExportEntryEvent e = new kd.bos.form.plugin.AfterExportEntryEvent(getControl(entry),
                    getFormShowParameter().getFormName() + "_" + entry);
            ((kd.bos.form.plugin.IExportEntryPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance()).afterExportEntry(e);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            wb.write(out);
            openUrl(kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(e.getFileName() + ".xlsx",
                    new java.io.ByteArrayInputStream(out.toByteArray()), 7200));
        } catch (java.io.IOException | ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        return new OperationResult();
    }

    /**
     * Only logged; the platform opens the URL in the user's browser.
     */
    public void openUrl(String url) {
        session.log("open url: " + url);
    }

    /**
     * Only logged; no file is sent to the browser as the platform does.
     */
    public void download(String url) {
        session.log("download: " + url);
    }

    // ---- what the page shows ----

    public String show() {
        StringBuilder sb = new StringBuilder();
        sb.append("form ").append(formId).append(" [").append(meta.getString("kind")).append("] page ").append(getPageId());
        DynamicObject d = model.getDataEntity();
        if (d != null && model.isDataLoaded()) {
            sb.append(" pk ").append(d.getPkValue());
        }
        sb.append('\n');
        if (plugins.isEmpty()) {
            sb.append("  params ").append(param.getCustomParams()).append('\n');
        }
        if (d != null) {
            String head = values(d);
            sb.append(head.isEmpty() ? "" : "  " + head + "\n");
            for (String e : model.getEntryNames()) {
                DynamicObjectCollection rows = model.getEntryEntity(e);
                sb.append("  entry ").append(e).append(": ").append(rows.size()).append(" row(s)\n");
                for (int i = 0; i < rows.size(); i++) {
                    sb.append("    [").append(i).append("] ").append(values(rows.get(i))).append('\n');
                }
            }
        }
        controls.forEach((k, c) -> {
            if (!c.getState().isEmpty()) {
                sb.append("  control ").append(k).append(' ').append(c.getState()).append('\n');
            }
        });
        return sb.toString();
    }

    /** The values of a record or row, entries left out, unset values skipped. */
    public static String values(DynamicObject o) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.get(p.getName());
            if (v instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection && !((List<?>) v).isEmpty()) {
                List<String> refs = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(r -> refs.add(text(r.get("fbasedataid"))));
                v = refs;
            }
            if (v == null || v instanceof DynamicObjectCollection || "".equals(v) || o.getRaw(p.getName()) == null
                    && p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                    && v == ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue()) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(text(v));
        }
        return sb.toString();
    }

    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            for (String k : new String[] {"number", "name"}) {
                if (o.getDataEntityType().getProperty(k) != null && o.get(k) != null) {
                    return String.valueOf(o.get(k));
                }
            }
            return String.valueOf(o.getPkValue());
        }
        if (v instanceof BigDecimal) {
            BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
            return b.scale() < 0 ? b.setScale(0).toPlainString() : b.toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return String.valueOf(v);
    }
}
