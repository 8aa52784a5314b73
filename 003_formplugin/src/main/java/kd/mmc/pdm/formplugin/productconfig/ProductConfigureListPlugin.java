/*
 * Carries the use-organisation filter of the product configuration list into the submit operation,
 * and turns the result of the order-BOM generation operation into readable messages.
 * filterContainerInit stores the default use-organisation value in the page cache under
 * "useorgIdFilter". beforeDoOperation later reads either the live filter or that cached value, so
 * the filter panel must be initialised before a submit. afterDoOperation reads variables the
 * operation left in its option and turns them into success entries and a notification.
 */
package kd.mmc.pdm.formplugin.productconfig;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * <p>
 * 功能简介：产品配置清单单据列表插件类
 *
 */
public class ProductConfigureListPlugin extends AbstractListPlugin {
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			String fieldName = filterColumn.getFieldName();
			// Only the first default of the "useorg.id" common filter is kept. With no default
			// nothing is cached, and a later submit passes whatever the page cache returns for
			// that key.
			if (StringUtils.equals("useorg.id", fieldName)) {
				List<Object> defaultValues = filterColumn.getDefaultValues();
				if (!defaultValues.isEmpty()) {
					Object defaultValue = defaultValues.get(0);
					getPageCache().put("useorgIdFilter", defaultValue.toString());
				}				
			}			
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate operate = (FormOperate) args.getSource();
		if (StringUtils.equals("submit", operate.getOperateKey())) {		
			ControlFilters controlFilters = this.getControlFilters();
			Map<String, ControlFilter> filters = controlFilters.getFilters(); 
			ControlFilter useorg = filters.get("useorg.id");
			// The live filter value takes priority over the cached default, so a user who changed
			// the organisation filter submits with that choice.
			if (null != useorg && !useorg.getValue().isEmpty()) {
				Object object = useorg.getValue().get(0);
				operate.getOption().setVariableValue("useorgIdFilter", object.toString());				
			} else {
				String string = this.getPageCache().get("useorgIdFilter");
				operate.getOption().setVariableValue("useorgIdFilter", string);				
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		
		//生成订单BOM
		if (StringUtils.equals("savetobomorder", afterDoOperationEventArgs.getOperateKey())) {
			FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
			OperateOption savetobomorder = source.getOption();
			// The operation's own success ids are dropped and replaced below with one message per
			// generated id.
			afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().clear();
			if(savetobomorder.containsVariable("SuccssSize")){
				String succssId = savetobomorder.getVariableValue("SuccssIds");
				// Ids arrive as one ";"-separated string; for example "A;B" yields two success
				// entries and the notification text "A,B".
				String[] succssIds = succssId.split(";");
				StringBuilder builder = new StringBuilder();
				for (String string : succssIds) {
					afterDoOperationEventArgs.getOperationResult().addSuccessPkId(String.format(
							ResManager.loadKDString("生成订单BOM“%1$s”。", "ProductConfigureListPlugin_0", "mmc-pdm-formplugin", new Object[0])
							, string));					
					builder.append(builder.length() > 0 ? "," : "").append(string);
				}
				if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
					String successMsg = builder.toString();
					this.getView().showSuccessNotification(String.format(
							ResManager.loadKDString("生成订单BOM“%1$s”,执行成功。", "ProductConfigureListPlugin_1", "mmc-pdm-formplugin", new Object[0])
							, successMsg), Integer.valueOf(10000));
				}
			}
		}
	}
}
