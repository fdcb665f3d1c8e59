/*
 * Shared list plugin for activity bills. It delegates SLA column calculation and column fixing to
 * DynamicCalcColumn's calcSlaColumn and fixColumn, and hides the close buttons when the list is
 * opened with "isTrackDetails" set to true. Its filter keeps only rows whose operatestatus is "1",
 * and widens any "authentry.authorg" permission filter so that rows whose
 * perpositionentity.adminorg is 0 also match. Before an operation, it reloads the selected bills
 * and skips the data-permission check only when each one lacks an auth org in its first authentry
 * row.
 */
package kd.sihc.soecadm.formplugin.web.common;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sdk.sihc.soecadm.common.ActivityBillCommConstants;

/**
 * Desc 将各事务性业务事件列表单据插件相同的代码抽象出来
 */
public class ActivityBillCommonList extends HRCoreBaseBillList implements DynamicCalcColumn,ActivityBillCommConstants {
    @Override
    public void packageData(PackageDataEvent e) {
        calcSlaColumn(e);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        fixColumn(args);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // The custom parameter may be absent, and nonNull prevents unboxing a null Boolean in the
        // check that follows.
        Boolean isFromTrackPage = (Boolean) this.getView().getFormShowParameter().getCustomParam("isTrackDetails");
        if (Objects.nonNull(isFromTrackPage) && isFromTrackPage){
            this.getView().setVisible(false, new String[]{"tblclose", "tbl_close", "close"});
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        //只显示操作状态为1的数据
        event.getQFilters().add(new QFilter("operatestatus", QCP.equals,"1"));
        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        if(dataPermQFilters.size()>0){
            // Only permission filters on "authentry.authorg" are changed, each extended in place
            // with an OR for adminorg 0. Other permission filters stay as they are.
            dataPermQFilters.stream()
                    .filter(filter -> filter != null && filter.getProperty().equals("authentry.authorg"))
                    .forEach(qFilter -> qFilter.or(new QFilter("perpositionentity.adminorg", QCP.equals, 0L)));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        // Each selected primary key is cast to Long, so the list holds bill ids for the "id in"
        // query below.
        List<Long> idList = listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        QFilter idFilter=new QFilter("id", QCP.in, idList);
        // Full bills are loaded because the list selection does not carry the authentry rows that
        // the check below needs.
        DynamicObject[] dynamicObjects= serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
        // The flag starts true only when at least one bill loaded, so an empty selection never
        // skips the permission check.
        boolean allWithoutAuthOrg = dynamicObjects.length > 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection authEntry = dynamicObject.getDynamicObjectCollection("authentry");
            // A bill counts as having no auth org when authentry is null or empty, or when its
            // first row's authorg is empty. If any bill has one, the loop stops. For example, with
            // three bills where the second has an org, the check is kept.
            if(!(authEntry==null || authEntry.size()==0 || HRObjectUtils.isEmpty(authEntry.get(0).get("authorg")))){
                allWithoutAuthOrg = false;
                break;
            }
        }
        if(allWithoutAuthOrg){
            //跳过当前操作的数据权限校验
            formOperate.getOption().setVariableValue("skipCheckDataPermission",String.valueOf(true));
        }
    }
}
