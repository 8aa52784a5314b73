/*
 * Backs the estimate result form, where the bill numbers work as links to the bills they name. A
 * requirebillno link in the entry grid opens that row's require bill, and a click on supplybillno
 * opens the header's supply bill. Both open the bill type's form in view mode. The result message
 * opens in a modal detail form. Edits to supplybillno are reverted, and at close its changed flag
 * and that of updateecoresultmsg are cleared. The isIgnoreChangeListener page cache flag keeps the
 * revert from triggering itself.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.MMCUtils;

/**
 * @Description 工程变更评估结果表单插件
 */
public class EcoEstimateResultPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Instance of Logger
     */
    private static final Log log = LogFactory.getLog(EcoEstimateResultPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("supplybillno");
        this.addClickListeners("updateecoresultmsg");
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        // The grid's hyperlink listener handles row links. Header links go through click instead.
        grid.addHyperClickListener(this);
    }

    /**
     * @Description 超链接事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if (e == null || e.getFieldName() == null) {
            return;
        }

        String fieldName = e.getFieldName();

        // 打开需求单据
        if ("requirebillno".equals(fieldName)) {

            int rowIndex = e.getRowIndex();
            // Reads the clicked row. A missing row, an absent require bill id or an absent bill
            // type each end the handler quietly.
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            if (dynamicObject == null) {
                return;
            }

            Long reqBillId = dynamicObject.getLong("requirebillid");
            if (PlatformUtils.isNullLong(reqBillId)) {
                return;
            }

            DynamicObject billType = dynamicObject.getDynamicObject("requirebilltype");
            if (billType == null) {
                return;
            }

            // The form to open is the primary key of the bill type's billformid; an empty key
            // leaves the click without effect.
            String entityName = (String) billType.getDynamicObject("billformid").getPkValue();
            if (StringUtils.isEmpty(entityName)) {
                return;
            }
            openBillInfoShowPage(entityName, reqBillId);
        }

    }

    public void openBillInfoShowPage(String billNumber, Long billId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(billNumber);
        showParameter.setPkId(billId);
        // The app id is looked up from the form number, so the bill opens under its own
        // application.
        showParameter.setAppId(BizAppServiceHelp.getAppIdByFormNum(billNumber));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * @Description 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        Object isIgnoreChangeListener = this.getPageCache().get("isIgnoreChangeListener");
        // A "true" flag means this change was made by the revert below, so the handler returns to
        // avoid reverting its own write.
        if ("true".equals(isIgnoreChangeListener)) {
            return;
        }
        ChangeData[] changeDatas = e.getChangeSet();
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String propertyName = dataEntityProperty.getName();
        if (MMCUtils.isEmptyString(propertyName)) {
            return;
        }
        // Only the first entry of the change set is used to recover the old value.
        ChangeData changeData = changeDatas[0];
        Object propertyOldValueObj = (changeData == null) ? null : changeData.getOldValue();
        if (propertyName.equalsIgnoreCase("supplybillno")) {
            // The flag is set around setValue because setValue fires propertyChanged again.
            // Without it the restore would be handled as a fresh edit. Net effect: supplybillno
            // always returns to its previous value.
            this.getPageCache().put("isIgnoreChangeListener", "true");
            this.getModel().setValue("supplybillno", propertyOldValueObj);
            this.getView().updateView("supplybillno");
            this.getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    /**
     * @Description 窗体关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        int ordinal = this.getModel().getProperty("supplybillno").getOrdinal();
        // Clearing the business-changed flags of these two fields means values touched through
        // them are not counted as unsaved changes when the form closes.
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

        ordinal = this.getModel().getProperty("updateecoresultmsg").getOrdinal();
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);

    }

    @Override
    public void click(EventObject event) {
        super.click(event);
        if (event == null) {
            return;
        }
        Object srcObj = event.getSource();
        Control srcC = (srcObj instanceof Control) ? (Control) srcObj : null;
        String srcKey = (srcC == null) ? null : srcC.getKey();
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        if (StringUtils.isBlank(srcKey)) {
            return;
        }
        if ("supplybillno".equalsIgnoreCase(srcKey)) {
            // Uses the header's supplybillid and supplybilltype. An absent id, a missing bill type
            // or an empty form id ends the click without effect.
            Long billId = (Long) this.getModel().getValue("supplybillid");
            if (PlatformUtils.isNullLong(billId)) {
                return;
            }
            DynamicObject billType = (DynamicObject) this.getModel().getValue("supplybilltype");
            if (billType == null) {
                return;
            }
            String entityName = (String) billType.getDynamicObject("billformid").getPkValue();
            if (StringUtils.isEmpty(entityName)) {
                return;
            }
            // 打开单据
            openBillInfoShowPage(entityName, billId);
        } else if ("updateecoresultmsg".equalsIgnoreCase(srcKey)) {
            // Unlike the list, the message is read from the current model rather than reloaded. An
            // empty message opens nothing.
            String msg = (String) this.getModel().getValue("updateecoresult");
            if (StringUtils.isEmpty(msg)) {
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pdm_ecologdetial");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("msgString", msg);
            showParameter.setCloseCallBack(new CloseCallBack(this, "pdm_ecologdetial"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * @Description 数据加载完后的事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When group numbers are disabled platform-wide, the four group-related controls are
        // hidden after every data bind.
        if (PlatformUtils.isDisableGroupNo()) {
            this.getView().setVisible(Boolean.FALSE,
                    new String[]{"groupkeynumbers", "entrygroupno", "requiregroupkey", "groupnokey"});
        }
    }
}
