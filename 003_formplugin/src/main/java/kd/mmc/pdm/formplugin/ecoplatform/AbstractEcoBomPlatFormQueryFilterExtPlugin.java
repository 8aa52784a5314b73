/*
 * Declares extension hooks for the engineering change BOM platform query. Three hooks take the
 * form view and data model and return a QFilter for change bills, BOMs and routes. One transforms
 * the result DataSet and one supplies an extra field map, and every hook is deprecated.
 */
package kd.mmc.pdm.formplugin.ecoplatform;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public abstract class AbstractEcoBomPlatFormQueryFilterExtPlugin {
    @Deprecated
    public abstract QFilter dealecoBillFilter(IFormView iFormView, AbstractFormDataModel abstractFormDataModel);

    @Deprecated
    public abstract QFilter dealecoBomFilter(IFormView iFormView, AbstractFormDataModel abstractFormDataModel);

    @Deprecated
    public abstract QFilter dealecoRouteFilter(IFormView iFormView, AbstractFormDataModel abstractFormDataModel);

    @Deprecated
    public abstract DataSet dealDataSetResult(DataSet dataSet);

    @Deprecated
    public abstract Map<String, String> dealLoadDataExtFieldMap();
}
