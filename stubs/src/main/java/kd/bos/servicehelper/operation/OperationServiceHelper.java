// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper: runs an entity's operation, as its metadata names it, on given objects.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        JSONObject ops = Metadata.form(entityNumber).getRaw().getJSONObject("operations");
        Object spec = ops == null ? null : ops.get(operationKey);
        String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type")
            : spec == null ? "donothing" : spec.toString();
        OperationResult result = new OperationResult();
        result.setOperateKey(operationKey);
        java.util.List<DynamicObject> targets = new java.util.ArrayList<>(Arrays.asList(dataEntities));
        Operations.checkDataRule(type, option, targets, result);
        Operations.validate(spec, operationKey, option, targets, result);
        Operations.servicePlugins(spec, operationKey, option, targets, result);
        Operations.work(type, spec instanceof JSONObject ? ((JSONObject) spec).getJSONObject("set") : null,
            targets, result);
        return result;
    }

    /** The operation on the stored objects of the given primary keys. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
        OperateOption option) {
        java.util.List<DynamicObject> objs = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = kd.bos.host.Store.load(entityNumber, pk);
            if (o != null) {
                objs.add(o);
            }
        }
        return executeOperate(operationKey, entityNumber, objs.toArray(new DynamicObject[0]), option);
    }
}
