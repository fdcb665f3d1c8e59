package kd.sihc.soecadm.business.domain.demeval;

/**
 * 民主测评领域服务
 */
public interface IDemEvalDomainService {
    /** Whether a person inside the organization has this phone number. */
    boolean existInnerPerson(String telephone);
}
