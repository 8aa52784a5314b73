/*
 * Supplies a pass-through implementation of the collaboration platform query extension: the bill,
 * BOM and route filter hooks all return null, the dataset hook returns the dataset it receives,
 * and the extra field map hook returns null.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 
 * @see <b>Description 研发协同平台查询扩展插件。 </b>
 */
public class EcoPlatFormQueryExtPlugin implements IEcoPlatFormQueryExt {

    /**
     * DealecoBillFilter
     * {@link IEcoPlatFormQueryExt#dealecoBillFilter(kd.bos.form.IFormView, kd.bos.entity.datamodel.AbstractFormDataModel)}
     */
    @Override
    public QFilter dealecoBillFilter(IFormView view, AbstractFormDataModel model) {
        // No QFilter is built from the view or model; both arguments are ignored, as in the BOM
        // and route hooks below.
        return null;
    }

    /**
     * DealecoBomFilter
     * {@link IEcoPlatFormQueryExt#dealecoBomFilter(kd.bos.form.IFormView, kd.bos.entity.datamodel.AbstractFormDataModel)}
     */
    @Override
    public QFilter dealecoBomFilter(IFormView view, AbstractFormDataModel model) {
        return null;
    }

    /**
     * DealecoRouteFilter
     * {@link IEcoPlatFormQueryExt#dealecoRouteFilter(kd.bos.form.IFormView, kd.bos.entity.datamodel.AbstractFormDataModel)}
     */
    @Override
    public QFilter dealecoRouteFilter(IFormView view, AbstractFormDataModel model) {
        return null;
    }

    /**
     * DealDataSetResult
     * {@link IEcoPlatFormQueryExt#dealDataSetResult(kd.bos.algo.DataSet)}
     */
    @Override
    public DataSet dealDataSetResult(DataSet dataset) {
        // Hands back the same DataSet reference, so the caller's queried rows and columns pass on
        // with nothing added or removed.
        return dataset;
    }

    /**
     * DealLoadDataExtFieldMap
     * {@link IEcoPlatFormQueryExt#dealLoadDataExtFieldMap()}
     */
    @Override
    public Map<String, String> dealLoadDataExtFieldMap() {
        return null;
    }
    
}
