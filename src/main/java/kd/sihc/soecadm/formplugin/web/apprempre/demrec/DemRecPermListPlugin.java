/*
 * Widens the list's data-permission filters so that rows with no authority entry show up alongside
 * rows whose authority entry's org is authorized. setFilter edits the platform's permission
 * filters before the list loads. beforeDoOperation builds the rule for the operation's permission
 * item, widens it the same way and queries the matching ids of the list's bill form. It then skips
 * the operation's permission check when every selected id is among them.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.common.constants.demrecpre.DemRecPreConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

/**
 * 列表数据权限：按授权组织过滤时，未设置授权分录的数据同样可见
 */
public class DemRecPermListPlugin extends HRCoreBaseBillList implements DemRecPreConstants {
    @Override
    @ExcludeGeneratedReport
    public void setFilter(SetFilterEvent event){
        // The filters are changed in place, so the widened conditions reach the list query without
        // being handed back to the event.
        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        if (!dataPermQFilters.isEmpty()){
            for (QFilter dataPermQFilter : dataPermQFilters) {
                if (dataPermQFilter == null) {
                    continue;
                }
                String property = dataPermQFilter.getProperty();
                if (HRStringUtils.equals("authorityentry.authorg",property)){
                    // The OR on an empty authority entry keeps rows without authority entries
                    // visible, and continue skips the nested scan because this filter already
                    // matched.
                    dataPermQFilter.or(new QFilter("authorityentry", "=", null));
                    continue;
                }
                // When the org condition sits inside a compound filter, only the nested filter on
                // that property gains the OR, and its sibling conditions stay as they were.
                List<QFilter.QFilterNest> nests = dataPermQFilter.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)){
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")){
                            filter.or(new QFilter("authorityentry", "=", null));
                        }

                    }
                }
            }

        }
    }


    @Override
    @ExcludeGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 选中数据均在数据权限范围内时，跳过操作的数据权限校验
        FormOperate formOperate = (FormOperate)args.getSource();
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        // Each primary key is cast to Long, so the selected rows' keys must be Long values.
        List<Long> idList = listSelectedData.stream()
                .map(row -> (Long) row.getPrimaryKeyValue())
                .collect(Collectors.toList());

        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        String permissionItemId = formOperate.getPermissionItemId();
        // The rule comes from the operation's permission item rather than the list's own filters,
        // and is then widened exactly as in setFilter.
        QFilter soecadm_demrec = AuthorityExternalService.getDataRule("soecadm_demrecpre", permissionItemId, null);
        if (soecadm_demrec!=null){
            String property = soecadm_demrec.getProperty();
            if (HRStringUtils.equals("authorityentry.authorg",property)){
                soecadm_demrec.or(new QFilter("authorityentry", "=", null));
            }else {
                List<QFilter.QFilterNest> nests = soecadm_demrec.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)){
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")){
                            filter.or(new QFilter("authorityentry", "=", null));
                        }

                    }
                }
            }
        }

        // Only ids are fetched, and they form the set of rows that the widened rule admits.
        DynamicObject[] objects = serviceHelper.query("id", new QFilter[]{soecadm_demrec});
        List<Long> motionPreIds = Arrays.stream(objects)
                .map(object -> object.getLong("id"))
                .collect(Collectors.toList());
        // For example, selecting ids 5 and 7 when the query returns only 5 sets hasRight to false
        // at 7, so the normal check still runs. An empty selection leaves it true.
        boolean hasRight = true;
        for (Long appRemRegId : idList) {
            if (!motionPreIds.contains(appRemRegId)){
                hasRight = false;
                break;
            }
        }
        // The flag is passed to the operation as the string "true" through its option variables.
        if (hasRight){
            formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }

    }


}
