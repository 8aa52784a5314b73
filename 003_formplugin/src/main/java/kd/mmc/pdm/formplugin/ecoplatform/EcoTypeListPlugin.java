/*
 * Drives the list's set-default action for change types and also opens a parameter form. Setting a
 * default takes two passes. beforeDoOperation checks the single selected row, and if some other
 * record is already default it cancels the operation and asks for confirmation. On Yes,
 * confirmCallBack runs the same operation again with an afterconfirm option, which
 * beforeDoOperation lets through without checks. afterDoOperation then writes the isdefault flags
 * and refreshes the list.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 *
 * @see <b>Description 研发协同平台变更类型列表插件。 </b>
 */
public class EcoTypeListPlugin extends AbstractListPlugin {

	private static Log logger = LogFactory.getLog(EcoTypeListPlugin.class);
	private static String OP_SETDEFAULT = "setdefault";
	private static String OP_PARAMSET = "paramset";
	private static final String BILLLISTAP = "billlistap";
	
    /**
     * beforeDoOperation
     *
     * @see AbstractListPlugin#beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs)
     */
    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        if (OP_SETDEFAULT.equals(operateKey)){
            RefObject<String> afterConfirm = new RefObject<>();
            // On the second pass, started from confirmCallBack, the afterconfirm variable is
            // present, so every check is skipped and the user is not shown the same prompt again.
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                return;
            }
            BillList billList = (BillList) getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selects = billList.getSelectedRows();
            int size = selects.size();
            // Two or more selected rows cancel the operation, because the checks below load
            // records by the selected keys and expect a single one.
            if(size >1){
                String msg = ResManager.loadKDString("设置默认只能单行操作。",
                        "EcoTypeListPlugin_0", "mmc-pdm-formplugin", new Object[0]);
                getView().showTipNotification(msg);
                e.setCancel(true);
                return;
            }
            Object[] primaryKeyValues = selects.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id","in",primaryKeyValues);
            DynamicObject ecoType = BusinessDataServiceHelper.loadSingle("pdm_ecotype",
                    "id,number,isdefault,status,enable", new QFilter[]{qFilter});
            // A record that is already default, or one whose enable value is not 1, is rejected
            // with its number in the message before any other record is looked at.
            if(ecoType.getBoolean("isdefault")){
                String msg = String.format(ResManager.loadKDString("变更类型“%1$s”，已设置为默认，请勿重复操作。",
                        "EcoTypeListPlugin_1", "mmc-pdm-formplugin", new Object[0]),
                        ecoType.getString("number"));
                getView().showTipNotification(msg);
                e.setCancel(true);
                return;
            }else if(!"1".equals(ecoType.getString("enable"))){
                String msg = String.format(ResManager.loadKDString("变更类型“%1$s”，使用状态不等于可用，不允许设置为默认值。",
                        "EcoTypeListPlugin_2", "mmc-pdm-formplugin", new Object[0]), ecoType.getString("number"));
                getView().showTipNotification(msg);
                e.setCancel(true);
                return;
            }
            // Searches all change types for one already flagged default; if loadSingle finds none,
            // the operation goes ahead with no prompt.
            qFilter = new QFilter("isdefault","=",true);
            ecoType = BusinessDataServiceHelper.loadSingle("pdm_ecotype",
                    "id,number,createorg.name", new QFilter[]{qFilter});
            if(ecoType !=null){
                //已有其他类型设为默认
                String msg = String.format(ResManager.loadKDString("创建组织:“%1$s”已设置默认的变更类型“%2$s”,是否需要重新设置?","EcoTypeListPlugin_3",
                        "mmc-pdm-formplugin", new Object[0]), ecoType.getDynamicObject("createorg").getString("name"), ecoType.getString("number"));
                // The callback id is the operation key, which confirmCallBack matches to tell
                // which prompt closed; the operation is cancelled now and runs again only on Yes.
                ConfirmCallBackListener listener = new ConfirmCallBackListener(OP_SETDEFAULT, this);
                getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
                e.setCancel(true);
                return;
            }
        } else if(OP_PARAMSET.equals(operateKey)){
            // Opens the parameter form on this fixed primary key, not on a selected row.
            showConfigSetForm(Long.parseLong("1839983312026846208") );
        }
    }
    
    /**
     * Opens pdm_ecotypeparamset as a modal window of 650 by 200 pixels in edit status, with a view
     * custom parameter set to true and a localized caption.
     */
    private void showConfigSetForm(Long pkId) {
        // 自定义界面
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("pdm_ecotypeparamset");
        baseShowParameter.setPkId(pkId);
        //传入查看参数
        baseShowParameter.setCustomParam("view", Boolean.TRUE);
        baseShowParameter.setShowTitle(true);
        baseShowParameter.setCaption(ResManager.loadKDString("变更对象默认类型设置", "EcoTypeListPlugin_5", "mmc-pdm-formplugin", new Object[0]));
        // 设置界面状态
        OperationStatus operationStatus = OperationStatus.EDIT;
        baseShowParameter.setStatus(operationStatus);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css= new StyleCss();
        css.setWidth("650px");// 设置宽度
        css.setHeight("200px");// 设置高度
        baseShowParameter.getOpenStyle().setInlineStyleCss(css); // 设置浮空界面的大小
        getView().showForm(baseShowParameter);
    }
    
    /**
     * afterDoOperation
     *
     * @see AbstractListPlugin#afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs)
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        BillList billList = (BillList) getView().getControl(BILLLISTAP);
        String key = e.getOperateKey();
        if(OP_SETDEFAULT.equals(key)){
            ListSelectedRowCollection selects = billList.getSelectedRows();
            Object[] primaryKeyValues = selects.getPrimaryKeyValues();
            // Loads the selected record together with every record currently flagged default, so
            // that a single save can move the flag.
            QFilter qFilter = new QFilter("id","in",primaryKeyValues);
            qFilter.or(new QFilter("isdefault","=",true));
            DynamicObject[] ecoTypes = BusinessDataServiceHelper.load("pdm_ecotype",
                    "id,number,isdefault", new QFilter[]{qFilter});
            // Only the record whose key equals the first selected key gets true, and every other
            // loaded record gets false. For example, with id 10 selected and id 3 as the default,
            // both are loaded, 10 becomes true and 3 becomes false, which leaves one default.
            for (DynamicObject ecoType : ecoTypes) {
                if (Objects.equals(ecoType.getPkValue(), primaryKeyValues[0])) {
                    ecoType.set("isdefault", true);
                } else {
                    ecoType.set("isdefault", false);
                }
            }
            SaveServiceHelper.update(ecoTypes);
            getView().showSuccessNotification(ResManager.loadKDString( "默认值设置成功。", "EcoTypeListPlugin_4", "mmc-pdm-formplugin", new Object[0]));
            billList.refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (OP_SETDEFAULT.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // Any answer other than Yes leaves the operation cancelled and changes nothing.
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                // 设置弹框确认选项
                operateOption.setVariableValue("afterconfirm", "true");
                getView().invokeOperation(OP_SETDEFAULT, operateOption);
            }
        }
    }
    
}
