// Stand-in for the host platform's operation service: runs an operation's plug-ins and validators (from the metadata) through their events around the operation on the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Validators, then the plug-ins' beforeExecuteOperationTransaction, beginOperationTransaction and
 * endOperationTransaction run around immediate store writes, with no database transaction to roll
 * back, so a failure partway leaves the earlier writes in place, unlike the platform. The plug-ins
 * also get no onPreparePropertys, onAddValidators or afterExecuteOperationTransaction calls.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityId, Object[] pks, OperateOption option) {
        return executeOperate(operateKey, entityId,
                BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityId)), option);
    }

    public static OperationResult executeOperate(String operateKey, String entityId, DynamicObject[] objs,
            OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject op = Metadata.operation(entityId, operateKey);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String key : new String[] {"plugins", "validators"}) {
            JSONArray classes = op == null ? null : op.getJSONArray(key);
            for (Object cls : classes == null ? new JSONArray() : classes) {
                // a class of neither kind (EcnAssessOp declares nothing) has no events to run
                Object o = newInstance((String) cls);
                if (o instanceof AbstractOperationServicePlugIn) {
                    ((AbstractOperationServicePlugIn) o).initialize(option);
                    plugins.add((AbstractOperationServicePlugIn) o);
                } else if (o instanceof AbstractValidator) {
                    validators.add((AbstractValidator) o);
                }
            }
        }
        // the platform's order: validators, before, the transaction around the work
        ExtendedDataEntity[] ext = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ext[i] = new ExtendedDataEntity(objs[i], i, 0);
        }
        for (AbstractValidator v : validators) {
            v.initialize(entityId, operateKey, option, ext);
            v.validate();
            v.getErrors().forEach(result::addErrorInfo);
        }
        if (!result.isSuccess()) {
            result.setMessage(operateKey + ": " + result.getAllErrorOrValidateInfo().size() + " error(s)");
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(objs);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
        }
        plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(objs)));
        for (DynamicObject o : objs) {
            // the entity's status field: billstatus where its metadata or data has one
            String status = o.getDataEntityType().getProperty("billstatus") != null ? "billstatus" : "status";
            // Only save, submit, audit, unaudit, unsubmit and delete change the store here, and
            // any other key just reports each object as a success, while the platform runs
            // whatever operation its metadata defines.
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
                case "unsubmit":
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
        plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(objs)));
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
