/*
 * Grants access to a motion bill's edit form when the data-permission rule still matches the bill
 * after being widened to also accept bills with no authorization entry. preOpenForm does this when
 * a bill is opened by id, marking the show parameter as having rights. beforeDoOperation repeats
 * the check for each operation and, on a match, tells the operation to skip its own
 * data-permission check. Both methods fetch the rule for soecadm_motionpre and the current
 * permission item. They then add the empty-entry alternative either to the top-level filter or to
 * the nested filters on authorityentry.authorg.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.formservice.apprempre.MotionPreService;
import kd.sihc.soecadm.business.queryservice.apprempre.MotionPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.util.JudgeFilterServiceHelper;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;

/**
 * @description 动议（预备会）数据权限 表单插件
 *
 */
public class MotionPrePermEditPlugin extends HRCoreBaseBillEdit implements MotionPreConstants{

    /**
     * Used to fill in the authorization organisation data on the current bill before the rule is
     * judged against it.
     */
    private static final MotionPreService MOTIONPRE_SERVICE = ServiceFactory.getService(MotionPreService.class);
    private static final MotionPreQueryService MOTIONPRE_QUERY_SERVICE = ServiceFactory.getService(MotionPreQueryService.class);
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // New bills have no primary key and skip the whole check.
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        //打开编辑界面，调整行政组织过滤  过滤条件中 行政组织是空值
        if (pkId != null) {
            String permissionItemId = formShowParameter.getPermissionItemId();
            // Rule for the permission item the form was opened with; a null rule leaves the show
            // parameter untouched.
            QFilter motionFilter = AuthorityExternalService.getDataRule("soecadm_motionpre", permissionItemId, null);

            if (motionFilter != null) {
                String property = motionFilter.getProperty();
                // A top-level filter on the organisation field gets the alternative directly;
                // otherwise only nested filters on that field get it, so the rule's other
                // conditions stay as they are.
                if (HRStringUtils.equals("authorityentry.authorg", property)) {
                    motionFilter.or(new QFilter("authorityentry", QCP.equals, new DynamicObjectCollection()));
                } else {
                    List<QFilter.QFilterNest> nests = motionFilter.getNests(true);
                    if (HRCollUtil.isNotEmpty(nests)) {
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter filter = nest.getFilter();
                            if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                                filter.or(new QFilter("authorityentry", QCP.equals, new DynamicObjectCollection()));
                            }
                        }
                    }
                }
            }
            // The stored bill is tested against the widened rule; for example, a bill with an
            // empty authorization entry now passes even when the user's organisations would not
            // match.
            DynamicObject dynamicObject = MOTIONPRE_QUERY_SERVICE.queryDynamicObjectByFilter(new QFilter("id", QCP.equals, pkId));
            
            if (motionFilter == null || !JudgeFilterServiceHelper.judgeFilter(dynamicObject, motionFilter)) {
                return;
            }
            formShowParameter.setHasRight(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        //调整行政组织过滤  过滤条件中 行政组织是空值
        String permissionItemId = formOperate.getPermissionItemId();
        QFilter motionFilter = AuthorityExternalService.getDataRule("soecadm_motionpre", permissionItemId, null);

        // The full data entity is loaded so setAuthOrgInfo can update its authorization
        // organisation data before the rule is judged on the model.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        MOTIONPRE_SERVICE.setAuthOrgInfo(this.getView(), dataEntity);

        if (motionFilter != null) {
            String property = motionFilter.getProperty();
            if (HRStringUtils.equals("authorityentry.authorg", property)) {
                motionFilter.or(new QFilter("authorityentry", QCP.equals, new DynamicObjectCollection()));
            } else {
                List<QFilter.QFilterNest> nests = motionFilter.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                            filter.or(new QFilter("authorityentry", QCP.equals, new DynamicObjectCollection()));
                        }
                    }
                }
            }
        }
        // The rule is judged against the model's current data, not the stored row, so values
        // already changed on the form count.
        if (motionFilter == null || !JudgeFilterServiceHelper.judgeFilter(this.getModel().getDataEntity(), motionFilter)) {
            return;
        }
        // The operation's own data-permission check is skipped only when the widened rule matches;
        // otherwise the normal check still runs.
        formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
    }
}
