/*
 * Grants access to a soecadm_demrecpre record when the record matches the user's data rule, which
 * is widened so that records with an empty authorityentry collection also pass. preOpenForm
 * applies it to an existing bill by loading the record by id and marking the show parameter as
 * having rights. beforeDoOperation applies it to the current model and tells the operation to skip
 * its data permission check. Both handlers widen the rule the same way, either on the rule itself
 * or on nested filters whose property is authorityentry.authorg.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.demrec;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.queryservice.apprempre.DemRecPreQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.business.util.JudgeFilterServiceHelper;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

public class DemRecPermEditPlugin extends HRCoreBaseBillEdit implements MotionPreConstants {
    private static final DemRecPreQueryService DEMRECPRE_QUERY_SERVICE = ServiceFactory.getService(DemRecPreQueryService.class);

    @Override
    @ExcludeGeneratedReport
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParameter = (BillShowParameter) args.getFormShowParameter();
        Object pkId = formShowParameter.getPkId();
        if (pkId != null) {
            String permissionItemId = formShowParameter.getPermissionItemId();
            // The rule depends on the permission item of the show parameter; when it is null no
            // widening happens and the rights are left unchanged.
            QFilter soecadm_rec = AuthorityExternalService.getDataRule("soecadm_demrecpre", permissionItemId, null);
            if (soecadm_rec != null) {
                //授权组织条件同时放行授权分录为空的数据
                String property = soecadm_rec.getProperty();
                if (HRStringUtils.equals("authorityentry.authorg", property)) {
                    // Example: a rule "authorityentry.authorg in (A)" becomes that rule OR
                    // "authorityentry equals an empty collection", so a record with no authority
                    // rows also matches.
                    soecadm_rec.or(new QFilter("authorityentry", "=", new DynamicObjectCollection()));
                } else {
                    // When the top-level property is something else, only nested filters on
                    // authorityentry.authorg are widened; other nests stay as they are.
                    List<QFilter.QFilterNest> nests = soecadm_rec.getNests(true);
                    if (HRCollUtil.isNotEmpty(nests)) {
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter filter = nest.getFilter();
                            if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                                filter.or(new QFilter("authorityentry", "=", new DynamicObjectCollection()));
                            }

                        }
                    }
                }
            }
            DynamicObject dynamicObject = DEMRECPRE_QUERY_SERVICE.queryDynamicObjectByFilter(new QFilter("id", "=", pkId));
            if (soecadm_rec != null && JudgeFilterServiceHelper.judgeFilter(dynamicObject, soecadm_rec)) {
                // Rights are only ever switched on here; a record that does not match keeps
                // whatever the base class decided.
                formShowParameter.setHasRight(true);
            }
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String permissionItemId = formOperate.getPermissionItemId();
        // The rule is taken from the operation's own permission item, so each operation may get a
        // different filter.
        QFilter soecadm_demrec = AuthorityExternalService.getDataRule("soecadm_demrecpre", permissionItemId, null);
        if (soecadm_demrec != null) {
            //授权组织条件同时放行授权分录为空的数据
            String property = soecadm_demrec.getProperty();

            if (HRStringUtils.equals("authorityentry.authorg", property)) {
                soecadm_demrec.or(new QFilter("authorityentry", "=", new DynamicObjectCollection()));
            } else {
                List<QFilter.QFilterNest> nests = soecadm_demrec.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                            filter.or(new QFilter("authorityentry", "=", new DynamicObjectCollection()));
                        }
                    }
                }
            }
        }
        if (soecadm_demrec != null && JudgeFilterServiceHelper.judgeFilter(this.getModel().getDataEntity(), soecadm_demrec)) {
            // The flag is passed to the operation as the string "true"; when the rule is null or
            // the entity does not match, no option is set.
            formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));

        }
    }
}
