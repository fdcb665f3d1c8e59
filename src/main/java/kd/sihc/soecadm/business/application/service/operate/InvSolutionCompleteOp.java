/*
 * Writes the investigation methods chosen on the completion popup (JSON in pop_data_entity) into
 * each solution's comma-separated invmethodoption. Without an entryentity array, every solution
 * takes the popup's single invmethodoption value. With the array, each row is matched to solutions
 * by fullnumber, and the value is rebuilt from INV_METHOD_KEYS in that key order.
 */
package kd.sihc.soecadm.business.application.service.operate;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sihc.soecadm.business.application.service.activity.ActivityNodeConf;
import kd.sihc.soecadm.business.application.service.activity.ActivityPlugRemoveService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.inv.InvMethodActivityConfig;

/**
 * 完成考察方案：把完善考察方案页面（pop_data_entity）选定的考察方式写到考察方案的 invmethodoption。
 * 单张时取页面的 invmethodoption；多张时按分录行的 fullnumber 对应考察方案，加上该行勾选的考察方式与必选（锁定）的考察方式。
 */
public class InvSolutionCompleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String popData = getOption().getVariableValue("pop_data_entity", null);
        if (popData == null) {
            return;
        }
        JSONObject input = JSON.parseObject(popData);
        JSONArray rows = input.getJSONArray("entryentity");
        for (DynamicObject solution : e.getDataEntities()) {
            if (rows == null) {
                solution.set("invmethodoption", input.getString("invmethodoption"));
                continue;
            }
            for (Object row : rows) {
                JSONObject line = (JSONObject) row;
                if (Objects.equals(line.getString("fullnumber"), solution.getString("fullnumber"))) {
                    // Wrapping in commas makes the contains check match whole keys only. For
                    // example, "ab,c" becomes ",ab,c,", so key "a" (",a,") is not found, while
                    // "ab" is.
                    String existing = "," + solution.getString("invmethodoption") + ",";
                    // Loads this solution's activity node configs, keyed by id. A key is kept when
                    // the row ticks it, the solution already had it, or a config marked must maps
                    // to it through getInvMethodActivityMap. Existing and required methods
                    // therefore stay, as long as they appear in INV_METHOD_KEYS.
                    Map<Long, ActivityNodeConf> confs = ServiceFactory.getService(ActivityPlugRemoveService.class)
                        .getActivityGroupIns(Collections.singletonList(solution), InvMethodActivityConfig.getInvActivityList())
                        .get(solution.getLong("id"));
                    Map<Long, String> invMap = InvMethodActivityConfig.getInvMethodActivityMap();
                    solution.set("invmethodoption", InvMethodActivityConfig.INV_METHOD_KEYS.stream()
                        .filter(key -> line.getBooleanValue(key) || existing.contains("," + key + ",")
                            || confs.entrySet().stream().anyMatch(conf -> conf.getValue().isMust()
                                && key.equals(invMap.get(conf.getKey()))))
                        .collect(Collectors.joining(",")));
                }
            }
        }
    }
}
