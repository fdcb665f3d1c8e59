/*
 * Lets a list operation bypass the platform's data-permission check when every selected record
 * passes a widened data rule. The rule for soecadm_appremreg and the operation's permission item
 * is fetched, and any condition on authorityentry.authorg is OR-ed with appremmethod = "0". The
 * ids matching that rule are then queried from the list's bill entity. If all selected ids are
 * among them, the operation option skipCheckDataPermission is set to "true".
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

/**
 * @Description: 任免审批 列表插件
 */
public class AppremRegPermListPlugin extends HRCoreBaseBillList implements AppRemRegConstants {
    @ExcludeGeneratedReport
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        List<Long> idList = listSelectedData.stream().map(i -> (Long) i.getPrimaryKeyValue()).collect(Collectors.toList());
        String billFormId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        // The permission item of the clicked operation decides which data rule applies.
        String permissionItemId = formOperate.getPermissionItemId();
        //按授权组织控制的数据规则中，放开任免方式为0的记录
        QFilter appRemRegInitator = AuthorityExternalService.getDataRule("soecadm_appremreg", permissionItemId, null);
        if(appRemRegInitator != null){
            String property = appRemRegInitator.getProperty();
            if(HRStringUtils.equals("authorityentry.authorg",property)){
                // A rule that is a single condition on the authorised organisation is widened
                // directly.
                appRemRegInitator.or(new QFilter("appremmethod","=", "0"));
            }else {
                //数据规则为组合条件时，处理其中的授权组织条件
                List<QFilter.QFilterNest> qFilterNests = appRemRegInitator.getNests(true);
                if(HRCollUtil.isNotEmpty(qFilterNests)){
                    for (QFilter.QFilterNest qFilterNest : qFilterNests){
                        QFilter filter = qFilterNest.getFilter();
                        if(filter != null && HRStringUtils.equals(filter.getProperty(),"authorityentry.authorg")){
                            filter.or(new QFilter("appremmethod","=", "0"));
                        }
                    }
                }
            }

        }

        // Only ids are read; the result is the set of records the widened rule allows.
        DynamicObject[] objects = serviceHelper.query("id", new QFilter[]{appRemRegInitator});
        List<Long> appRemRegIds = Arrays.stream(objects).map(object -> object.getLong("id")).collect(Collectors.toList());
        boolean hasRight = true;
        // Example: selected ids [1, 2] checked against allowed ids [1, 3] stop at 2 and keep the
        // normal check; an empty selection leaves hasRight true.
        for (Long appRemRegId : idList) {
            if(!appRemRegIds.contains(appRemRegId)){
                hasRight = false;
                break;
            }
        }
        if(hasRight){
            formOperate.getOption().setVariableValue("skipCheckDataPermission",String.valueOf(true));
        }
    }
}
