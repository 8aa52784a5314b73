/*
 * Runs a simulated match for a material when the form's "btnmatch" button is clicked. btnMatch
 * checks the required inputs, packs the form values into a parameter map, and calls the
 * "getFormShowParameter" method of the "SimulaMatchService" business service. It then shows the
 * form the service returns. The same map carries the service's "error" text back, and that text is
 * shown as a tip.
 */
package kd.mmc.pdm.formplugin.simulamatch;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.common.enums.MatchBillTypeEnum;
import kd.mmc.pdm.common.util.BizDipatchServiceUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * 模拟匹配插件
 *
 */
public class SimulaMatchForm extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		String[] btns = new String[] { "btnmatch" };
		// Only "btnmatch" is registered, so click handles just that key.
		this.addClickListeners(btns);

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control) evt.getSource();
		String ctlKey = ctl.getKey();

		switch (ctlKey) {
		case "btnmatch":
			btnMatch();
			break;
		}

	}

	/**
	 *
	 * 描述：匹配操作
	 *
	 */
	private void btnMatch() {
		IFormView gv = this.getView();
		IDataModel dm = gv.getModel();
		String errMessage = "";
		DynamicObject materiel = MMCUtils.getDataModelDynamicObjectData(dm, "materiel"); // 物料
		DynamicObject org = MMCUtils.getDataModelDynamicObjectData(dm, "org"); // 组织
		DynamicObject bizentity = MMCUtils.getDataModelDynamicObjectData(dm, "bizentity"); // 业务实体
		DynamicObject saleorder = MMCUtils.getDataModelDynamicObjectData(dm, "saleorder"); // 订单
		DynamicObject saleorderentry = MMCUtils.getDataModelDynamicObjectData(dm, "saleorderentry"); // 分录
		Object dateObj = dm.getValue("datetime"); // 日期
		Object simulaObj = dm.getValue("simula");

		// The checks run in the order org, material, date, and only the first missing value is
		// reported.
		if (StringUtils.isBlank(org)) {
			errMessage = ResManager.loadKDString("组织不能为空", "SimulaMatchForm_0", "mmc-pdm-formplugin", new Object[0]);
		} else if (StringUtils.isBlank(materiel)) {
			errMessage = ResManager.loadKDString("物料不能为空", "SimulaMatchForm_1", "mmc-pdm-formplugin", new Object[0]);
		} else if (dateObj == null) {
			errMessage = ResManager.loadKDString("日期不能为空", "SimulaMatchForm_2", "mmc-pdm-formplugin", new Object[0]);
		} else {
			errMessage = "";
		}

		// When an input is missing, the service is never called.
		if (errMessage.length() > 0) {
			this.getView().showTipNotification(String
					.format(ResManager.loadKDString("选配参数错误：%1$s。", "SimulaMatchForm_3", "mmc-pdm-formplugin", new Object[0]), errMessage));
			return;
		}

		// 调用业务服务
		Map<String, Object> customParams = new HashMap<String, Object>();
		customParams.put("org", StringUtils.isBlank(org) ? "" : String.valueOf(org.getPkValue()));
		customParams.put("material", StringUtils.isBlank(materiel) ? "" : String.valueOf(materiel.getPkValue()));
		// Business entity, sales order and entry are optional and pass an empty string when not
		// set. Org and material are already known to be set because of the checks above.
		customParams.put("srcentity", StringUtils.isBlank(bizentity) ? "" : String.valueOf(bizentity.getPkValue()));
		// The entry entity name and the bill type are fixed values, so the service always receives
		// the sales bill type.
		customParams.put("srcentryentity", "billentry");
		customParams.put("srcid", saleorder == null ? "" : saleorder.getPkValue().toString());
		customParams.put("srcentryid", saleorderentry == null ? "" : saleorderentry.getPkValue().toString());
		customParams.put("simula", simulaObj);
		customParams.put("billype", MatchBillTypeEnum.SALE.getValue());
		customParams.put("datetime", dateObj);
		FormShowParameter showParameter = (FormShowParameter)BizDipatchServiceUtils
				.invokeBizService("SimulaMatchService", "getFormShowParameter", new Object[] { customParams });
		// The service must put an "error" string into the passed map, and an empty string means no
		// error.
		errMessage = customParams.get("error").toString();
		if (errMessage.length() > 0) {
			this.getView().showTipNotification(errMessage);
		}

		// An error tip and the returned form can both appear, since the form opens whenever the
		// service returned one.
		if (StringUtils.isNotBlank(showParameter)) {
			this.getView().showForm(showParameter);
		}
	}

}
