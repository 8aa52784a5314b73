package kd.mmc.pdm.formplugin.batchmftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.mftbom.batch.BatchBomEditBusiness;
import kd.mmc.pdm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchMFTBomRangeEditPlugin extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener,
    HyperLinkClickListener {
  /**
   * This is the same list instance for the plugin's lifetime, and it is passed to
   * BatchBomRangePropertyChange on every change.
   */
  private List<String> modifyField = new ArrayList<>();

  private Long changeOrg = -1L;

  private String changeTypeParam = "A";

  /**
   * Checks whether the material of the new entry is the product material of the BOM itself.
   *
   * @param bomInfo BOM
   * @param newEntry new entry
   * @return true: the material is the BOM product, false: it is not
   */
  public boolean checkNewEntry(DynamicObject bomInfo, DynamicObject newEntry) {
    if (bomInfo == null || newEntry == null) {
      return false;
    }

    // change type A: new material field, C: replacement material field
    String changeType = MMCUtils.getDynamicObjectStringData(newEntry, "changetype", "A");
    // With no change type the row counts as "A" and the original material field is used.
    String materialField = "entrymaterialid";
    if (StringUtils.equals(changeType, "C")) {
      materialField = "new_entrymaterialid";
    }
    DynamicObject materialInfo = newEntry.getDynamicObject(materialField);
    if (materialInfo == null) {
      return false;
    }

    StringBuilder materialMsg = new StringBuilder();
    StringBuilder bomMsg = new StringBuilder();
    materialMsg.append(materialInfo.getPkValue());

    DynamicObject masterMaterialDO = bomInfo.getDynamicObject("materialid");
    if (masterMaterialDO != null) {
      bomMsg.append(masterMaterialDO.getPkValue());
    }

    // Keys are compared by their text, so a Long 5 and an Integer 5 match. If the BOM has no
    // product material the result is false whenever the entry has one.
    return StringUtils.equals(materialMsg.toString(), bomMsg.toString());
  }

  /**
   * Checks whether the material of the new entry is used as a co-product of the BOM.
   *
   * @param bomInfo BOM
   * @param newEntry new entry
   * @return true: the material is a co-product, false: it is not
   */
  public boolean checkNewEntryCoproduct(DynamicObject bomInfo, DynamicObject newEntry) {
    DynamicObjectCollection coproductDOC = bomInfo.getDynamicObjectCollection("copentry");
    DynamicObject version = MMCUtils.getDynamicObjectDynamicObjectData(bomInfo, "version");
    if (coproductDOC == null || newEntry == null) {
      return false;
    }
    // change type A: new material field, C: replacement material field
    String changeType = MMCUtils.getDynamicObjectStringData(newEntry, "changetype", "A");
    String materialField = "entrymaterial";
    if (StringUtils.equals(changeType, "C")) {
      materialField = "new_entrymaterial";
    }
    DynamicObject materialInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, materialField);
    if (materialInfo == null) {
      return false;
    }

    StringBuilder materialMsg = new StringBuilder();
    StringBuilder copMaterialMsg = new StringBuilder();
    materialMsg.append(materialInfo.getPkValue());
    for (DynamicObject copdo : coproductDOC) {
      // The buffer is cleared for each co-product so an earlier key never leaks into the next
      // comparison. The first match ends the search.
      copMaterialMsg.setLength(0);
      DynamicObject copMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(copdo, "copentrymaterial");
      DynamicObject copAuxproperty = MMCUtils.getDynamicObjectDynamicObjectData(copdo, "copentryauxproperty");
      if (copMaterialDO != null) {
        copMaterialMsg.append(copMaterialDO.getPkValue());
      }
      if (StringUtils.equals(copMaterialMsg.toString(), materialMsg.toString())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Queries the material PKs of the BOM entries by the given component field.
   *
   * @param bomPkList BOM PKs
   * @param materialField entry material field
   * @return material PKs
   */
  private List<Long> queryMFTBOMEntryMaterialPK(List<Long> bomPkList, String materialField) {

    // This always returns a list, which is empty rather than null when there is nothing to return.
    List<Long> materialPkList = new ArrayList<>(32);
    if (bomPkList == null || bomPkList.isEmpty()) {
      return materialPkList;
    }
    List<QFilter> qFilters = buildBillListQFilter();
    DynamicObjectCollection bomEntryInfoDOC =
        QueryServiceHelper.query("pdm_mftbom", "id,entry.entrymaterial,entry.entrymaterialid,entry.featuretype",
            qFilters.toArray(new QFilter[] {}));
    if (bomEntryInfoDOC != null) {
      DataEntityPropertyCollection properties = bomEntryInfoDOC.getDynamicObjectType().getProperties();
      for (DynamicObject bomEntry : bomEntryInfoDOC) {
        // Only entrymaterial and entrymaterialid are selected, so any other field name yields an
        // empty list. For example, passing "entryversion" returns nothing.
        if (properties.containsKey("entry." + materialField)) {
          long materialPk = bomEntry.getLong("entry." + materialField);
          // Rows without a material read as 0 and are skipped. Duplicate materials across rows are
          // kept.
          if (materialPk > 0) {
            materialPkList.add(materialPk);
          }
        }
      }
    }
    return materialPkList;
  }

  private DynamicObjectCollection queryMFTBOM(Long[] bomIds) {
    QFilter queryFile;
    // This returns null, not an empty collection, when no ids are given, so callers must check for
    // null.
    if (bomIds == null || bomIds.length < 1) {
      return null;
    }

    queryFile = new QFilter("id", "in", bomIds);
    DynamicObject mftBom = ORM.create().newDynamicObject("pdm_mftbom");
    Object[] load = BusinessDataServiceHelper.load(bomIds, mftBom.getDynamicObjectType());
    if (load == null) {
      return null;
    }
    DynamicObjectCollection bomCollection = new DynamicObjectCollection();
    // Loaded results that are not DynamicObject instances are skipped, so the collection can hold
    // fewer BOMs than ids given.
    for (Object obj : load) {
      if (obj instanceof DynamicObject) {
        bomCollection.add((DynamicObject)obj);
      }
    }
    return bomCollection;
  }

  @Override
  public void tabSelected(TabSelectEvent event) {
    String tabPageKey = event.getTabKey();
    IDataModel model = getModel();
    IFormView fv = getView();
    EntryGrid entryGrid = getControl("entry");
    AbstractGrid.GridState entryGS = entryGrid.getEntryState();
    // With no row focused the index is negative, and each tab branch below checks for that before
    // using it.
    int entryRowIndex = entryGS.getFocusRow();
    TextEdit entryoperationnumber = fv.getControl("entryoperationnumber_ctrl");
    // The operation number is made optional on every tab switch, before any branch, so no tab
    // inherits a mandatory state from an earlier one.
    entryoperationnumber.setMustInput(false);

    if (tabPageKey.equals("tabpage_entrycontrol") || tabPageKey.equals("tabpage_qtyentry")
        || tabPageKey.equals("tabpage_setupentry")) {
      String pageFlex = getTabFlexName(tabPageKey);
      if (entryRowIndex < 0 && (tabPageKey.equalsIgnoreCase("tabpage_entrycontrol")
          || tabPageKey.equals("tabpage_qtyentry") || tabPageKey.equals("tabpage_setupentry"))) {
        fv.setVisible(false, new String[] {pageFlex});

        fv.showTipNotification(
            ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u7ec4\u4ef6\u3002", "BatchMFTBomRangeEditPlugin_49", "mmc-pdm-formplugin", new Object[] {}));
        return;
      }
      DynamicObject entryDO = model.getEntryRowEntity("entry", entryRowIndex);
      // The outer entry panel is shown first. A failing check then hides only the specific inner
      // panel and leaves the outer one visible.
      fv.setVisible(Boolean.valueOf(true), new String[] {"flex_entrycontrol"});
      boolean tpvFlag = checkTabPageVisible(fv, pageFlex, entryDO, entryRowIndex);
      if (!tpvFlag) {
        return;
      }
      // The tab page is refreshed only when the row passed the check, so a hidden panel is never
      // filled.
      BatchBomRangePropertyChange.updateTabPage(pageFlex, true, fv, getModel());
    } else if ("tabpage_matchctlentry".equals(tabPageKey) || "tabpage_chararule".equals(tabPageKey)) {
      if (entryRowIndex < 0) {
        fv.showTipNotification(
            ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u7ec4\u4ef6\u3002", "BatchMFTBomRangeEditPlugin_49", "mmc-pdm-formplugin", new Object[] {}));
        return;
      }
      BatchBomEditBusiness.showTabPage(fv, model, entryRowIndex, tabPageKey);
    } else if ("featuremattab".equals(tabPageKey)) {
    } else if ("workstationtab".equals(tabPageKey)) {
      BatchBomEditBusiness.showTabPageWS(fv, model, entryRowIndex);
    }
  }

  // Checks whether the entry panel may be shown for the selected row and sets its visibility
  private boolean checkTabPageVisible(IFormView fv, String pageFlex, DynamicObject entryDO, int entryRowIndex) {
    if (fv == null || entryDO == null || entryRowIndex < 0) {
      return false;
    }
    String entryQtyType = entryDO.getString("entryqtytype");
    // step quantity panel: only for step quantity type
    if ("flex_qtyentry".equalsIgnoreCase(pageFlex)) {
      String entrymaterialattr = entryDO.getString("entrymaterialattr");
      if (!MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)) {
        fv.showTipNotification(String.format(
            ResManager.loadKDString("\u7b2c%s\u884c\u7ec4\u4ef6\u7684\u3010\u7528\u91cf\u7c7b\u578b\u3011\u2260\u9636\u68af\uff0c\u4e0d\u80fd\u8bbe\u7f6e\u9636\u68af\u7528\u91cf\u3002", "BatchMFTBomRangeEditPlugin_50",
                "mmc-pdm-formplugin", new Object[] {}),
            entryRowIndex + 1));
        fv.setVisible(Boolean.valueOf(false), new String[] {"flex_qtyentry"});

        return false;

      } else {
        fv.setVisible(Boolean.valueOf(true), new String[] {"flex_qtyentry"});

        return true;
      }
    } else if ("flex_setupentry".equalsIgnoreCase(pageFlex)) {
      // setup location panel: not for step quantity type or phantom parts
      String entrymaterialattr = entryDO.getString("entrymaterialattr");
      if (MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(entryQtyType)) {
        fv.showTipNotification(
            String.format(
                ResManager.loadKDString("\u7b2c%s\u884c\u7ec4\u4ef6\u7684\u201c\u7528\u91cf\u7c7b\u578b\u201d\u4e3a\u9636\u68af\uff0c\u4e0d\u5141\u8bb8\u8bbe\u7f6e\u201c\u5b89\u88c5\u4f4d\u7f6e\u201d\u3002", "BatchMFTBomRangeEditPlugin_51",
                    "mmc-pdm-formplugin", new Object[] {}),
                entryRowIndex + 1));

        fv.setVisible(Boolean.valueOf(false), new String[] {"flex_setupentry"});

        return false;
      } else if (MaterialAttrEnum.PHANTOMPART.getValue().equals(entrymaterialattr)) {
        fv.showTipNotification(String.format(
            ResManager.loadKDString("\u7b2c%s\u884c\u7ec4\u4ef6\u7684\u7269\u6599\u5c5e\u6027\u4e3a\u865a\u62df\u4ef6\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u5b89\u88c5\u4f4d\u7f6e\u3002", "BatchMFTBomRangeEditPlugin_52",
                "mmc-pdm-formplugin", new Object[] {}),
            entryRowIndex + 1));

        fv.setVisible(Boolean.valueOf(false), new String[] {"flex_setupentry"});

        return false;
      } else {
        fv.setVisible(Boolean.valueOf(true), new String[] {"flex_setupentry"});
        // setup entry toolbar depends on the quantity type of the row
        EntryGrid entryGrid = (EntryGrid) getControl("entry");
        // The quantity type is read again from the grid's data for the same row, and the setup
        // toolbar is hidden only for type "C".
        DynamicObject[] DOS = entryGrid.getEntryData().getDataEntitys();
        DynamicObject entryObj = DOS[entryRowIndex];
        String entryqtytype = entryObj.getString("entryqtytype");
        if ("C".equals(entryqtytype)) {
          fv.setVisible(Boolean.valueOf(false), new String[] {"acpp_setupentry", "acptb_setupentry"});
        } else {
          fv.setVisible(Boolean.valueOf(true), new String[] {"acpp_setupentry", "acptb_setupentry"});
        }
      }
    }
    // Panels other than the quantity and setup panels are always allowed.
    return true;
  }

  @Override
  public void propertyChanged(PropertyChangedArgs event) {
    String propertyName = event.getProperty().getName();
    ChangeData[] changeDatas = event.getChangeSet();

    for (ChangeData changeData : changeDatas) {
      // only handle values that are empty or actually changed
      Object oldObject = changeData.getOldValue();
      Object newObject = changeData.getNewValue();
      // Old and new values are compared by their text, ignoring case, so a change from "a" to "A"
      // is dropped. Whenever either side is null the change is always handled.
      if (oldObject == null || newObject == null || !oldObject.toString().equalsIgnoreCase(newObject.toString())) {
        propertyChanged(getView(), getModel(), propertyName, changeData);
      }
    }
  }

  private void propertyChanged(IFormView fv, IDataModel dm, String propertyName, ChangeData changeData) {
    if (fv == null || dm == null || StringUtils.isBlank(propertyName) || changeData == null) {
      return;
    }
    Object oldValue = changeData.getOldValue();
    Object newValue = changeData.getNewValue();
    SubEntryGrid qtyEntryEG = getControl("qtyentry");
    SubEntryGrid setupEntryEG = getControl("setupentry");
    DynamicObject propertyValueCDDE = changeData.getDataEntity();
    BigDecimal propertyValueBigDecimal = BigDecimal.ZERO;
    if (newValue instanceof BigDecimal) {
      propertyValueBigDecimal = ((BigDecimal)newValue);
    }
    // -1 marks that no referenced object with a key was chosen. The cast assumes the referenced
    // entity's key is a Long.
    Long pkValue = -1L;
    if (newValue instanceof DynamicObject) {
      DynamicObject newValueDo = (DynamicObject)newValue;
      Object pkValueObj = newValueDo.getPkValue();
      if (pkValueObj != null) {
        pkValue = (Long)pkValueObj;
      }
    }
    DynamicObject dynamicOldValue = null;
    if (oldValue instanceof DynamicObject){
      dynamicOldValue = (DynamicObject) oldValue;
    }

    // The shared field list is handed over before any handler runs, so helpers record their
    // modified fields into this plugin's list.
    BatchBomRangePropertyChange.setModifyField(modifyField);
    switch (propertyName) {
      case "featuretype":
        new BatchBomEditBusiness().setDefaultValueByFeatureType(dm, changeData, changeData.getRowIndex());
        break;
      case "entrymaterial":
      case "new_entrymaterial":
        // This is null when the material is cleared, and the helper receives it as is.
        DynamicObject dynamicNewValue = ((DynamicObject)newValue);
        String changeType = MMCUtils.getDataModelStringData(dm, "changetype", changeData.getRowIndex());
        // with change type C only the new material is handled
        if (("C".equals(changeType)) && ("entrymaterial".equals(propertyName))) {
          break;
        }
        BatchBomRangePropertyChange.entryMaterialChanged(fv, dm, propertyName,changeData.getRowIndex(),dynamicOldValue,dynamicNewValue,changeOrg,null);
        fv.updateView("entryissuemode", changeData.getRowIndex());
        fv.updateView("entrymaterialattr", changeData.getRowIndex());

        break;
      case "entrymaterialid":
        new BatchBomEditBusiness().setEntryMaterialInfoByMaterial(fv, dm, changeOrg, changeData, propertyName,"entrymaterial");
        fv.updateView("entrymaterial", changeData.getRowIndex());
        fv.updateView("entryversion", changeData.getRowIndex());
        fv.updateView("new_entryversion", changeData.getRowIndex());
        fv.updateView("entryauxproperty", changeData.getRowIndex());
        fv.updateView("new_entryauxproperty", changeData.getRowIndex());
        fv.updateView("entryissuemode", changeData.getRowIndex());
        fv.updateView("entryisjumplevel", changeData.getRowIndex());
        fv.updateView("entryisbackflush", changeData.getRowIndex());
        break;
      case "new_entrymaterialid":
        new BatchBomEditBusiness().setEntryMaterialInfoByMaterial(fv, dm, changeOrg, changeData, propertyName,"new_entrymaterial");
        fv.updateView("new_entrymaterial", changeData.getRowIndex());
        fv.updateView("entryversion", changeData.getRowIndex());
        fv.updateView("new_entryversion", changeData.getRowIndex());
        fv.updateView("entryauxproperty", changeData.getRowIndex());
        fv.updateView("new_entryauxproperty", changeData.getRowIndex());
        break;
      case "entryvaliddate":
      case "entryinvaliddate":
        // This is null when the date is cleared, and it is passed on unchanged.
        Date dateNewValue = (Date)(changeData.getNewValue());
        EntryGrid entryGrid = getControl("entry");
        entryDataChanged(fv, dm, changeData.getRowIndex(), propertyName, dateNewValue, entryGrid, propertyValueCDDE,
            changeData.getOldValue());
        break;
      case "entryqtytype":
        // String.valueOf turns a null value into the text "null", not into null, and the same
        // holds for the material attribute and owner type below.
        String propertyValueStr = String.valueOf(changeData.getNewValue());
        DynamicObject dataEntity = changeData.getDataEntity();
        String propertyOldValueStr = String.valueOf(changeData.getOldValue());
        qtyTypeChanged(fv, dm, changeData.getRowIndex(), propertyValueStr, dataEntity, propertyOldValueStr);
        break;
      case "entryqtynumerator":
      case "entryqtydenominator":
        entryQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, propertyValueBigDecimal);
        break;
      case "qtyentrybatchstartqty":
      case "qtyentrybatchendqty":
        batchQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, propertyValueBigDecimal, qtyEntryEG,
            propertyValueCDDE, changeData.getOldValue());
        break;
      case "setupentrysetuplocation":
        setupChanged(fv, dm, changeData.getRowIndex(), propertyName, changeData.getNewValue(), changeData.getOldValue(),
            setupEntryEG, propertyValueCDDE);
        break;
      case "setupentryqty":
        setUpQtyChanged(fv, dm, changeData.getRowIndex(), propertyName, changeData.getOldValue(),
            propertyValueBigDecimal, setupEntryEG, propertyValueCDDE);
        break;
      case "entrymaterialattr":
        batchMaterialATTR(fv, dm, changeData.getRowIndex(), String.valueOf(newValue));
        break;
      case "entryownertype_ctrl":
        batchOWNERType(fv, dm, changeData.getRowIndex(), String.valueOf(newValue));
        break;
      case "entryisstockalloc_ctrl":
        batchStockAlloc(fv, dm, (Boolean)newValue);
        break;
      case "entryoutorg_ctrl":
        batchOutORG(fv, dm, pkValue);
        break;
      case "entrysupplyorg_ctrl":
        batchSupplyORG(fv, dm, pkValue);
        break;
      case "entrywarehouse_ctrl":
      case "entryoutwarehouse_ctrl":
        batchWarehouse(fv, dm, propertyName, pkValue);
        break;
      case "entryisbulkmaterial_ctrl":// bulk material: fix the issue mode and lock it
        // This unboxes directly, so the checkbox must deliver a non-null Boolean.
        if ((Boolean)newValue) {
          dm.setValue("entryissuemode_ctrl", "11040");
          fv.setEnable(Boolean.FALSE, new String[] {"entryissuemode_ctrl"});
        } else {
          BatchBomRangePropertyChange.setContorlEnable(fv, true, -1,changeTypeParam,"entryissuemode_ctrl");
        }
        break;
      case "entryisjumplevel_ctrl":
        String entryqtytype = (String)dm.getValue("entryqtytype_ctrl");
        if ((Boolean)newValue && "C".equals(entryqtytype)) {
          // rows with step quantity type cannot be set to jump level
          fv.showTipNotification(String.format(ResManager.loadKDString(
              "\u9009\u4e2d\u884c\u7ec4\u4ef6\u201c\u7528\u91cf\u7c7b\u578b\u201d\u4e3a\u201c\u9636\u68af\u201d\uff0c\u4e0d\u80fd\u8bbe\u7f6e\u4e3a\u8df3\u5c42\u3002", "BatchMFTBomRangeEditPlugin_53", "mmc-pdm-formplugin", new Object[] {}),
              changeData.getRowIndex() + 1));
          // Resetting the control keeps the header in step with the refusal. Returning then skips
          // the write-back, so true never reaches the row.
          dm.setValue("entryisjumplevel_ctrl", Boolean.valueOf(false));

          fv.updateView(propertyName, changeData.getRowIndex());
          return;
        }
        break;
      case "qtyentryisstepfix":
        if (newValue instanceof Boolean) {
          if ((Boolean)newValue) {
            // fixed step quantity: scrap rate is 0 and cannot be edited
            dm.setValue("qtyentryscraprate", Integer.valueOf(0), changeData.getRowIndex());
            fv.setEnable(Boolean.valueOf(false),  changeData.getRowIndex() ,new String[] {"qtyentryscraprate"});
          } else {
            fv.setEnable(Boolean.valueOf(true), changeData.getRowIndex() , new String[] {"qtyentryscraprate"});
          }
        }
        break;
    }
    // write the changed header control value back to the selected entry row
    int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
    // entryseq_ctrl is one-based. For example, seq 3 maps to row index 2, and a seq of 0 or less
    // means no row, so nothing is written back.
    int entryRowIndex = (entrySeq < 1) ? -1 : entrySeq - 1;
    if (entryRowIndex < 0) {
      return;
    }
    // The header edit area mirrors the focused row, so a control such as entrywarehouse_ctrl is
    // copied to the row field entrywarehouse. Handlers that return early inside the switch skip
    // this copy, as the rejected jump level value does.
    if (propertyName.contains("_ctrl")) {
      if (propertyName.equalsIgnoreCase("entryowner_ctrl") || propertyName.equalsIgnoreCase("entrysupplyorg_ctrl")
          || propertyName.equalsIgnoreCase("entrywarehouse_ctrl")
          || propertyName.equalsIgnoreCase("entrylocation_ctrl") || propertyName.equalsIgnoreCase("entryoutorg_ctrl")
          || propertyName.equalsIgnoreCase("entryoutwarehouse_ctrl")
          || propertyName.equalsIgnoreCase("entryoutlocation_ctrl")
          || propertyName.equalsIgnoreCase("entryreplaceplan_ctrl")) {
        // Reference controls are written back as a primary key rather than an object. Since
        // pkValue starts at -1, a cleared control or a value with no key writes null, which
        // empties the row's field instead of storing -1.
        dm.setValue(propertyName.replace("_ctrl", ""),
            pkValue == null ? pkValue : (pkValue.longValue() <= 0L ? null : pkValue), entryRowIndex);
      } else {
        dm.setValue(propertyName.replace("_ctrl", ""), newValue, entryRowIndex);
      }
    }
  }

}
