/*
 * Checks a process route material distribution form before rows are added, removed or
 * auto-distributed, and turns BOM entry rows into BOMQueryObject instances. Each check appends
 * localized lines ending in CRLF to a new StringBuilder and returns it, so an empty builder means
 * the action may go ahead. The builders copy material, unit, ratio, scrap, dates and replacement
 * data from an entry row and scale the ratio by the parent's. geMaterDTBObject adds the parent
 * BOM's material and id on top of geBOMQueryObject.
 */
package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rules and builders of the process route material distribution: what must be selected before
 * adding or removing, and the distribution objects built from BOM entry rows.
 */
public class ProMaterDTBUtil {

    /**
     * Shared by every caller in the process. It counts up from 100000, so the first id handed out
     * is 100001.
     */
    private static final AtomicLong SEQ = new AtomicLong(100000L);

    /** A new id tying an allocation object to its child tree nodes. */
    public static Long getRandNum() {
        // incrementAndGet keeps ids distinct across threads. The counter starts over when the
        // process restarts.
        return SEQ.incrementAndGet();
    }

    /** Checks for adding: a route with operations, one operation chosen, rows of the entry chosen. */
    public static StringBuilder checkDTBAddRigth(IDataModel model, IFormView view, String entryKey, String entryName,
            Boolean multi) {
        StringBuilder error = new StringBuilder();
        // Every failed condition is reported; the checks do not stop at the first one.
        if (model.getValue("processroute") == null) {
            error.append(ResManager.loadKDString("请先选择工艺路线。", "ProMaterDTBUtil_0", "mmc-pdm-common")).append("\r\n");
        }
        EntryGrid work = view.getControl("workprocedure");
        // Fails when the operation grid has no rows, is not on the view, or has no selected row.
        // Selecting more than one operation is not rejected here.
        if (model.getEntryRowCount("workprocedure") == 0 || work == null || work.getSelectRows().length == 0) {
            error.append(ResManager.loadKDString("请选择一道工序。", "ProMaterDTBUtil_1", "mmc-pdm-common")).append("\r\n");
        }
        checkSelected(error, view, entryKey, entryName, multi);
        return error;
    }

    /** Checks for removing: rows of the entry chosen (one only unless multi). */
    public static StringBuilder checkDTBRemoveRight(IDataModel model, IFormView view, String entryKey, String entryName,
            Boolean multi) {
        StringBuilder error = new StringBuilder();
        checkSelected(error, view, entryKey, entryName, multi);
        return error;
    }

    /** Checks before the automatic distribution on save: a route with at least one operation. */
    public static StringBuilder saveCheckDTBAddRigth(IDataModel model, IFormView view, String entryKey,
            String entryName) {
        StringBuilder error = new StringBuilder();
        // A missing route and a route with no operations give the same message, which names the
        // entry being distributed.
        if (model.getValue("processroute") == null || model.getEntryRowCount("workprocedure") == 0) {
            error.append(String.format(ResManager.loadKDString("工序清单为空，%s无法分配。", "ProMaterDTBUtil_2",
                    "mmc-pdm-common"), entryName)).append("\r\n");
        }
        return error;
    }

    private static void checkSelected(StringBuilder error, IFormView view, String entryKey, String entryName,
            Boolean multi) {
        EntryGrid grid = view.getControl(entryKey);
        // A grid missing from the view counts as nothing selected.
        int count = grid == null ? 0 : grid.getSelectRows().length;
        if (count == 0) {
            error.append(String.format(ResManager.loadKDString("请选择%s。", "ProMaterDTBUtil_3", "mmc-pdm-common"),
                    entryName)).append("\r\n");
        } else if (count > 1 && !Boolean.TRUE.equals(multi)) {
            error.append(String.format(ResManager.loadKDString("只能选择一行%s。", "ProMaterDTBUtil_4", "mmc-pdm-common"),
                    entryName)).append("\r\n");
        }
    }

    /** Ids of the process routes of the material. */
    public static Set<Long> getProIds(Long materialId) {
        Set<Long> ids = new HashSet<>(16);
        // Collects every route whose material equals the given id; the set drops duplicate ids.
        for (DynamicObject row : QueryServiceHelper.query("pdm_route", "id",
                new QFilter[] { new QFilter("material", "=", materialId) })) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The object of a first-level entry row of the BOM; its long id is the row id. */
    public static BOMQueryObject geMaterDTBObject(DynamicObject bom, DynamicObject row, Long parentEntryId,
            Long entryId, BigDecimal mole, BigDecimal deno) {
        // The row's id, as text, becomes the long id.
        BOMQueryObject obj = geBOMQueryObject(row, row.getString("id"), parentEntryId, entryId, mole, deno);
        DynamicObject material = bom.getDynamicObject("material");
        // The passed BOM's material and id replace the values geBOMQueryObject took from the row's
        // parent.
        obj.setParentmater(material == null ? null : (Long) material.getPkValue());
        obj.setParentmaterattr(material == null ? null : material.getString("materialattr"));
        obj.setBomId((Long) bom.getPkValue());
        return obj;
    }

    /** The object of an entry row of a BOM; its quantity is the row's ratio times mole / deno. */
    public static BOMQueryObject geBOMQueryObject(DynamicObject row, String longId, Long parentEntryId, Long entryId,
            BigDecimal mole, BigDecimal deno) {
        BOMQueryObject obj = new BOMQueryObject();
        DynamicObject mater = row.getDynamicObject("entrymaterial");
        obj.setMater(pk(mater));
        obj.setMaterattr(row.getString("entrymaterialattr"));
        obj.setUnit(pk(row.getDynamicObject("entryunit")));
        obj.setUsagetype(row.getString("entryqtytype"));
        // nz turns a null or zero numerator or denominator into one, so 0/0 becomes 1/1.
        BigDecimal m = nz(row.getBigDecimal("entryqtynumerator"), BigDecimal.ONE);
        BigDecimal d = nz(row.getBigDecimal("entryqtydenominator"), BigDecimal.ONE);
        obj.setMole(m);
        obj.setDeno(d);
        // Example: a row ratio of 2/3 under a parent ratio of 4/5 gives qtymole 8 and qtydeno 15.
        // A null or zero parent value counts as one.
        obj.setQtymole(m.multiply(nz(mole, BigDecimal.ONE)));
        obj.setQtydeno(d.multiply(nz(deno, BigDecimal.ONE)));
        // With a default of zero, nz only replaces null, so a zero scrap stays zero.
        obj.setFixscrap(nz(row.getBigDecimal("entryfixscrap"), BigDecimal.ZERO));
        obj.setScraprate(nz(row.getBigDecimal("entryscraprate"), BigDecimal.ZERO));
        obj.setRemark(row.getString("entryremark"));
        obj.setBomversion(pk(row.getDynamicObject("entryversion")));
        obj.setAuxpty(pk(row.getDynamicObject("entryauxproperty")));
        obj.setParententryId(parentEntryId);
        obj.setEntryId(entryId);
        // The row's parent is taken as its BOM. When present, it supplies the BOM id and the
        // parent material.
        DynamicObject bom = (DynamicObject) row.getParent();
        obj.setBomId(bom == null ? null : (Long) bom.getPkValue());
        if (bom != null) {
            obj.setParentmater(pk(bom.getDynamicObject("material")));
        }
        obj.setBomEntryId((Long) row.getPkValue());
        obj.setValiddate(row.getDate("entryvaliddate"));
        obj.setInvaliddate(row.getDate("entryinvaliddate"));
        obj.setJumplevel(row.getBoolean("entryisjumplevel"));
        obj.setReplace(row.getBoolean("entryisreplaceplanmm"));
        obj.setReplacePlanId(pk(row.getDynamicObject("entryreplaceplan")));
        obj.setLongId(longId);
        return obj;
    }

    private static Long pk(DynamicObject obj) {
        return obj == null ? null : (Long) obj.getPkValue();
    }

    private static BigDecimal nz(BigDecimal v, BigDecimal def) {
        // Example: nz(0, 1) gives 1, nz(0, 0) gives 0, and nz(null, x) gives x.
        return v == null || v.signum() == 0 && def.signum() != 0 ? def : v;
    }
}
