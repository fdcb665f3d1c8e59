/*
 * Holds the entity ids used by democratic evaluation, the activity status codes of a person
 * waiting for evaluation, and the evaluation scenario ids it may use. As interface fields, all of
 * them are implicitly public, static and final.
 */
package kd.sihc.soecadm.common.constants.demeval;

import java.util.Arrays;
import java.util.List;

/**
 * 民主测评常量
 */
public interface DemEvalConstants {
    /** 民主测评单 */
    String DEMEVAL = "soecadm_demeval";
    /** 待民主测评人员 */
    String DEMEVALPER = "soecadm_demevalper";
    /** 测评任务 */
    String EVALTASK = "soeem_evaltask";
    /** 评价者的作答记录 */
    String EVALANSWER = "soeem_evalanswer";
    /** 匿名账号配置 */
    String ANONCONFIG = "soeem_anonconfig";
    /** 待民主测评人员的活动状态：待处理、测评中、已测评、已暂存在测评单中 */
    String PER_PENDING = "0";
    String PER_EVALUATING = "1";
    String PER_EVALUATED = "2";
    String PER_SAVED = "3";
    /** 民主测评可选的测评场景 */
    List<Long> TEMP_EVALSCEN_ID = Arrays.asList(1010L, 1020L);
}
