/*
 * Checks the external-evaluator rows of a democratic evaluation form in one pass. Phones and
 * emails already seen are kept in two hash sets. Each non-empty phone is also passed to the domain
 * service from ServiceFactory, which says whether an internal person already uses it. Each problem
 * becomes a localized message in an insertion-ordered set, and the set is joined into one
 * CRLF-separated text.
 */
package kd.sihc.soecadm.business.formservice.demeval;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalDomainService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

/**
 * 民主测评表单服务
 */
public class DemEvalService {

    /**
     * Checks the external evaluators: a phone or email may occur once, and a phone may not belong to a person inside
     * the organization. Returns the problems one per line (CRLF), or an empty text.
     */
    public String checkOutPersons(DynamicObjectCollection extEvaluatorEntity) {
        IDemEvalDomainService domainService = ServiceFactory.getService(IDemEvalDomainService.class);
        // LinkedHashSet keeps messages in row order and drops identical ones, so a phone that
        // appears three times produces one duplicate message, not two.
        Set<String> problems = new LinkedHashSet<>();
        Set<String> phones = new HashSet<>();
        Set<String> emails = new HashSet<>();
        for (DynamicObject evaluator : extEvaluatorEntity) {
            String phone = evaluator.getString("evaluatortel");
            if (HRStringUtils.isNotEmpty(phone)) {
                // Set.add returns false from the second occurrence on, so the first row with a
                // phone passes and only later repeats are reported.
                if (!phones.add(phone)) {
                    problems.add(ResManager.loadKDString("手机号%s在外部评价者中已存在。", "DemEvalService_0",
                        "sihc-soecadm-business", phone));
                }
                // Runs for every non-empty phone, repeats included, so there is one domain lookup
                // per row, while the set absorbs the repeated message.
                if (domainService.existInnerPerson(phone)) {
                    problems.add(ResManager.loadKDString("手机号%s在内部人员系统中已存在。", "DemEvalService_1",
                        "sihc-soecadm-business", phone));
                }
            }
            String email = evaluator.getString("evaluatoremail");
            // Empty emails are skipped before add, so blank entries never count as duplicates of
            // each other.
            if (HRStringUtils.isNotEmpty(email) && !emails.add(email)) {
                problems.add(ResManager.loadKDString("邮箱%s在外部评价者中已存在。", "DemEvalService_2",
                    "sihc-soecadm-business", email));
            }
        }
        // An empty set joins to an empty string.
        return String.join("\r\n", problems);
    }
}
