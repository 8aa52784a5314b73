package kd.mmc.pdm.business.simulamatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The "SimulaMatchService": matches the audited BOM of a material in an org on a date and opens the
 * match result with the components that are valid then. A simulated match keeps, of the option
 * class rows (entry type B), only the preferred ones. Puts "error" into the parameters ("" if none).
 */
public class SimulaMatchServiceImpl {

    public FormShowParameter getFormShowParameter(Map<String, Object> params) {
        params.put("error", "");
        Date date = params.get("datetime") instanceof Date ? (Date) params.get("datetime") : new Date();
        boolean simula = Boolean.TRUE.equals(params.get("simula"));
        DynamicObject[] boms = BusinessDataServiceHelper.load("pdm_mftbom", "id,number,material,createorg,status,entry",
                new QFilter[] { new QFilter("material", "=", Long.valueOf(String.valueOf(params.get("material")))),
                    new QFilter("createorg", "=", Long.valueOf(String.valueOf(params.get("org")))),
                    new QFilter("status", "=", "C") });
        if (boms.length == 0) {
            params.put("error", ResManager.loadKDString("物料在该组织下没有已审核的BOM。", "SimulaMatchServiceImpl_0",
                    "mmc-pdm-business"));
            return null;
        }
        DynamicObject bom = boms[0];
        List<String> matched = new ArrayList<>();
        for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
            Date from = row.getDate("entryvaliddate");
            Date to = row.getDate("entryinvaliddate");
            DynamicObject mat = row.getDynamicObject("entrymaterial");
            if (mat == null || (from != null && from.after(date)) || (to != null && !to.after(date))
                    || (simula && "B".equals(row.getString("entrytype")) && !row.getBoolean("preferopt"))) {
                continue;
            }
            matched.add(mat.getString("number"));
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pdm_simulamatchresult");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("bomnumber", bom.getString("number"));
        fsp.setCustomParam("billtype", params.get("billype"));
        fsp.setCustomParam("matched", String.join(",", matched));
        return fsp;
    }
}
