/*
 * Drives a home-page card that shows a bill count and opens the report form pdm_eco_changeplatform
 * when that count is clicked. When new data is created, the count label is filled in four steps:
 * check the current default org, find the default filter scheme of pdm_eco_changeplatform, rebuild
 * the scheme's custom filters as a DynamicObject, and pass that object to the query helper for the
 * count. The same org check guards the click, which shows a tip instead of the report when no org
 * row comes back.
 */
package kd.mmc.pdm.formplugin.ecoplatform.card;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.filter.FilterSchemeService;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.mmc.pdm.formplugin.ecoplatform.PlatFormQueryDataHelper;

public class EcoBomPlatFormCardHomePlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(EcoBomPlatFormCardHomePlugin.class);

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The key "billcount" is also the control registered for clicks in registerListener, so
		// one label both shows the count and opens the report.
		setValue("billcount");
	}

	protected void setValue(String type) {
		Label label = new Label();
		// The control under the given key is cast to Label, so a control of another type under
		// that key raises ClassCastException here.
		label = (Label) this.getView().getControl(type);
		int count = this.getBillCount();
		label.setText(Integer.toString(count));
	}

	protected int getBillCount() {
		DynamicObjectCollection coll = PlatFormQueryDataHelper.getCurrentDefaultOrg();
		// A null or empty org result gives a count of 0 without reading any filter scheme.
		if (coll == null || coll.isEmpty()) {
			return 0;
		}
		FilterScheme defFilterScheme = this.initFilterScheme();
		// A missing default scheme, or a scheme that yields no filter object, also falls back to
		// 0, so the label always shows a number.
		if (defFilterScheme != null) {
			DynamicObject scheme = this.toDynamicObject(defFilterScheme);
			if (scheme != null) {
				return PlatFormQueryDataHelper.getBillCountFromCard(scheme);
			}
		}
		return 0;
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "billcount" });
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		// Only "billcount" is handled; clicks on other controls go no further than the base class.
		if ("billcount".equals(key)) {
			this.showEcoBomPlatFormRpt();
		}
	}

	protected void showEcoBomPlatFormRpt() {
		DynamicObjectCollection coll = PlatFormQueryDataHelper.getCurrentDefaultOrg();
		// This is the same org check as in getBillCount, so the report is not opened in the case
		// where the card counts 0 for lack of an org.
		if (coll == null || coll.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("生产组织权限不足。", "EcoBomPlatFormCardHomePlugin_0", "mmc-pdm-formplugin",
							new Object[0]));
		} else {
			ReportShowParameter para = new ReportShowParameter();
			// No filter values are set on the report here, while the count applies the default
			// scheme's custom filters.
			para.setFormId("pdm_eco_changeplatform");
			para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(para);
		}
	}

	/**
	 * Reads the scheme JSON into a map and takes its "custfilters" entry as a JSON string. It
	 * deserializes that string against the entity type named by the scheme's form id, then loads
	 * referenced data into the object before it reaches the count helper.
	 */
	private DynamicObject toDynamicObject(FilterScheme filterScheme) {
		String entityId = filterScheme.getFormId();
		String schemeJson = filterScheme.getScheme();
		Map<String, Object> filterMap = (Map) SerializationUtils.fromJsonString(schemeJson, HashMap.class);
		String custfilters = (String) filterMap.get("custfilters");
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		DynamicObject scheme = (DynamicObject) jser.deserializeFromString(custfilters, null);
		BusinessDataReader.loadRefence(new DynamicObject[] { scheme }, (IDataEntityType) type);
		return scheme;
	}

	private FilterScheme initFilterScheme() {
		List<FilterScheme> schemeList = this.getSchemeList();
		// A null result here is turned into a count of 0 by getBillCount.
		FilterScheme filterScheme = FilterSchemeService.getDefaultSchemeFromAll(schemeList);
		return filterScheme;
	}

	private IFilterModel getFilterModel() {
		// The filter model is created from its class name through TypesContainer and is bound to
		// the same form id that the report opens.
		IFilterModel filterModel = (IFilterModel) TypesContainer.createInstance("kd.bos.filter.FilterModel");
		filterModel.setFormId("pdm_eco_changeplatform");
		return filterModel;
	}

	protected List<FilterScheme> getSchemeList() {
		IFilterModel filterModel = this.getFilterModel();
		filterModel.setFormId("pdm_eco_changeplatform");
		return filterModel.getSchemeList();
	}
}
