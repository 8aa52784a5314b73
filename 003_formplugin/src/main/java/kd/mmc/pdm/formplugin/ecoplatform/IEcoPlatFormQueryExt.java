package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 功能说明 ：扩展ECO编码所在的附加属性，数据集是什么
 */
public interface IEcoPlatFormQueryExt {
	
	/**
	 * 处理附加属性对应字段的值。备注：可以是父实体属性，也可以是明细属性
	 */
	public Map<String, String> dealLoadDataExtFieldMap();
	
	/**
	 * 扩展查询过滤条件：针对单据ECB
	 */
	public QFilter dealecoBillFilter(IFormView view,AbstractFormDataModel maindata);
	
	/**
	 * 扩展查询过滤条件：针对BOM变更单ECBB
	 */
	public QFilter dealecoBomFilter(IFormView view,AbstractFormDataModel maindata);
	
	/**
	 * 扩展查询过滤条件：针对工艺变更单ECR
	 */
	public QFilter dealecoRouteFilter(IFormView view,AbstractFormDataModel maindata);
	
	/**
	 * 功能说明：拼装后的目标数据集
	 * 参数：DataSet 不能拼装的情况下，返回不变动空的
	 */
	public DataSet dealDataSetResult(DataSet resultSet);
}
