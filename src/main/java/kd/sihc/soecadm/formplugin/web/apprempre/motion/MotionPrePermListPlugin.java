/*
 * Restricts which preliminary-meeting motions the list shows, and lets list operations bypass the
 * data-permission check when every selected bill passes a widened rule. setFilter hides draft
 * motions last modified by other users and widens the data-permission filters. beforeDoOperation
 * builds the same kind of widened rule for the operation's permission item and queries the ids of
 * matching bills. It sets skipCheckDataPermission only if every selected id is among them.
 */
package kd.sihc.soecadm.formplugin.web.apprempre.motion;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;
import kd.sihc.soecadm.common.constants.motionpre.MotionPreConstants;
import kd.sihc.soecadm.common.utils.ExcludeGeneratedReport;

/**
 * @description 动议（预备会）数据权限 列表插件
 *
 */
public class MotionPrePermListPlugin extends HRCoreBaseBillList implements MotionPreConstants{

    @ExcludeGeneratedReport
    @Override
    public void setFilter(SetFilterEvent event) {
        //非暂存状态的动议全部显示
        QFilter statusFilter = new QFilter("motionstatus", QCP.not_equals, "A");
        //暂存动议只显示修改人为空、自己或管理员的
        QFilter saveStatus = new QFilter("motionstatus", QCP.equals, "A");
        // Drafts stay visible when the modifier is 0, the current user or the admin creator
        // constant; a draft last modified by another ordinary user is hidden.
        QFilter noPersonFilter = new QFilter("modifier", QCP.equals, 0L);
        noPersonFilter.or("modifier", QCP.equals, RequestContext.get().getCurrUserId());
        noPersonFilter.or("modifier", QCP.equals, AppRemRegConstants.CREATOR_ADMIN);
        saveStatus.and(noPersonFilter);

        // The combined custom filter reads: status not A, OR (status A AND modifier is one of
        // those three values).
        statusFilter.or(saveStatus);
        event.getCustomQFilters().add(statusFilter);
        
        List<QFilter> dataPermQFilters = event.getDataPermQFilters();
        // Each data-permission filter on authorityentry.authorg is widened to also accept bills
        // with no authorization entry, plus the draft rows allowed above. For a nested match, the
        // OR goes on the matching nest, so the rule's other conditions still apply.
        if (!dataPermQFilters.isEmpty()) {
            for (QFilter dataPermQFilter : dataPermQFilters) {
                // Null entries are skipped so the loop does not fail on them.
                if (dataPermQFilter == null) {
                    continue;
                }
                String property = dataPermQFilter.getProperty();
                if (HRStringUtils.equals("authorityentry.authorg", property)) {
                    // Here null stands for no authorization entry, while the edit form plugin
                    // compares with an empty collection instead.
                    dataPermQFilter.or(new QFilter("authorityentry", QCP.equals, null));
                    dataPermQFilter.or(saveStatus);
                } else {
                    List<QFilter.QFilterNest> nests = dataPermQFilter.getNests(true);
                    if (HRCollUtil.isNotEmpty(nests)) {
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter filter = nest.getFilter();
                            if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                                filter.or(new QFilter("authorityentry", QCP.equals, null));
                                filter.or(saveStatus);
                            }
                        }
                    }
                }
            }
        }
    }

    @ExcludeGeneratedReport
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        ListSelectedRowCollection listSelectedData = formOperate.getListSelectedData();
        // Primary keys are cast to Long, so selected rows must carry numeric keys.
        List<Long> idList = listSelectedData.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        // The query runs on the bill form this list shows, while the rule is always fetched for
        // soecadm_motionpre.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        String permissionItemId = formOperate.getPermissionItemId();
        QFilter motionFilter = AuthorityExternalService.getDataRule("soecadm_motionpre", permissionItemId, null);

        if (motionFilter != null) {
            String property = motionFilter.getProperty();
            if (HRStringUtils.equals("authorityentry.authorg", property)) {
                motionFilter.or(new QFilter("authorityentry", QCP.equals, null));
            } else {
                List<QFilter.QFilterNest> nests = motionFilter.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (filter != null && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                            filter.or(new QFilter("authorityentry", QCP.equals, null));
                        }
                    }
                }
            }
        }
        // One query returns the ids of all bills that match the widened rule; each selected id is
        // then checked against that list.
        DynamicObject[] objects = serviceHelper.query("id", new QFilter[]{motionFilter});
        List<Long> motionPreIds = Arrays.stream(objects).map(object -> object.getLong("id")).collect(Collectors.toList());
        boolean hasRight = true;
        // One selected id outside the result keeps the normal permission check; for example, with
        // ids 1 and 2 selected and only 1 allowed, the flag is not set. With no rows selected, the
        // loop does nothing and the flag is set.
        for (Long appRemRegId : idList) {
            if (!motionPreIds.contains(appRemRegId)) {
                hasRight = false;
                break;
            }
        }
        if (!hasRight) {
            return;
        }
        formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
    }
}
