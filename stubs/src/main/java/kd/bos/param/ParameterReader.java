// Stand-in for the host platform's parameter reader: no bill parameters are set here, so every value is its default.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ParameterReader {
    public static DynamicObject getBillParameter(String formId) {
        return new DynamicObject(new DynamicObjectType(formId + "_parameter"));
    }
}
