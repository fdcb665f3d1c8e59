/*
 * Decides, before an operation on a registration, whether the standard data-permission check can
 * be skipped. It fetches the user's data rule for the operation's permission item and widens each
 * authorg condition so bills with appremmethod "0" pass. For save, presubmit and submit it also
 * lets any other appremmethod pass. The current bill is then tested against this rule: a new bill
 * in memory, a saved bill by querying matching ids. On a match the option skipCheckDataPermission
 * is set to "true"; otherwise nothing is set.
 */
package kd.sihc.soecadm.formplugin.web.appremreg;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.sihc.soecadm.business.application.external.AuthorityExternalService;
import kd.sihc.soecadm.business.util.JudgeFilterServiceHelper;
import kd.sihc.soecadm.common.constants.AppRemRegConstants;

/**
 * 任免登记单操作前数据权限校验
 *
 */
public class AppRemRegPermEditPlugin extends HRCoreBaseBillEdit implements AppRemRegConstants {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();

        // 操作key
        String operateKey = formOperate.getOperateKey();
        // action中配置的权限项id
        String permissionItemId =  formOperate.getPermissionItemId();

        // 获取当前用户·任免登记单的所有数据权限
        QFilter appRemRegFilter = AuthorityExternalService.getDataRule("soecadm_appremreg",
            permissionItemId, null);
        if (null != appRemRegFilter) {
            // Only a condition whose property is authorityentry.authorg is widened; when the
            // top-level filter is not one, its nested filters are searched.
            String property = appRemRegFilter.getProperty();
            // 如果是表肩返回
            if (HRStringUtils.equals("authorityentry.authorg", property)) {
                // 添加条件：拟任免方式为“任免” appremmethod=0
                appRemRegFilter.or(new QFilter("appremmethod", "=", "0"));
                // 保存、预提交、提交时添加条件：拟任免方式！=“任免”
                if (HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("presubmit", operateKey)
                    || HRStringUtils.equals("submit", operateKey)) {
                    // Combined with the "= 0" condition, bills with either appremmethod value pass
                    // the org condition during these three operations.
                    appRemRegFilter.or(new QFilter("appremmethod", "!=", "0"));
                }
            } else {
                // Each nest whose own filter targets authorg is widened in place, which changes
                // appRemRegFilter itself.
                List<QFilter.QFilterNest> nests = appRemRegFilter.getNests(true);
                if (HRCollUtil.isNotEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter filter = nest.getFilter();
                        if (null != filter && HRStringUtils.equals(filter.getProperty(), "authorityentry.authorg")) {
                            // 添加条件：拟任免方式为“任免”
                            filter.or(new QFilter("appremmethod", "=", "0"));
                            // 保存、预提交、提交时添加条件：拟任免方式！=“任免”
                            if (HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("presubmit", operateKey)
                                || HRStringUtils.equals("submit", operateKey)) {
                                filter.or(new QFilter("appremmethod", "!=", "0"));
                            }
                        }
                    }
                }
            }
        }

        // 编辑态时，校验当前单据是否符合数据权限
        long appRemRegId = this.getModel().getDataEntity().getLong("id");
        // 新增
        Long zero = 0L;
        // An id of 0 marks an unsaved bill, so the in-memory entity is tested; if there is no
        // rule, the option is not set.
        if (zero.equals(appRemRegId)) {
            // appRemRegId==0代表是新增状态
            if (null != appRemRegFilter
                && JudgeFilterServiceHelper.judgeFilter(getModel().getDataEntity(), appRemRegFilter)) {
                formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
            }
        } else {
            // id!=0,代表编辑或查看状态
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soecadm_appremreg");
            // Example: the rule matches ids 5 and 7; the current id 7 sets the option, while id 9
            // leaves it unset.
            DynamicObject[] objects = serviceHelper.query("id", new QFilter[] {appRemRegFilter});
            List<Long> appRemRegIds =
                Arrays.stream(objects).map(object -> object.getLong("id")).collect(Collectors.toList());
            boolean hasRight = true;
            if (!appRemRegIds.contains(appRemRegId)) {
                hasRight = false;
            }
            if (hasRight) {
                // The option value is the string "true".
                formOperate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
            }
        }
    }
}
