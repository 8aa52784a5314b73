package kd.mmc.pdm.formplugin.eco;

import java.util.EventObject;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * ECO BOM page opened as a child of the change bill: a new page shows the ECO BOM that the bill
 * cached for its selected product row (its id kept under "mmc_pdm_selectbomid").
 */
public class EcoBomEditFormPlugin extends AbstractBillPlugIn {

	// the header the bill sets on a product switch, and the fields it reads back under version control D
	private static final String[] HEAD_FIELDS = {"id", "productno", "number", "material", "materialid", "type",
			"version", "optioncontrol", "iscoproduct", "configuredcode", "group", "yieldrate"};

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView parent = getView().getParentView();
		IPageCache parentpc = parent == null ? null : (IPageCache) parent.getService(IPageCache.class);
		if (parentpc == null) {
			return;
		}
		String ecobomid = parentpc.get("mmc_pdm_selectbomid");
		String bomJson = StringUtils.isEmpty(ecobomid) ? null : parentpc.get(ecobomid);
		DynamicObject ecoBom = StringUtils.isEmpty(bomJson) ? null
				: ECNLocalCacheUtils.deSerializeFromBase64(bomJson, parentpc.get("SerializeCacheType"));
		if (ecoBom == null) {
			return;
		}
		IDataModel dm = getModel();
		dm.beginInit();
		for (String field : HEAD_FIELDS) {
			dm.setValue(field, ecoBom.get(field));
		}
		dm.setValue("entry", ecoBom.getDynamicObjectCollection("entry"));
		dm.setValue("copentry", ecoBom.getDynamicObjectCollection("copentry"));
		dm.endInit();
	}
}
