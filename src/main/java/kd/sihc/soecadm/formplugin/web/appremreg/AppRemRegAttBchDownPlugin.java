/*
 * Adds batch attachment download to the registration list. After the "attbchdl_list" operation
 * succeeds, it opens a modal download form and passes it the primary keys of the selected rows
 * under "appremregids".
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * 荐免登记：附件批量下载插件
 *  
 */

public class AppRemRegAttBchDownPlugin extends HRCoreBaseList implements AppRemRegConstants {

    /**
     * <p>
     *     批量下载附件
     * </p>
     * @param afterDoOperationEventArgs afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The operation key is compared first, so other operations never reach the result check.
        if ("attbchdl_list".equals(operateKey) && operationResult.isSuccess()) {
            openAttBchDLPage();
        }
    }

    private void openAttBchDLPage() {
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("soecadm_attbchdl_lt");
        formShowParam.getOpenStyle().setShowType(ShowType.Modal);
        formShowParam.setCaption(ResManager.loadKDString("附件批量下载", "AppRemRegAttBchDownPlugin_0", "sihc-soecadm-formplugin", new Object[0]));
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Primary keys are cast to Long and kept in the order the rows were selected; the download
        // form receives exactly this list.
        List<Long> appRemRegList =
            selectedRows.stream().map((listSelectedRow) -> (Long)listSelectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        formShowParam.setCustomParam("appremregids", appRemRegList);
        getView().showForm(formShowParam);
    }
}
