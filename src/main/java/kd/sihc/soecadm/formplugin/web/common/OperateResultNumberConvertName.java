/*
 * Rewrites a failed operation result so that users see bill names instead of bill numbers. The
 * public overloads all lead to the Function-based one. That overload collects primary keys from
 * both the success list and the error or validation infos, and loads the matching records through
 * the supplied function. It then replaces the number inside each keyed message and in the values
 * of the bill number map. The entity-number overload passes an ActivityBillDomainService lookup as
 * that function.
 */
package kd.sihc.soecadm.formplugin.web.common;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.sihc.soecadm.business.domain.activity.ActivityBillDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.utils.NumberNameConvertUtils;

import org.apache.commons.lang3.tuple.Pair;

public class OperateResultNumberConvertName {

    /**
     * 处理AfterDoOperationEventArgs
     *
     * @param args
     * @param entityNumber
     */
    public static void processOperateInfoMessage(AfterDoOperationEventArgs args, String entityNumber) {
        OperationResult operationResult = args.getOperationResult();
        processOperateInfoMessage(operationResult, entityNumber);
    }

    /**
     * 处理OperationResult
     *
     * @param operationResult
     * @param entityNumber
     */
    public static void processOperateInfoMessage(OperationResult operationResult, String entityNumber) {
        // The lambda captures entityNumber and runs only if the overload it is passed to gets past
        // its early-return checks.
        processOperateInfoMessage(operationResult, (ids) ->
                // 获取 编号名称 映射关系
                ServiceFactory.getService(ActivityBillDomainService.class).findNameNumberData(ids, entityNumber));
    }

    /**
     * 处理OperationResult
     *
     * @param operationResult
     * @param objsSupplier
     */
    public static void processOperateInfoMessage(OperationResult operationResult, Function<List<Long>, DynamicObject[]> objsSupplier) {
        if (operationResult == null) {
            return;
        }
        // Counts the messages plus the successful keys. When the result succeeded, or this count
        // is zero, nothing is looked up and the result is left untouched.
        int size = operationResult.getAllErrorOrValidateInfo().size() + operationResult.getSuccessPkIds().size();
        // 不成功 且有消息提示
        if (operationResult.isSuccess() || size < 1) {
            return;
        }
        // 获取操作结果主键集合
        List<Long> pkIds = getOperateResultPks(operationResult);

        // 获取单据DynamicObject[]
        DynamicObject[] dynamicObjects = objsSupplier.apply(pkIds);

        // 按照 id 查询 变量Pair<编号,名称>
        Map<Long, Pair<String, String>> idBllNoNameMap = NumberNameConvertUtils.getIdBllNoNameMap(dynamicObjects);

        // 将错误消息中的编号替换为名称
        changeOperateInfoMessage(operationResult, idBllNoNameMap);

        // 改造 BillNo
        Map<Object, String> billNos = operationResult.getBillNos();

        // 按照 编号 查询 名称
        Map<String, String> numberNameMap = NumberNameConvertUtils.getNumberNameMap(dynamicObjects);

        Map<Object, String> newBillNos = Maps.newHashMapWithExpectedSize(billNos.size());
        // Entries whose number has no name in numberNameMap keep their original value. For
        // example, a bill number whose record was not loaded stays as it is.
        billNos.forEach((id, billNo) -> newBillNos.put(id, numberNameMap.getOrDefault(billNo, billNo)));

        // 设置改造后的map
        operationResult.setBillNos(newBillNos);
    }

    private static void changeOperateInfoMessage(OperationResult operationResult,
                                                 Map<Long, Pair<String, String>> idBllNoNameMap) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            OperateInfo operateInfo = (OperateInfo) iOperateInfo;
            // 找到此条对应的 id 值
            Object curInfoPkVal = operateInfo.getPkValue();
            if (curInfoPkVal == null) {
                continue;
            }
            // Info keys are turned into a Long through their string form before the map lookup.
            // Infos with no key, or with no loaded record, are skipped.
            Pair<String, String> numberName = idBllNoNameMap.get(Long.parseLong(String.valueOf(curInfoPkVal)));
            if (numberName == null) {
                continue;
            }
            // 查到对应的名称与编号
            String message = operateInfo.getMessage();
            // 只替换第一个
            String replace = message.replaceFirst(Pattern.quote(numberName.getKey()),
                    Matcher.quoteReplacement(numberName.getValue()));
            operateInfo.setMessage(replace);
        }
    }
    private static List<Long> getOperateResultPks(OperationResult operationResult) {
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // Success keys are cast straight to Long, while info keys go through their string form.
        // Infos without a key add null entries to the list, and the list is passed on to the
        // supplier function as it is.
        List<Long> successPkIdsLong = successPkIds.stream().map(pk -> (Long) pk).collect(Collectors.toList());
        List<Long> operateInfoPks = operationResult.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getPkValue)
                .map(pk -> pk == null ? null : Long.valueOf(String.valueOf(pk))).collect(Collectors.toList());
        successPkIdsLong.addAll(operateInfoPks);
        return successPkIdsLong;
    }

}
