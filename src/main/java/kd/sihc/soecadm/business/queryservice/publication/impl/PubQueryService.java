/*
 * Looks up publication batches and people to publish through two static helpers, one per entity.
 * Lookups by id go straight to the matching helper. Person rows live in the per_entity collection
 * inside each batch, so they are found by loading the batches that hold them and scanning their
 * rows. The single-row lookup calls the list lookup with a one-element list.
 */
package kd.sihc.soecadm.business.queryservice.publication.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.business.queryservice.publication.IPubQueryService;

public class PubQueryService implements IPubQueryService {
    private static final HRBaseServiceHelper PUBBAT = new HRBaseServiceHelper("soecadm_pubbat");

    private static final HRBaseServiceHelper PUBPER = new HRBaseServiceHelper("soecadm_pubper");

    @Override
    public DynamicObject getPubBatById(Long pubBatId) {
        return PUBBAT.loadSingle(pubBatId);
    }

    @Override
    public List<DynamicObject> getPubBatByIdList(List<Long> pubBatIds) {
        // Arrays.asList wraps the loaded array, so the returned list is fixed-size and callers
        // cannot add or remove elements.
        return Arrays.asList(PUBBAT.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", pubBatIds)}));
    }

    @Override
    public DynamicObject getPubPerByPubPerId(Long pubPerId) {
        return PUBPER.loadSingle(pubPerId);
    }

    @Override
    public List<DynamicObject> getPubPerByIdList(List<Long> pubPerIds) {
        return Arrays.asList(PUBPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", pubPerIds)}));
    }

    @Override
    public DynamicObject getPubPerByAppRemRegId(Long appRemRegId) {
        return PUBPER.loadDynamicObject(new QFilter[]{new QFilter("appremregid", "=", appRemRegId)});
    }

    @Override
    public DynamicObject getPerEntryByPerEntryId(Long perEntryId) {
        List<DynamicObject> rows = getPerEntryByPerEntryIdList(java.util.Collections.singletonList(perEntryId));
        // The list is empty when no batch holds that row id, which gives null.
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<DynamicObject> getPerEntryByPerEntryIdList(List<Long> perEntryIds) {
        List<DynamicObject> rows = new ArrayList<>(perEntryIds.size());
        // The filter on per_entity.id selects only the batches containing a wanted row, so the
        // loop below has to pick the rows out of them.
        DynamicObject[] pubBats = PUBBAT.loadDynamicObjectArray(new QFilter[]{new QFilter("per_entity.id", "in", perEntryIds)});
        // The outer loop runs over the requested ids, so results follow their order. An id with no
        // row adds nothing, and a repeated id adds its row again: for [7, 7] the list gets row 7
        // twice.
        for (Long perEntryId : perEntryIds) {
            for (DynamicObject pubBat : pubBats) {
                pubBat.getDynamicObjectCollection("per_entity").stream()
                    .filter(row -> perEntryId.equals(row.getLong("id"))).findFirst().ifPresent(rows::add);
            }
        }
        return rows;
    }
}
