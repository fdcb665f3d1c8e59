// Stand-in for the product-layer interface kd.sihc.soebs.common.util.CommonListSelectCheck: the limit on selected rows of a list or entry.
package kd.sihc.soebs.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public interface CommonListSelectCheck {
    default int getMaxCount() {
        return 200;
    }

    default boolean listSelectCountCheck(IFormView view, BeforeDoOperationEventArgs args,
        ListSelectedRowCollection selectedRows) {
        return listSelectCountCheck(view, selectedRows.size(), () -> args.setCancel(true));
    }

    /** True when more rows than getMaxCount are selected: a tip is shown and cancelRun runs. */
    default boolean listSelectCountCheck(IFormView view, int selectRow, Runnable cancelRun) {
        int count = getMaxCount();
        if (selectRow > count) {
            view.showTipNotification(String.format(
                ResManager.loadKDString("最多可选择%s条数据执行。", "CommonListSelectCheck_0", "sihc-soebs-common"), count));
            cancelRun.run();
            return true;
        }
        return false;
    }
}
