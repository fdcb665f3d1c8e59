/*
 * Shared helpers that map between the comma-separated invmethodoption string and one boolean form
 * field per option key. setInvMethodOptionValue writes the checked fields back into the string,
 * and setInvMethodOptionSelect checks fields from it; both parse the string through
 * getMethodOptionSet. setInvMethodOptSelect loads an investigation plan by id and asks the
 * activity service for the runtime settings of the configured activities. For each activity it
 * then hides its option field, or checks and locks it.
 */
package kd.sihc.soecadm.formplugin.web.investiprogramme;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.LogFactory;
import kd.sihc.soecadm.business.application.service.activity.ActivityPlugRemoveService;
import kd.sihc.soecadm.business.application.service.activity.RuntimeActivityConf;
import kd.sihc.soecadm.business.queryservice.InvestigationSolutionQueryService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soecadm.common.enums.inv.InvMethodActivityConfig;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.StopWatch;

/**
 * 考察方案表单表单公共处理方法
 */
public interface InvestigationSolutionFormCommon {

    /**
     * The eight managed option keys. Each one is both a token in invmethodoption and the key of a
     * boolean field on the form.
     */
    List<String> INV_METHOD_OPT_KEYS = Collections.unmodifiableList(
            Lists.newArrayList("verify", "solopinion", "invconver", "demappr", "arcver",
                    "comver", "repver", "solver"));

    /**
     * 选项字段根据动态表单表体中的字段填充值
     * */
    default void setInvMethodOptionValue(DynamicObject dataEntity) {
        Set<String> methodOptions = getMethodOptionSet(dataEntity);
        // 移除考察方案已有的选项
        INV_METHOD_OPT_KEYS.forEach(methodOptions::remove);
        // 遍历动态表单设置的字段
        for (String methodOptionStr : INV_METHOD_OPT_KEYS) {
            // Keys with no field on the form are skipped, and their earlier token has already been
            // removed above, so they drop out of the string.
            if (!dataEntity.containsProperty(methodOptionStr)) {
                continue;
            }
            boolean verifyChk = dataEntity.getBoolean(methodOptionStr);
            if (verifyChk) {
                methodOptions.add(methodOptionStr);
            }
        }
        // The set comes from Collectors.toSet, so the order of tokens in the joined string is not
        // fixed.
        dataEntity.set("invmethodoption", String.join(",", methodOptions));
    }

    /**
     * 根据考察方案中的考察选项生成对应可用设置
     * @param view                  表单视图
     * @param dataEntity            数据实体
     */
    default void setInvMethodOptionSelect(IFormView view, DynamicObject dataEntity) {
        Set<String> methodOptions = getMethodOptionSet(dataEntity);
        // 勾选已经存在的选项
        for (String methodOptionStr : INV_METHOD_OPT_KEYS) {
            if (methodOptions.contains(methodOptionStr)) {
                // This only ever sets fields to true; fields whose key is missing from the string
                // keep their current value.
                view.getModel().setValue(methodOptionStr, true);
            }
        }
    }

    default Set<String> getMethodOptionSet(DynamicObject dataEntity) {
        // Splits on commas and drops blank tokens, and repeated tokens collapse:
        // "verify,,solver,verify" yields {verify, solver}.
        String methodOption = dataEntity.getString("invmethodoption");
        // 设置考察方案已有的选项
        return Arrays.stream(methodOption.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    /**
     * 根据考察方案勾选组件 设置其对应环节的可用性
     *
     * @param view             IForm视图
     * @param activityId 考察方案ID
     */
    default void setInvMethodOptSelect(IFormView view, Long activityId) {
        StopWatch stopWatch = new StopWatch();
        Map<Long, String> invMap = InvMethodActivityConfig.getInvMethodActivityMap();
        List<Long> activityIds = InvMethodActivityConfig.getInvActivityList();
        DynamicObject bizActivity = ServiceFactory.getService(InvestigationSolutionQueryService.class)
                .getInvestigationSolutionById(activityId);
        ActivityPlugRemoveService activityPlugRemoveService = ServiceFactory.getService(ActivityPlugRemoveService.class);
        stopWatch.start("getActivityGroupInsOne");
        // Runtime settings come back keyed by activity id. An activity missing from this map takes
        // the else branch, the same as one whose isHidden is false.
        Map<Long, RuntimeActivityConf> runtimeActivityConfMap = activityPlugRemoveService.queryRuntimeActivityNodeSuperOne(bizActivity, activityIds);
        stopWatch.stop();
        stopWatch.start("bizFor");
        for (Long curActivityId : activityIds) {
            RuntimeActivityConf runtimeActivityConf = runtimeActivityConfMap.get(curActivityId);
            if (runtimeActivityConf != null && runtimeActivityConf.isHidden()) {
                // The plan's saved options are re-applied for each matching activity, before that
                // activity's own field may be forced on.
                setInvMethodOptionSelect(view, bizActivity);
                if (runtimeActivityConf.isEnable()) {
                    view.getModel().setValue(invMap.get(curActivityId), Boolean.TRUE);
                    // The option field of an enabled activity is checked and then locked, so the
                    // user cannot uncheck it.
                    view.setEnable(Boolean.FALSE, invMap.get(curActivityId));
                }
            } else {
                view.setVisible(Boolean.FALSE, invMap.get(curActivityId));
            }
        }
        stopWatch.stop();
        // Logs the time spent in the service query and in the loop, listed under the two StopWatch
        // task names.
        LogFactory.getLog(InvestigationSolutionFormCommon.class).info("setInvMethodOptSelect_timePrint: {}", stopWatch.prettyPrint());
    }


}
