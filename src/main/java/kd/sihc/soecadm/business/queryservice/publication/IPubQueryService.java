package kd.sihc.soecadm.business.queryservice.publication;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads publication batches (soecadm_pubbat), their person rows, and the people to publish (soecadm_pubper).
 */
public interface IPubQueryService {
    DynamicObject getPubBatById(Long pubBatId);

    List<DynamicObject> getPubBatByIdList(List<Long> pubBatIds);

    DynamicObject getPubPerByPubPerId(Long pubPerId);

    List<DynamicObject> getPubPerByIdList(List<Long> pubPerIds);

    /** The person to publish of a registration; null when none. */
    DynamicObject getPubPerByAppRemRegId(Long appRemRegId);

    /** A person row of a batch (per_entity); null when none. */
    DynamicObject getPerEntryByPerEntryId(Long perEntryId);

    List<DynamicObject> getPerEntryByPerEntryIdList(List<Long> perEntryIds);
}
