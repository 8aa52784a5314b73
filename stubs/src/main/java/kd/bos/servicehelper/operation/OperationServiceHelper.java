// Stand-in for the host platform's operation service: runs an operation's validators (from the metadata), then the operation on the store.
package kd.bos.servicehelper.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityId, Object[] pks, OperateOption option) {
        return executeOperate(operateKey, entityId,
                BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityId)), option);
    }

    public static OperationResult executeOperate(String operateKey, String entityId, DynamicObject[] objs,
            OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject op = Metadata.operation(entityId, operateKey);
        JSONArray opPlugins = op == null ? null : op.getJSONArray("plugins");
        for (Object cls : opPlugins == null ? new JSONArray() : opPlugins) {
            newInstance((String) cls);
        }
        JSONArray validators = op == null ? null : op.getJSONArray("validators");
        if (validators != null) {
            ExtendedDataEntity[] ext = new ExtendedDataEntity[objs.length];
            for (int i = 0; i < objs.length; i++) {
                ext[i] = new ExtendedDataEntity(objs[i], i, 0);
            }
            for (Object cls : validators) {
                AbstractValidator v = (AbstractValidator) newInstance((String) cls);
                v.initialize(entityId, operateKey, option, ext);
                v.validate();
                v.getErrors().forEach(result::addErrorInfo);
            }
            if (!result.isSuccess()) {
                result.setMessage(operateKey + ": " + result.getAllErrorOrValidateInfo().size() + " error(s)");
                return result;
            }
        }
        for (DynamicObject o : objs) {
            String status = o.getDataEntityType().getProperty("billstatus") != null ? "billstatus" : "status";
            switch (operateKey) {
                case "save":
                    if (o.get(status) == null || "".equals(o.get(status))) {
                        o.set(status, "A");
                    }
                    Store.put(o);
                    break;
                case "submit":
                    o.set(status, "B");
                    Store.put(o);
                    break;
                case "audit":
                    o.set(status, "C");
                    Store.put(o);
                    break;
                case "unaudit":
                    o.set(status, "A");
                    Store.put(o);
                    break;
                case "delete":
                    if (!Store.delete(entityId, o.getPkValue())) {
                        result.addErrorInfo(new OperateInfo(o.getPkValue(), operateKey, "not found: " + o.getPkValue()));
                        continue;
                    }
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }

    /** An operation's plug-in or validator, made as the platform makes them. */
    private static Object newInstance(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation plug-in " + cls, e);
        }
    }
}
