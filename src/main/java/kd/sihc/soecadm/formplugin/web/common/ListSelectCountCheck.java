package kd.sihc.soecadm.formplugin.web.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

/**
 * Mixin for list plugins. Implementers override getMaxCount to change the limit that all the
 * overloads below use.
 */
public interface ListSelectCountCheck {

    /**
     * 选中行上限，200条
     */
    int MAX_SELECT_COUNT = 200;

    /**
     * 参数化获取最大选中行数
     *
     * @return 最大选中行数
     */
    default int getMaxCount() {
        return MAX_SELECT_COUNT;
    }

    /**
     * 选中行上限校验
     *
     * @param view form
     * @param args 点击事件
     * @param selectedRows 选中行
     * @return 校验结果
     */
    @ExcludeGeneratedReport
    default boolean listSelectCountCheck(IFormView view, BeforeItemClickEvent args, ListSelectedRowCollection selectedRows) {
        // Both event overloads only adapt their event into a cancel callback and share one check.
        return listSelectCountCheck(view, selectedRows, () -> args.setCancel(true));
    }

    /**
     * 选中行上限校验
     *
     * @param view form
     * @param args 操作事件
     * @param selectedRows 选中行
     * @return 校验结果
     */
    default boolean listSelectCountCheck(IFormView view, BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {
        return listSelectCountCheck(view, selectedRows, () -> args.setCancel(true));
    }

    /**
     * 选中行上限校验
     *
     * @param view form
     * @param selectedRows 选中行
     * @param cancelRun 取消任务
     * @return 校验结果
     */
    default boolean listSelectCountCheck(IFormView view, ListSelectedRowCollection selectedRows, Runnable cancelRun) {
        return listSelectCountCheck(view, selectedRows.size(), cancelRun);
    }

    /**
     * 选中行上限校验
     *
     * @param view form
     * @param selectRow 选中行
     * @param cancelRun 取消任务
     * @return 校验结果
     */
    @ExcludeGeneratedReport
    default boolean listSelectCountCheck(IFormView view, int selectRow, Runnable cancelRun) {
        int count = getMaxCount();
        // The limit itself is allowed: with the default of 200, a selection of 200 passes and 201
        // is rejected.
        if (selectRow > count) {
            view.showTipNotification(String
                    .format(ResManager.loadKDString("最多可选择%s条数据执行。", "ActivityListCommon_0", "sihc-soecadm-formplugin", new Object[0]),
                            count));
            cancelRun.run();
            // Returns true when the selection was rejected and cancelRun has already run, so the
            // caller should stop.
            return true;
        }
        return false;
    }


    /**
     * 清除掉失败的数据的选中状态
     *
     * @param view             form
     * @param selectedRows     原始选中行
     * @param operationResult  返回结果
     */
    default void clearFailRow(IFormView view, ListSelectedRowCollection selectedRows, OperationResult operationResult) {
        // Expects the list control to have the key "billlistap" and to be a BillList.
        BillList billList = (BillList) view.getControl("billlistap");
        int[] sucRowKey =
                selectedRows.stream()
                        // 找出操作成功的选中数据
                        .filter(row -> operationResult.getSuccessPkIds().contains(row.getPrimaryKeyValue()))
                        // 转为rowkey
                        .map(ListSelectedRow::getRowKey)
                        .mapToInt(o -> o)
                        .toArray();
        // 只保留成功单据的选中状态
        billList.selectRows(sucRowKey);
    }

}
