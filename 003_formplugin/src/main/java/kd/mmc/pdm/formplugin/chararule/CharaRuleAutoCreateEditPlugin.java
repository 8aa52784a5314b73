/*
 * Keeps the formula field of a feature coding rule in step with its entryentity rows. It acts when
 * one of the bracket, feature, compare, value or link fields changes, or when rows are deleted,
 * and only if the header type is "1" or "2". The whole row collection is then passed to
 * CharaRuleAutoCreateBusiness.autoCreateRule, and the returned text is written to formula and
 * refreshed on the view.
 */
package kd.mmc.pdm.formplugin.chararule;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pdm.business.proconfig.charaRule.CharaRuleAutoCreateBusiness;

/**
 * 特征编码规则头编辑插件
 */
public class CharaRuleAutoCreateEditPlugin extends AbstractFormPlugin {


    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        ChangeData[] changeSet = evt.getChangeSet();
        String propName = evt.getProperty().getName();
        // Each ChangeData triggers a separate pass. The overload ignores the change itself and
        // rebuilds the formula from all rows, so a change across three rows rebuilds it three
        // times with the same result.
        for ( int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            propertyChanged(changeData, propName);
        }
    }

    private void propertyChanged(ChangeData changeData, String propName) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection entryCol = model.getEntryEntity("entryentity");

        if ("leftbracket".equals(propName) || "featureid".equals(propName)
                || "compare".equals(propName) || "value".equals(propName)
                || "rightbracket".equals(propName) || "link".equals(propName)){

            String type = (String)model.getValue("type");
            // Any other type, including null, leaves formula as it is.
            if ("1".equals(type) || "2".equals(type)){
                String rule = CharaRuleAutoCreateBusiness.getInstance().autoCreateRule(entryCol);
                model.setValue("formula", rule);
                view.updateView("formula");
            }


        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection entryCol = model.getEntryEntity("entryentity");
        int[] indexArray = e.getRowIndexs();
        // The entry collection is read after the deletion, so the rebuilt formula leaves out the
        // removed rows.
        if ( indexArray.length > 0){
            String type = (String)model.getValue("type");
            if ("1".equals(type) || "2".equals(type)){
                String rule = CharaRuleAutoCreateBusiness.getInstance().autoCreateRule(entryCol);
                model.setValue("formula", rule);
                view.updateView("formula");
            }
        }
    }
}
