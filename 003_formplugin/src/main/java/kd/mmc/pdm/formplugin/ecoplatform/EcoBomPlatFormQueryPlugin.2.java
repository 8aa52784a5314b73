package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.ActTimeBean;
import kd.mmc.pdm.business.ecoplatform.ActTimeCopBean;
import kd.mmc.pdm.business.ecoplatform.ActTimeCopValidataBusiness;
import kd.mmc.pdm.business.ecoplatform.ActTimeRouteBean;
import kd.mmc.pdm.business.ecoplatform.ActTimeRouteValidataBusiness;
import kd.mmc.pdm.business.ecoplatform.ActTimeValidataBusiness;
import kd.mmc.pdm.common.util.MMCUtils;

public class EcoBomPlatFormQueryPlugin extends EcoPlatFormQueryBasePlugin implements BeforeF7SelectListener,HyperLinkClickListener{
   
    /**
     * 打开日志单据视图
     * @param e 超链接点击事件
     */
    private void toPdmEcoLogView(HyperLinkClickEvent e) {
        int rowIndex = e.getRowIndex();
        // 获取单据分录行数据对象（发布分录）
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentitys", rowIndex);
        // A row that cannot be read opens nothing.
        if(dynamicObject == null) {
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("pdm_ecochangelog");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter listFilter = new ListFilterParameter();
        // The change log list is filtered to the clicked row's change order and entry, so only
        // that entry's log records are shown.
        Long ecobomid = dynamicObject.getLong("ecoid");
        Long ecobomentryid = dynamicObject.getLong("ecoentryid");
        QFilter qFilter = new QFilter("bomecoid", "=", ecobomid);
        qFilter.and(new QFilter("ecobomentryid", "=", ecobomentryid));
        listFilter.setFilter(qFilter);
        listShowParameter.setListFilterParameter(listFilter);
        this.getView().showForm(listShowParameter);
        
    }
        @Override
        public void beforeF7Select(BeforeF7SelectEvent event) {
          int rowIndex = event.getRow();
          IDataEntityProperty srcDEP = event.getProperty();
          String srcDEPName = srcDEP == null ? null : srcDEP.getName();
          if (MMCUtils.isEmptyString(srcDEPName)) {
            return;
          }
          // 变更类型
          if ("ecotype".equalsIgnoreCase(srcDEPName) && rowIndex >= 0) {
            this.createEcoTypef7(event);
          }
        }
    
    /**
     * 变更类型 F7
     * 
     * @param e 事件
     */
    private void createEcoTypef7(BeforeF7SelectEvent e) {
        int rowIndex = e.getRow();
        // Only rows that are routing changes get the extra condition; it is appended to the list's
        // existing filters, so any conditions already set on the F7 still apply.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // 工艺路线变更
        if (isRouteChange(rowIndex)) {
            // 变更类型为使用状态
            QFilter filter = new QFilter("statustype", "=", "A");
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化用户默认生产组织
        this.initOrg();
        //是否隐藏分组号、分类
        if (isDisableGroupNo()) {
            this.getView().setVisible(false, "entrygroupno", "groupkey");
        }
    }
    
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
      super.initDefaultQueryParam(queryParam);
      // 判断选择的组织中是否为空
      if (verifyOrgisNull()){
          return;
      }
      ReportFilter rptFilter = this.getControl("reportfilterap");
      rptFilter.search();
    
    }
    
    public void querydata() {
         // 新增、修改、查询
        PlatFormQueryDataHelper.fillDatas(getView(), (AbstractFormDataModel) getModel());
    }
    
    /**
     * 初始化创建时间
     */
    public void initCreateRange() {
        // Both ends of the creation-time range are set to the same current date and time.
        DateRangeEdit createRangeEdit = (DateRangeEdit) this.getView().getControl("createtime_filter");
        String key_createdatestart = createRangeEdit.getStartDateFieldKey();
        String key_createdateend = createRangeEdit.getEndDateFieldKey();
        Date createdateend = new Date();
        this.getModel().setValue(key_createdatestart, createdateend);
        this.getModel().setValue(key_createdateend, createdateend);
    }

    /**
     * The report's own query is not used; the entry rows are filled directly by the helper on
     * every query.
     */
    @Override
    public void beforeQuery(final ReportQueryParam queryParam) {
        // 设置清单数据
        querydata();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Operation keys are compared case-insensitively and mapped to stage names for the shared
        // check. Keys not listed here pass through without any check.
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        // 保存 
        if ("saveeco".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("save", e);
        }
        // 提交
        else if ("submiteco".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("submit", e);
        }
        // 反提交
        else if ("unsubmiteco".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("unsubmit", e);
        }
        // 删除
        else if ("deleteeco".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("delete", e);
        }
        // 审批
        else if ("auditeco".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("audit", e);
        }
        // 同步BOM
        else if ("updatebomdata".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("updatebom", e);
        }
        // 处理评估结果归档
        else if ("handestimateend".equalsIgnoreCase(operateKey)) {
            this.doBeforeVerfiy("handestimateend", e);
        }
        //整单更新
        else if ("updateorder".equalsIgnoreCase(operateKey)) {
            this.doBeforeUpdateOrderData(e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // 保存
        if ("saveeco".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("save", e);
        }
        // 提交
        else if ("submiteco".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("submit", e);
        }
        // 反提交
        else if ("unsubmiteco".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("unsubmit", e);
        }
        // 删除
        else if ("deleteeco".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("delete", e);
        }
        // 审批
        else if ("auditeco".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("audit", e);
        }
        // 同步BOM
        else if ("updatebomdata".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("updatebom", e);
        }
        // 处理评估结果归档
        else if ("handestimateend".equalsIgnoreCase(operateKey)) {
            this.doAfterExecOp("handestimateend", e);
        }
        //整单更新
        else if ("updateorder".equalsIgnoreCase(operateKey) && e.getOperationResult().isSuccess()) {
            this.doAfterUpdateOrderData(operateKey);
        }
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String btnKey = source.getKey();
        IDataModel model=this.getModel();
        switch (btnKey) {
        case "head":
            PlatFormQueryDataHelper.atFirst(model);
            break;
        case "front":
            
            PlatFormQueryDataHelper.toFront(model);
            break;
        case "back":
            // Moving back or to the last page needs the total count from the page cache. With
            // nothing cached the click does nothing. A cached value that is not an integer makes
            // parseInt throw.
            if (null!=this.getPageCache().get("count_cache")) {
                PlatFormQueryDataHelper.toBack(model, Integer.parseInt(this.getPageCache().get("count_cache")));
            }

            break;
        case "atlast":
            if (null!=this.getPageCache().get("count_cache")) {
                PlatFormQueryDataHelper.toLast(model, Integer.parseInt(this.getPageCache().get("count_cache")));
            }
          
            break;
        default:       
            break;
        }
}
    
    /**
     * 获取选中的 单据ID
     * 
     * @return 选中的 单据ID
     */
    private Set<Long> getSelectBillIdSet() {
        EntryGrid entryGrid = this.getView().getControl("entryentitys");
        // 判断是否选中 变更单
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选中一条变更单数据。", "EcoBomPlatFormQueryPlugin_9", "mmc-pdm-formplugin", new Object[0]));
            return Collections.emptySet();
        }
        // 获取选中的单据ID
        int[] selectRows = entryGrid.getSelectRows();
        return this.getIdSet(selectRows, "ecoid");
    }
    
    /**
     * 校验提交的数据
     * 
     * @param idSet           变更单ID集合
     * @param selectRows      选中的变更单分录索引集合
     * @return {@link Boolean}
     */
    private boolean verifySubmitData(Set<Long> idSet, int[] selectRows) {
        // 错误消息
        StringBuilder message = new StringBuilder();
        // 循环校验选中的单据
        for (int i = 0; i < selectRows.length; i++) {
            // 变更单分录索引
            int rowIndex = selectRows[i];
            // Grid indices start at 0 but messages show 1-based rows, so selected index 2 is
            // reported as row 3. Errors from every selected row are collected into one
            // notification instead of stopping at the first.
            int realSeq = rowIndex + 1;
            // 校验是否为暂存状态
            if (!isAddStatus(null, rowIndex)) {
                // 变更单单据编号
                String ecnBillNo = this.getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”不是暂存状态。", "EcoBomPlatFormQueryPlugin_10",
                        "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } else {
                // 校验必录项
                String mustInput = this.checkMustInput(rowIndex);
                if (mustInput.length() > 0) {
                    message.append(mustInput);
                } else {
                    // 校验数据有效性
                    String dataValide = this.checkDataValidate(rowIndex);
                    if (dataValide.length() > 0) {
                        message.append(dataValide);
                    }
                }
            }
        }
        // 判断是否有错误信息
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }
    
    /**
     * 校验审批的数据
     * 
     * @param idSet           变更单ID集合
     * @param selectRows      选中的变更单分录索引集合
     * @return {@link Boolean}
     */
    private boolean verifyAuditData(Set<Long> idSet, int[] selectRows) {
        // 错误消息
        StringBuilder message = new StringBuilder();
        // 循环校验选中的单据
        for (int i = 0; i < selectRows.length; i++) {
            // 变更单分录索引
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1 ;
            // 校验是否为提交状态
            if (!isSubmitStatus(null, rowIndex)) {
                // 变更单单据编号
                String ecnBillNo = this.getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”不是提交状态。", "EcoBomPlatFormQueryPlugin_11",
                        "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } else {
                // 校验必录项
                String mustInput = this.checkMustInput(rowIndex);
                if (mustInput.length() > 0) {
                    message.append(mustInput);
                } else {
                    // 校验数据有效性
                    String dataValide = this.checkDataValidate(rowIndex);
                    if (dataValide.length() > 0) {
                        message.append(dataValide);
                    }
                }
            }
        }
        // 判断是否有错误信息
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }
    
    /**
     * 校验反提交数据
     * 
     * @param idSet           变更单ID集合
     * @param selectRows      选中的变更单分录索引集合
     * @return {@link Boolean}
     */
    private boolean verifyUnSubmitData(Set<Long> idSet, int[] selectRows) {
        // 错误消息
        StringBuilder message = new StringBuilder();
        // 循环校验选中的单据
        for (int i = 0; i < selectRows.length; i++) {
            // 变更单分录索引
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1 ;
            // 校验是否为提交状态
            if (!isSubmitStatus(null, rowIndex)) {
                // 变更单单据编号
                String ecnBillNo = this.getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”不是提交状态。", "EcoBomPlatFormQueryPlugin_11",
                        "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } 
        }
        // 判断是否有错误信息
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }
    
    /**
     * 校验删除数据
     * 
     * @param idSet           变更单ID集合
     * @param selectRows      选中的变更单分录索引集合
     * @return {@link Boolean}
     */
    private boolean verifyDeleteData(Set<Long> idSet, int[] selectRows) {
        // 错误消息
        StringBuilder message = new StringBuilder();
        // 循环校验选中的单据
        for (int i = 0; i < selectRows.length; i++) {
            // 变更单分录索引
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1;
            // 校验是否为暂存状态
            if (!isAddStatus(null, rowIndex)) {
                // 变更单单据编号
                String ecnBillNo = this.getStringValue("billno", rowIndex);
                message.append(String.format(ResManager.loadKDString("第“%1$s”行单据“%2$s”不是暂存状态。", "EcoBomPlatFormQueryPlugin_10",
                        "mmc-pdm-formplugin", new Object[0]), realSeq, ecnBillNo));
            } 
        }
        // 判断是否有错误信息
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }
   
    /**
     * 校验必录项
     * @param rowIndex 分录行索引
     * @return 错误信息
     */
    private String checkMustInput(int rowIndex) {
        // Implementation time is always required. Consumed quantity is required only for BOM
        // changes that are not co-product changes. Messages from several fields are joined, and an
        // empty string means the row passed.
        StringBuilder message = new StringBuilder();
         if (this.getValue("acttime", rowIndex) == null) {
             message.append(String.format(ResManager.loadKDString("第“%s”行单据的“实施时间”必录。", "EcoBomPlatFormQueryPlugin_12", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
         }
        // 消耗数量
        if(isBomChange(rowIndex) && !isCopChange(rowIndex)) {            
        	  if(this.getValue("useqty", rowIndex) == null) {
                  message.append(String.format(ResManager.loadKDString("第“%s”行单据的“消耗数量”必录。", "EcoBomPlatFormQueryPlugin_13", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1));
              }
        }
        return message.toString();     
    }
   
    /**
     * 校验数据有效性
     * @param rowIndex 分录行索引
     * @return 错误信息
     */
    private String checkDataValidate(int rowIndex) {
    	   // With no implementation time, the validators are not run and the row yields no
    	   // message. This keeps one missing field from producing a second error on top of the
    	   // mandatory check.
    	   if (this.getValue("acttime", rowIndex) == null) {
               return "";
           }
        String chkMsg = "";
        // BOM changes go to the co-product or plain validator, routing changes go to the routing
        // validator, and any other row gets no validator check.
        if (isBomChange(rowIndex)) {
            if(this.isCopChange(rowIndex)) {
                ActTimeCopBean bean = this.genActtimeBomCopBean(rowIndex);
                chkMsg =  ActTimeCopValidataBusiness.getInstance().checkValidData(bean);
            }else {
                ActTimeBean bean = this.genActtimeBean(rowIndex);
                chkMsg =  ActTimeValidataBusiness.getInstance().checkValidData(bean);
            }
         }
        else if (isRouteChange(rowIndex)) {
            ActTimeRouteBean bean = this.genActtimeRouteBean(rowIndex);
            chkMsg =  ActTimeRouteValidataBusiness.getInstance().checkValidData(bean);
        }
        if (!StringUtils.isEmpty(chkMsg))
            return String.format(ResManager.loadKDString("第%1$s行：%2$s。", "EcoBomPlatFormQueryPlugin_14", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1, chkMsg);
        // The product effective-time rule is checked only when the validator returned nothing. It
        // applies only to change types whose adjusttype is "B".
        if (this.getValue("pentryvaliddate", rowIndex) == null) {
        	DynamicObject ecoType=this.getDynamicObjectValue("ecotype", rowIndex);
        	if (ecoType!=null&&"B".equals(ecoType.getString("adjusttype"))) {
        		return String.format(ResManager.loadKDString("第“%1$s”行:“产品信息-生效时间”不能为空。", "EcoBomPlatFormQueryPlugin_15", "mmc-pdm-formplugin", new Object[0]), rowIndex + 1);
        	}
            }
        // At this point chkMsg is always empty.
        return chkMsg;
    }
    
    /**
     * 检测选择数据中，同一个产品行上是否存在不同的变更类型
     * @param selectRows 选择的分录行
     * @return 是否校验通过
     */
    private boolean checkSelectDataCoType(int[] selectRows) {
        StringBuilder message = new StringBuilder();
        Map<Long, Long> selectMap = new HashMap<Long, Long>(16);
        for (int i = 0; i < selectRows.length; i++) {
            int rowIndex = selectRows[i];
            int realSeq = rowIndex + 1 ;
            //产品
            Long pentryId = getLongValue("ecopentryid", rowIndex);
            //变更类型
            DynamicObject ecoType = this.getDynamicObjectValue("ecotype", rowIndex);
            Long ecoTypeId = 0L;
            if (ecoType != null) {
                ecoTypeId = ecoType.getLong("id");
            }
            Long ecoTypeOldId = selectMap.get(pentryId);
            if (ecoTypeOldId == null) {
                selectMap.put(pentryId, ecoTypeId);
            } else if (!ecoTypeId.equals(ecoTypeOldId)) {
                message.append(String.format(ResManager.loadKDString("第“%s”行变更单的同一产品类型，存在不同的变更类型，请重新设置。"  , 
                        "EcoBomPlatFormQueryPlugin_16", "mmc-pdm-formplugin", new Object[0]), realSeq));
            }
        }
        if (message.length() > 0) {
            this.getView().showTipNotification(message.toString());
            return false;
        }
        return true;
    }
    
}
