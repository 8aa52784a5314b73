// Stand-in for the host platform's client: the console host that loads a data file and opens forms by typed commands.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

/**
 * Commands: open form [pk] [param=value|json, ~ for a space]... | set field value [row] | f7 field [row] (its lookup list; op returndata
 * there sets the field) | search control text | addrow entry | select entry row... | click key [row] | dblclick field row entry |
 * item key | tab tabcontrol tabkey | tick [progressbar] | op key | answer yes|no | query | close | return json (close returning it) | show |
 * page form (work on that open page) | import form file | quit. Each prints what the pages now show.
 */
public class Console {
    private final Session session = new Session();

    public Console(String dataFile) {
        Store.reset();
        Store.load(dataFile);
    }

    public static void main(String[] args) throws Exception {
        Console c = new Console(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.trim().equals("quit")) {
                break;
            }
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                System.out.print("> " + line.trim() + "\n" + c.exec(line));
            }
        }
    }

    /** Runs one command and returns what it printed. */
    public String exec(String line) {
        String[] a = line.trim().split("\\s+");
        FormView v = session.current();
        try {
            switch (a[0]) {
                case "open":
                    open(a);
                    break;
                case "set":
                    v.getModel().setValue(a[1], value(v, a[1], a.length > 2 ? a[2] : "null"), a.length > 3 ? Integer.parseInt(a[3]) : -1);
                    break;
                case "f7":
                    BasedataEdit f7 = v.getControl(a[1]);
                    ListShowParameter lsp = f7.showF7(a.length > 2 ? Integer.parseInt(a[2]) : -1);
                    session.log("f7 " + a[1] + (lsp == null ? " cancelled"
                            : ": " + lsp.getBillFormId() + " filtered by " + lsp.getListFilterParameter().getQFilters()));
                    break;
                case "search":
                    Search sc = v.getControl(a[1]);
                    String text = line.trim().substring(line.trim().indexOf(a[1], 6) + a[1].length()).trim();
                    sc.fire(SearchEnterListener.class, l -> l.search(new SearchEnterEvent(sc, text, new ArrayList<>())));
                    break;
                case "addrow":
                    int added = v.getModel().createNewEntryRow(a[1]);
                    // the row a user adds is the grid's focused row, as the model's current row is
                    if (v.getControl(a[1]) instanceof AbstractGrid) {
                        ((AbstractGrid) v.getControl(a[1])).focusCell(added, null);
                    }
                    break;
                case "select":
                    select(v, a);
                    break;
                case "click":
                    click(v, a);
                    break;
                case "dblclick":
                    AbstractGrid dg = v.getControl(a.length > 3 ? a[3] : a[1]);
                    CellClickEvent de = new CellClickEvent(dg, a[1], Integer.parseInt(a[2]));
                    dg.fire(CellClickListener.class, l -> l.cellDoubleClick(de));
                    break;
                case "item":
                    ItemClickEvent ie = new ItemClickEvent(v.getControl("toolbarap"), a[1], a.length > 2 ? a[2] : a[1]);
                    v.fire(pl -> pl.itemClick(ie));
                    break;
                case "tab":
                    kd.bos.form.container.Tab tab = v.getControl(a[1]);
                    tab.selectTab(a[2]);
                    tab.fire(kd.bos.form.control.events.TabSelectListener.class,
                            l -> l.tabSelected(new kd.bos.form.control.events.TabSelectEvent(tab, a[2])));
                    break;
                case "tick":
                    kd.bos.form.control.ProgressBar bar = v.getControl(a.length > 1 ? a[1] : "progressbarap");
                    bar.fire(kd.bos.form.control.events.ProgresssListener.class, l -> {
                        kd.bos.form.control.events.ProgressEvent pe = new kd.bos.form.control.events.ProgressEvent(bar, 0);
                        l.onProgress(pe);
                        bar.setPercent(pe.getProgress());
                    });
                    break;
                case "op":
                    v.invokeOperation(a[1]);
                    break;
                case "answer":
                    FormView.answer(session, a[1].equalsIgnoreCase("yes") || a[1].equalsIgnoreCase("ok"));
                    break;
                case "query":
                    ((ReportView) v).refresh();
                    break;
                case "close":
                    v.close();
                    break;
                case "import":
                    ImportRun.run(a[1], a[2], session);
                    break;
                case "return":
                    v.returnDataToParent(com.alibaba.fastjson.JSON.parse(line.trim().substring(6).trim()));
                    v.close();
                    break;
                case "show":
                    break;
                case "upload":
                    upload(v, a);
                    break;
                case "page":
                    session.pages.stream().filter(pv -> pv.getFormId().equals(a[1])).reduce((x, y) -> y)
                            .ifPresent(pv -> { session.pages.remove(pv); session.pages.add(pv); });
                    break;
                default:
                    session.log("unknown command: " + a[0]);
            }
        } catch (Exception e) {
            session.log("error: " + e);
        }
        StringBuilder out = new StringBuilder(session.drain());
        if (session.current() != null) {
            out.append(session.current().show());
        }
        return out.toString();
    }

    private void open(String[] a) {
        JSONObject meta = Metadata.form(a[1]);
        String kind = meta == null ? "dynamic" : meta.getString("kind");
        FormShowParameter p = "list".equals(kind) ? new ListShowParameter()
                : "bill".equals(kind) || "base".equals(kind) ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(a[1]);
        while (a.length > 2 && a[a.length - 1].contains("=")) {
            String kv = a[a.length - 1];
            String val = kv.substring(kv.indexOf('=') + 1).replace('~', ' ');
            p.setCustomParam(kv.substring(0, kv.indexOf('=')), val.startsWith("[") || val.startsWith("{") ? com.alibaba.fastjson.JSON.parse(val) : val);
            a = Arrays.copyOf(a, a.length - 1);
        }
        if (a.length > 2) {
            Object pk = a[2].matches("-?\\d+") ? (Object) Long.valueOf(a[2]) : a[2];
            if (p instanceof BillShowParameter) {
                ((BillShowParameter) p).setPkId(pk);
            } else {
                p.setCustomParam("pkId", pk);
            }
            p.setStatus(OperationStatus.EDIT);
        }
        if (FormView.open(p, null, session) != null) {
            session.log("opened form " + a[1]);
        }
    }

    /** A typed value: null, a number (a reference id for a reference field), true/false, 'text' (~ for a space), or text. */
    private static Object value(FormView v, String field, String s) {
        if ("null".equals(s)) {
            return null;
        }
        if (s.length() > 1 && s.startsWith("'") && s.endsWith("'")) {
            return s.substring(1, s.length() - 1).replace('~', ' ');
        }
        if (s.matches("\\d{4}-\\d\\d-\\d\\d(~\\d\\d:\\d\\d(:\\d\\d)?)?")) {
            return Store.toDate(s.replace('~', ' '));
        }
        if (s.matches("-?\\d+")) {
            return Long.valueOf(s);
        }
        if (s.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(s);
        }
        if (s.equals("true") || s.equals("false")) {
            return Boolean.valueOf(s);
        }
        return s;
    }

    private void select(FormView v, String[] a) {
        int[] rows = Arrays.stream(a, 2, a.length).mapToInt(Integer::parseInt).toArray();
        if (v instanceof ListView && !((kd.bos.entity.datamodel.AbstractFormDataModel) v.getModel()).getEntryNames().contains(a[1])) {
            ((ListView) v).select(rows);
            return;
        }
        if (v.getControl(a[1]) instanceof kd.bos.list.BillList) {
            ((kd.bos.list.BillList) v.getControl(a[1])).select(rows);
            return;
        }
        AbstractGrid g = v.getControl(a[1]);
        g.selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
        if (rows.length > 0) {
            v.getModel().setEntryCurrentRowIndex(a[1], rows[rows.length - 1]);
            RowClickEvent e = new RowClickEvent(g, rows[rows.length - 1]);
            g.fire(RowClickEventListener.class, l -> l.entryRowClick(e));
        }
    }

    /** upload key file: the file (a path or class-path resource) goes to the temporary file cache, and the control's upload listeners get its url. */
    private void upload(FormView v, String[] a) {
        try (java.io.InputStream in = new java.io.File(a[2]).exists() ? new java.io.FileInputStream(a[2])
                : Console.class.getClassLoader().getResourceAsStream(a[2])) {
            java.util.Map<String, Object> file = new java.util.HashMap<>();
            file.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(a[2], in, 600));
            file.put("type", a[2].substring(a[2].lastIndexOf('.') + 1));
            Control c = v.getControl(a[1]);
            c.fire(kd.bos.form.control.events.UploadListener.class,
                    l -> l.afterUpload(new kd.bos.form.control.events.UploadEvent(c, new Object[] {file})));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** click key: the control's click listeners; click field row: a hyperlink (list, report or entry grid) and cell click. */
    private void click(FormView v, String[] a) {
        if (a.length > 2) {
            int row = Integer.parseInt(a[2]);
            if (v instanceof ListView) {
                ((ListView) v).hyperLinkClick(a[1], row);
                return;
            }
            String entry = a.length > 3 ? a[3] : v instanceof ReportView ? "reportlistap" : null;
            if (entry == null) {
                for (String e : ((kd.bos.entity.datamodel.AbstractFormDataModel) v.getModel()).getEntryNames()) {
                    if (v.getModel().getEntryEntity(e).getDynamicObjectType() != null
                            && v.getModel().getEntryEntity(e).getDynamicObjectType().getProperty(a[1]) != null) {
                        entry = e;
                        break;
                    }
                }
            }
            if (entry != null) {
                Control g = v.getControl(entry);
                HyperLinkClickEvent he = new HyperLinkClickEvent(g, a[1], row);
                CellClickEvent ce = new CellClickEvent(g, a[1], row);
                for (Object l : new ArrayList<>(g.getListeners())) {
                    if (l instanceof HyperLinkClickListener) {
                        ((HyperLinkClickListener) l).hyperLinkClick(he);
                    }
                    if (l instanceof CellClickListener) {
                        ((CellClickListener) l).cellClick(ce);
                    }
                }
            }
            return;
        }
        Control c = v.getControl(a[1]);
        c.fire(ClickListener.class, l -> {
            BeforeClickEvent be = new BeforeClickEvent(c);
            l.beforeClick(be);
            if (!be.isCancel()) {
                l.click(new EventObject(c));
            }
        });
    }
}
