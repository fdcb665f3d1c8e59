/*
 * Builds a publication batch form from persons whose ids arrive as a comma-separated "pubper_id"
 * show parameter. Before binding, it appends one per_entity row per fetched person, copying the
 * id, full name, full number and position name. It then rewrites the header pubper_id from all
 * rows and takes the org from the first fetched person.
 */
package kd.sihc.soecadm.formplugin.web.publication;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soecadm.business.queryservice.publication.IPubQueryService;
import kd.sihc.soecadm.business.queryservice.publication.impl.PubQueryService;

/**
 * 发布批录入插件
 *
 *
 * */
public class InpPubBatPlugin extends AbstractFormPlugin {
    private static final IPubQueryService pubPerQueryService = new PubQueryService();

    @Override
    public void beforeBindData(EventObject eventObj) {
        super.beforeBindData(eventObj);
        this.setValueHandle();
    }

    /**
     * 设置基本信息赋值
     */
    private void setValueHandle() {
        Map<String,Object> customParamMap=this.getView().getFormShowParameter().getCustomParams();
        String pubPerIdStr = (String)customParamMap.get("pubper_id");
        // Ids must be numeric and comma-separated, e.g. "7,9" gives [7, 9].
        List<Long> pubPerIdList = Arrays.stream(pubPerIdStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
        List<DynamicObject> pubPerList = pubPerQueryService.getPubPerByIdList(pubPerIdList);
        DynamicObject inpPubBat = this.getModel().getDataEntity(true);
        DynamicObjectCollection pubPerEntityList = inpPubBat.getDynamicObjectCollection("per_entity");
        // The start index is the existing row count, so the fetched persons are appended after the
        // current rows.
        AtomicInteger index = new AtomicInteger(pubPerEntityList.size());
        this.getModel().batchCreateNewEntryRow("per_entity",pubPerList.size());
        pubPerList.forEach(pubPer ->{
            this.getModel().setValue("pubperid",pubPer.get("id"),index.get());
            this.getModel().setValue("pubpername",pubPer.get("fullname"),index.get());
            this.getModel().setValue("pubperno",pubPer.get("fullnumber"),index.get());
            this.getModel().setValue("aposname",pubPer.get("apositionname"),index.get());
            index.getAndIncrement();
        });
        // The collection is read again after the rows are filled, so the joined string covers old
        // and new rows alike. For example, rows with person ids 7 and 9 give "7,9".
        DynamicObjectCollection newPubPerEntityList = inpPubBat.getDynamicObjectCollection("per_entity");
        String newPubPerIdStr = newPubPerEntityList.stream().map(pubPerEntry -> String.valueOf(pubPerEntry.getLong("pubperid"))).collect(Collectors.joining(","));
        this.getModel().setValue("pubper_id",newPubPerIdStr);
        // The org comes from the first fetched person, so the query must return at least one
        // person; an empty result throws IndexOutOfBoundsException.
        this.getModel().setValue("org",pubPerList.get(0).get("org"));
    }
}
