/*
 * Prints the soecadm_invrecord record with a leader text field and a grid listing each member's
 * name and main position. afterLoadData runs first for that data source: it takes the id of the
 * first row and keeps the fully loaded record in intvRecord. loadCustomData and beforeOutputWidget
 * both read that shared field and do nothing when it was never loaded. The grid hook adds one row
 * per member entry, notes each position cell, then fills those cells from one batch query of main
 * positions.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soebs.business.application.external.SihcEmpPosOrgRelService;
import kd.sihc.soecadm.business.domain.standardformtpl.InvRecordDownMapping;

import org.apache.commons.lang3.ObjectUtils;

public class TalkGroupByPrintPlugin extends AbstractPrintPlugin {

    private static final String DYNAMIC_LAYOUT_GRID = "DynamicLayoutGrid";

    /**
     * Shared state between the print hooks; it stays null until the soecadm_invrecord data source
     * delivers at least one row.
     */
    private DynamicObject intvRecord;

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        String dsName = evt.getDataSource().getDsName();
        List<DataRowSet> dataRowSets = evt.getDataRowSets();
        if (ObjectUtils.isEmpty(dataRowSets)) {
            return;
        }
        // Only the first row is used, so a data source holding several rows loads the record for
        // the first id alone.
        DataRowSet dataRowSet = dataRowSets.get(0);
        if ("soecadm_invrecord".equals(dsName)) {
            LongField longField = (LongField) dataRowSet.getField("id");
            HRBaseServiceHelper intvRecordServiceHelper = new HRBaseServiceHelper("soecadm_invrecord");
            this.intvRecord = intvRecordServiceHelper.loadSingle(longField.getValue());
        }
    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        String dsName = evt.getDataSource().getDsName();
        DataRowSet dataRowSet = new DataRowSet();
        if ("customdata".equals(dsName)){
            // The record's leader value goes into a custom row only for the "customdata" source;
            // other custom sources get an empty DataRowSet.
            setInvLeader(dataRowSet);
        }
        if (ObjectUtils.isNotEmpty(dataRowSet)){
            evt.getCustomDataRows().add(dataRowSet);
        }

    }
    private void setInvLeader(DataRowSet dataRowSet) {
        if (HRObjectUtils.isEmpty(intvRecord)) {
            return;
        }
        // The mapping turns the loaded record into the leader string, which is stored as a text
        // field under "invleaderstr" for the template to bind.
        InvRecordDownMapping invRecordDownMapping = new InvRecordDownMapping();
        String intvLeader = invRecordDownMapping.getIntvLeaderVal(intvRecord);
        TextField intvLeaderText = new TextField();
        intvLeaderText.setValue(intvLeader);
        dataRowSet.put("invleaderstr", intvLeaderText);
    }

    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
        super.beforeOutputWidget(evt);
        String widgetKey = evt.getWidgetKey();
        if (DYNAMIC_LAYOUT_GRID.equals(widgetKey) && !HRObjectUtils.isEmpty(intvRecord)){
            DynamicObjectCollection invmemberDyCol = intvRecord.getDynamicObjectCollection("invmember");
            // The cast relies on the DynamicLayoutGrid widget being a grid, whose output event is
            // a BeforeOutputGridEvent.
            BeforeOutputGridEvent beforeOutputGridEvent = (BeforeOutputGridEvent) evt;
            // Insertion-ordered map from person id to that person's position cell, so positions
            // can be written after one batch query instead of one query per member.
            Map<Long, PWGridCellBo> memo = Maps.newLinkedHashMapWithExpectedSize(invmemberDyCol.size());
            List<Long> personIds = Lists.newArrayListWithExpectedSize(invmemberDyCol.size());
            for (DynamicObject dy:invmemberDyCol){
                // Each member adds a row of height 170; cell 0 gets the person name now and cell 1
                // is filled in the second loop.
                List<PWGridCellBo> gridCellBos = beforeOutputGridEvent.addRow(170);
                PWGridCellBo personPwGridCellBo = gridCellBos.get(0);
                DynamicObject personDy = dy.getDynamicObject("fbasedataid");
                personPwGridCellBo.setCellValue(personDy.getString("name"));
                PWGridCellBo positionPwGridCellBo = gridCellBos.get(1);
                memo.put(personDy.getLong("id"), positionPwGridCellBo);
                personIds.add(personDy.getLong("id"));
            }
            DynamicObject[] mainPosList = SihcEmpPosOrgRelService.getInstance().queryMainPosByPersons(personIds);
            // Keyed by person_id; if the query returns two main positions for one person, the
            // later one is kept instead of toMap throwing on the duplicate key.
            Map<Long, DynamicObject> personMapEmpPos = Arrays.stream(mainPosList).collect(Collectors.toMap(mainPos -> mainPos.getLong("person_id"), mainPos -> mainPos, (k, v) -> v));
            for (Map.Entry<Long, PWGridCellBo> entry:memo.entrySet()){
                Long personId = entry.getKey();
                DynamicObject mainPos = personMapEmpPos.get(personId);
                // Members with no main position in the result keep an empty position cell.
                if (HRObjectUtils.isEmpty(mainPos)){
                    continue;
                }
                String mainPosPosition = SihcEmpPosOrgRelService.getInstance().getMainPosPosition(mainPos);
                PWGridCellBo pwGridCellBo = entry.getValue();
                pwGridCellBo.setCellValue(mainPosPosition);
            }
        }
    }
}
