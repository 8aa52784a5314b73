// Stand-in for the host platform's data entity JSON reader: a JSON object (fields, entries as arrays) into a DynamicObject.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public Object deserializeFromString(String json, Object target) {
        DynamicObject o = target instanceof DynamicObject ? (DynamicObject) target : new DynamicObject(binder.getType());
        if (json != null && !json.trim().isEmpty()) {
            Store.fill(o, JSON.parseObject(json));
        }
        return o;
    }
}
