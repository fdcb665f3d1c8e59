/*
 * Answers whether a phone number belongs to a person in hrpi_person, by an existence query on its
 * phone field.
 */
package kd.sihc.soecadm.business.domain.demeval.impl;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.domain.demeval.IDemEvalDomainService;

public class DemEvalDomainServiceImpl implements IDemEvalDomainService {
    /**
     * A single static helper is shared by all instances.
     */
    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    @Override
    public boolean existInnerPerson(String telephone) {
        return PERSON_HELPER.isExists(new QFilter("phone", "=", telephone));
    }
}
