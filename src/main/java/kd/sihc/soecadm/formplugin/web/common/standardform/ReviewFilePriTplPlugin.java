/*
 * Adds the current position name to a print template for review files. afterLoadData runs per data
 * source, and for the main review file source it looks up that file's appremregid and keeps it in
 * appRemRegId. loadCustomData then answers the getPositionName custom source with that id. The
 * position text therefore depends on the main source having been handled first on the same plugin
 * instance.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soecadm.business.domain.appremreg.service.AppRemRegService;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 审查材料打印取值
 */
public class ReviewFilePriTplPlugin extends AbstractPrintPlugin {

    private final AppRemRegService appRemRegService = ServiceFactory.getService(AppRemRegService.class);
    private final HRBaseServiceHelper REVIEW_FILE_SERVICE = new HRBaseServiceHelper("soecadm_reviewfile");
    /**
     * Holds 0L until the main source has been loaded, and the position lookup is called with
     * whatever value it holds at that time.
     */
    private Long appRemRegId = 0L;

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        String dsName = evt.getDataSource().getDsName();
        List<DataRowSet> dataRowSets = evt.getDataRowSets();
        if (ObjectUtils.isEmpty(dataRowSets)) {
            return;
        }
        // Only the first row of the main source is read to find the review file id.
        DataRowSet dataRowSet = dataRowSets.get(0);
        if ("soecadm_reviewfile".equals(dsName)) {  //main表
            LongField reviewFileId = (LongField) dataRowSet.getField("id");
            DynamicObject reviewFile = REVIEW_FILE_SERVICE.queryOne("appremregid", reviewFileId.getValue());
            appRemRegId = reviewFile.getLong("appremregid");
        }
    }

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        String dsName = evt.getDataSource().getDsName();
        DataRowSet dataRowSet = new DataRowSet();
        if ("getPositionName".equals(dsName)) {
            getPositionName(dataRowSet);
        }
        if (ObjectUtils.isNotEmpty(dataRowSet)) {
            evt.getCustomDataRows().add(dataRowSet);
        }
    }

    private void getPositionName(DataRowSet dataRowSet) {
        // The positionname field is added only when the service returns a non-empty name.
        // Otherwise the row set is added without it.
        String currentPositionName = appRemRegService.getCurrentPositionName(appRemRegId, true);
        if (HRStringUtils.isNotEmpty(currentPositionName)) {
            TextField posText = new TextField();
            posText.setValue(currentPositionName);
            dataRowSet.put("positionname", posText);
        }
    }
}
