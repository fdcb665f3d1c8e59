/*
 * Fills the publication batch form with the chosen people. It adds one per_entity row per person
 * the query returns, then rebuilds the batch's pubper_id text from every row of that entry.
 */
package kd.sihc.soecadm.business.application.service.publication.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sihc.soecadm.business.application.service.publication.IPubBatApplicationService;
import kd.sihc.soecadm.business.queryservice.publication.impl.PubQueryService;

public class PubBatApplicationService implements IPubBatApplicationService {
    @Override
    public void setValueHandle(IFormView view, List<Long> pubPerIds) {
        IDataModel model = view.getModel();
        // Only ids the query finds get a row, and each new row comes after the rows already there.
        for (DynamicObject pubPer : new PubQueryService().getPubPerByIdList(pubPerIds)) {
            int row = model.createNewEntryRow("per_entity");
            model.setValue("pubperid", pubPer.getLong("id"), row);
            model.setValue("pubpername", pubPer.getString("fullname"), row);
            model.setValue("pubperno", pubPer.getString("fullnumber"), row);
            model.setValue("aposname", pubPer.getString("apositionname"), row);
        }
        // Joins all rows, old and new, so ids 11 and 12 give "11,12"; a person added twice appears
        // twice.
        model.setValue("pubper_id", model.getEntryEntity("per_entity").stream()
            .map(row -> String.valueOf(row.getLong("pubperid"))).collect(Collectors.joining(",")));
    }
}
