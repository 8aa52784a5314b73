/*
 * Drives data initialization for one production organization from a list view. The filter panel's
 * org column is limited to the organizations InitDataUtils reports as initializable, and the
 * current org is the default when it is among them. For getinititemdata and initdata,
 * beforeDoOperation requires exactly one selected org with permission. For initdata it also asks
 * for confirmation when InitDataUtils warns about the selected data. Initialization runs in
 * invokeInitOp, reached either from afterDoOperation after a successful initdata or from
 * confirmCallBack on Yes, while getinititemdata leads to invokeInitConfigOp; both refresh the list
 * when an org is selected.
 */
package kd.mmc.pdm.formplugin.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.init.InitDataUtils;

/**
 * 产研主数据初始化
 */
public class PdmInitDataListFormPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(PdmInitDataListFormPlugin.class);

    /**
     * 过滤条件加载，组织下拉项限定为可初始化的组织
     *
     * @param args FilterContainerInitArgs
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<Object> orgPks = new ArrayList<>(16);
        // Only the first common filter column whose field name starts with org is rebuilt; the
        // break at the end of the loop leaves any later org columns unchanged.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn columnFilter = (CommonFilterColumn) filterColumn;
            if (!columnFilter.getFieldName().startsWith("org")) {
                continue;
            }
            // Existing combo items are cleared and replaced by one item per loaded org, labeled
            // with its localized name and valued with its primary key as a string.
            columnFilter.getComboItems().clear();
            List<ComboItem> comboItems = new ArrayList<>(16);
            Set<Long> orgIds = InitDataUtils.getOrgIdSet();
            Map<Object, DynamicObject> orgMap =
                    BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[] {new QFilter("id", "in", orgIds)});
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_org");
            // Wrapping the map values in a bos_org collection lets the default-value step below
            // take the first org by index.
            DynamicObjectCollection orgColl = new DynamicObjectCollection(mainEntityType, null);
            if (orgMap != null) {
                orgColl.addAll(orgMap.values());
            }
            for (DynamicObject org : orgColl) {
                Object orgPk = org.getPkValue();
                orgPks.add(orgPk);
                comboItems.add(new ComboItem(new LocaleString(org.getLocaleString("name").getLocaleValue()), orgPk.toString()));
            }
            columnFilter.setComboItems(comboItems);

            // 组织默认为当前登录组织
            List<Object> defaultOrg = new ArrayList<>(16);
            long currentOrgId = RequestContext.get().getOrgId();
            // Primary keys are parsed from their string forms into Long values and compared with
            // the login org id.
            boolean match = orgPks.stream().map(pk -> Long.valueOf(pk.toString())).anyMatch(id -> id.equals(currentOrgId));
            // Example: with login org 100 and loaded orgs 200 and 300, 100 is absent, so the first
            // org in the collection, 200, becomes the default. If 100 were loaded, or no orgs were
            // loaded at all, the default would be 100.
            if (!match && !ObjectUtils.isEmpty(orgColl)) {
                defaultOrg.add(String.valueOf(orgColl.get(0).getPkValue()));
            } else {
                defaultOrg.add(String.valueOf(currentOrgId));
            }
            columnFilter.setDefaultValues(defaultOrg);
            break;
        }
    }

    /**
     * 过滤条件过滤生产组织
     *
     * @param args BeforeFilterF7SelectEvent
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        // Any filter field whose name contains org, not only one that starts with it, has its F7
        // filters cleared and replaced, so only the initializable org ids can be chosen.
        if (field != null && field.contains("org")) {
            Set<Long> orgIds = InitDataUtils.getOrgIdSet();
            QFilter orgFilter = new QFilter("id", "in", orgIds);
            List<QFilter> qFilters = args.getQfilters();
            qFilters.clear();
            qFilters.add(orgFilter);
            args.setQfilters(qFilters);
        }
    }

    /**
     * @param selectedMainOrgIds 生产组织ID
     * @param args               事件中的args
     * @return true:成功;false:失败
     */
    private boolean checkUseOrg(List<Long> selectedMainOrgIds, BeforeDoOperationEventArgs args) {
        // Exactly one selected main org is required; zero, or two or more, show a tip, cancel the
        // operation and return false.
        if (selectedMainOrgIds.size() == 1) {
            Long useOrgId = selectedMainOrgIds.get(0);
            long userId = RequestContext.get().getCurrUserId();
            // The permission service must return 1 for the pdm app, the pdm_initdata entity and
            // this permission item; any other result cancels the operation.
            if (PermissionServiceHelper.checkPermission(Long.valueOf(userId), useOrgId, "pdm",
                    "pdm_initdata", "40ANFWHX7BDE") != 1) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("您没有本生产组织初始化数据的权限。", "PdmInitDataListFormPlugin_05", "mmc-pdm-formplugin"));
                args.setCancel(true);
                return false;
            }
        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择生产组织。", "PdmInitDataListFormPlugin_01", "mmc-pdm-formplugin"));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 前置校验使用组织权限、是否选中生产组织、已初始化数据是否会被覆盖
     *
     * @param args BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        IListView listView = (IListView) this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        if (StringUtils.equalsIgnoreCase(key, "getinititemdata") || StringUtils.equalsIgnoreCase(key, "initdata")) {
            // A failed check has already cancelled the operation, so returning here skips the
            // confirmation step.
            if (!checkUseOrg(selectedMainOrgIds, args)) {
                return;
            }
        }
        if (StringUtils.equalsIgnoreCase(key, "initdata")) {
            // Index 0 exists here because checkUseOrg returns true only when exactly one org is
            // selected.
            Long useOrgId = selectedMainOrgIds.get(0);
            // A non-empty warning for the org and the selected rows turns the operation into a
            // Yes/No prompt: the warning is placed before the question, the operation is
            // cancelled, and initialization waits for confirmCallBack. An empty warning lets the
            // operation continue to afterDoOperation.
            String msg = InitDataUtils.getTipMsg(useOrgId, this.getPkValues());
            if (!kd.bos.util.StringUtils.isEmpty(msg)) {
                String tipMsg = String.format(ResManager
                        .loadKDString("%1$s \r\n您确定要继续执行初始化操作吗？", "PdmInitDataListFormPlugin_03", "mmc-pdm-formplugin"), msg);
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(key, this);
                confirmCallBack.setView(this.getView());
                this.getView().showConfirm(tipMsg, MessageBoxOptions.YesNo, confirmCallBack);
                args.setCancel(true);
            }
        }
    }

    /**
     * 获取选中行id集合
     *
     * @return ids
     */
    private List<Long> getPkValues() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        List<Long> ids = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            // Each primary key is cast directly to Long, so a key of another type throws
            // ClassCastException.
            Long id = (Long) row.getPrimaryKeyValue();
            ids.add(id);
        }
        return ids;
    }

    /**
     * 弹窗事件监听
     *
     * @param e MessageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes answer on the prompt whose callback id is initdata starts initialization; No,
        // or any other callback id, does nothing here.
        if (e.getResult() == MessageBoxResult.Yes && "initdata".equals(e.getCallBackId())) {
            this.invokeInitOp();
        }
    }

    /**
     * 触发完初始化配置项/初始化之后、对成功/失败的提示处理
     *
     * @param e AfterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Each follow-up step runs only when the operation result reports success.
        if (StringUtils.equalsIgnoreCase(key, "getinititemdata") && e.getOperationResult().isSuccess()) {
            this.invokeInitConfigOp();
        } else if (StringUtils.equalsIgnoreCase(key, "initdata") && e.getOperationResult().isSuccess()) {
            this.invokeInitOp();
        }
    }

    /**
     * 触发初始化配置项
     */
    private void invokeInitConfigOp() {
        IListView listView = (IListView) this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        // With no selected org nothing is fetched and the list is not refreshed.
        if (selectedMainOrgIds.isEmpty()) {
            return;
        }
        Long useOrgId = selectedMainOrgIds.get(0);
        InitDataUtils.getInitItemData(useOrgId);
        this.getView().invokeOperation("refresh");
    }

    /**
     * 触发初始化
     */
    private void invokeInitOp() {
        IListView listView = (IListView) this.getView();
        List<Long> selectedMainOrgIds = listView.getSelectedMainOrgIds();
        // Row ids are read before the org check and passed with the org to execInitData, whose
        // boolean result chooses between the success tip and the partial-failure tip.
        List<Long> ids = this.getPkValues();
        if (!selectedMainOrgIds.isEmpty()) {
            Long useOrgId = selectedMainOrgIds.get(0);
            boolean isSuccessful = InitDataUtils.execInitData(useOrgId, ids);
            if (isSuccessful) {
                this.getView().showSuccessNotification(ResManager
                        .loadKDString("初始化成功。", "PdmInitDataListFormPlugin_02", "mmc-pdm-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager
                        .loadKDString("初始化存在失败，请在初始化结果中查看。", "PdmInitDataListFormPlugin_04", "mmc-pdm-formplugin"));
            }
        }
        // The refresh runs whether or not an org was selected, so the outcome of the run shows in
        // the list.
        this.getView().invokeOperation("refresh");
    }
}
