/*
 * Loads a manufacturing BOM with only the header, entry and step-quantity fields the distribution
 * needs, copies its product and creating org onto a form, and turns an entry row's step-quantity
 * rows into StepEntryObj beans. queryBOMData takes its field list from getSelectBOMField, so every
 * field read later from the loaded BOM, including the qtyentry fields that queryStepEntry reads,
 * must appear in that string.
 */
package kd.mmc.pdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.objectbeen.StepEntryObj;

/**
 * BOM reads of the process route material distribution.
 */
public class PDMProMaterDTHelper {

    /** The BOM fields the distribution reads: header, entry rows and their step quantities. */
    public static String getSelectBOMField() {
        // Fields are comma-separated paths, and nested entries use dot prefixes such as
        // entry.qtyentry; a field left out of this string is not loaded by queryBOMData.
        return "id,number,material,createorg,version,type,replaceno,status,enable,entry.entrymaterial,"
                + "entry.entrymaterialattr,entry.entryunit,entry.entryversion,entry.entryqtytype,"
                + "entry.entryqtynumerator,entry.entryqtydenominator,entry.entryfixscrap,entry.entryscraprate,"
                + "entry.entryremark,entry.entryauxproperty,entry.entryvaliddate,entry.entryinvaliddate,"
                + "entry.entryisjumplevel,entry.entryisreplaceplanmm,entry.entryreplaceplan,"
                + "entry.qtyentry.qtyentrybatchstartqty,entry.qtyentry.qtyentrybatchendqty,"
                + "entry.qtyentry.qtyentryisstepfix,entry.qtyentry.qtyentryqtynumerator,"
                + "entry.qtyentry.qtyentryqtydenominator,entry.qtyentry.qtyentryfixscrap,"
                + "entry.qtyentry.qtyentryscraprate";
    }

    /**
     * A null id returns null without a query; any other id loads one pdm_mftbom object with just
     * the selected fields.
     */
    public static DynamicObject queryBOMData(Object bomId) {
        return bomId == null ? null : BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom", getSelectBOMField());
    }

    /** Fills the product and the creating org from the chosen BOM. */
    public static void setOtherFieldValueByBOM(IDataModel model, IFormView view, DynamicObject bom) {
        model.setValue("product", bom.getDynamicObject("material"));
        // The creating org is filled only when the form has none, so an org already chosen is
        // kept, whereas product is always overwritten.
        if (model.getValue("createorg") == null) {
            model.setValue("createorg", bom.getDynamicObject("createorg"));
        }
        // Only the product control is refreshed here; createorg is not passed to updateView.
        view.updateView("product");
    }

    /** The step quantities of a BOM entry row, their ratios multiplied by mole / deno. */
    public static List<StepEntryObj> queryStepEntry(DynamicObject row, BigDecimal mole, BigDecimal deno) {
        List<StepEntryObj> list = new ArrayList<>();
        for (DynamicObject q : row.getDynamicObjectCollection("qtyentry")) {
            StepEntryObj s = new StepEntryObj();
            s.setBatchStartQty(q.getBigDecimal("qtyentrybatchstartqty"));
            s.setBatchEndQty(q.getBigDecimal("qtyentrybatchendqty"));
            s.setStepFix(q.getBoolean("qtyentryisstepfix"));
            BigDecimal m = q.getBigDecimal("qtyentryqtynumerator");
            BigDecimal d = q.getBigDecimal("qtyentryqtydenominator");
            // A zero denominator is replaced by 1, so the stored ratio never has a zero divisor;
            // for example, numerator 2 over 0 becomes 2/1.
            d = d.signum() == 0 ? BigDecimal.ONE : d;
            s.setMole(m);
            s.setDeno(d);
            // Scales the row ratio by the caller's ratio: numerator 2 over 3 with mole 4 and deno
            // 5 gives qtyMole 8 and qtyDeno 15, that is 8/15.
            s.setQtyMole(m.multiply(mole));
            s.setQtyDeno(d.multiply(deno));
            s.setFixScrap(q.getBigDecimal("qtyentryfixscrap"));
            s.setScrapRate(q.getBigDecimal("qtyentryscraprate"));
            list.add(s);
        }
        return list;
    }
}
