/*
 * Turns collaboration bills or input-page rows into DateValidateDTO values (id, person id, name
 * and effect date) for date checks. It also loads one full collaboration bill by id through
 * CommonRepository.
 */
package kd.sihc.soecadm.business.application.service.appremcoll.supply;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sihc.soecadm.business.domain.repository.common.CommonRepository;
import kd.sihc.soecadm.common.dto.datecompare.DateValidateDTO;

/**
 * 任免协作单的领域服务
 */
public class AppRemCollDomainService {
    /** The dates to check of collaboration bills. */
    public List<DateValidateDTO> generateDateValidateDto(List<DynamicObject> appRemColls) {
        // Bills take the name from fullname, while page rows take it from name, so both sources
        // fill the same DTO field.
        return appRemColls.stream().map(coll -> new DateValidateDTO(coll.getLong("id"), coll.getLong("appremper.id"),
                coll.getString("fullname"), coll.getDate("effectdate"))).collect(Collectors.toList());
    }

    /** The dates to check of the rows of an input page (id, appremper, name, effectdate). */
    public List<DateValidateDTO> generateEntityDateValidateDto(DynamicObjectCollection rows) {
        return rows.stream().map(row -> new DateValidateDTO(row.getLong("id"), row.getLong("appremper.id"),
                row.getString("name"), row.getDate("effectdate"))).collect(Collectors.toList());
    }

    public DynamicObject getAllApprenCollInfo(Long id) {
        return CommonRepository.selectById(id, "soecadm_appremcoll");
    }
}
