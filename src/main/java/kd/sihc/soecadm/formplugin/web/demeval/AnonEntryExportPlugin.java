/*
 * Sets up the anonymous-account export of a democratic evaluation. Once the export context is
 * ready, the plugin names the file after the evaluation and today's date. Before the header row is
 * built, it drops the internal entry id column and renumbers the remaining columns.
 */
package kd.sihc.soecadm.formplugin.web.demeval;

import java.util.List;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.KeyValue;
import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.sihc.soecadm.common.utils.DateUtils;

public class AnonEntryExportPlugin implements HREntryExportPlugin {

    @Override
    public void afterInitContext(AfterInitContextArgs afterInitContextArgs) {
        OrmLocaleValue demEvalName = (OrmLocaleValue) afterInitContextArgs.getDataModel().getValue("name");
        String dateToday = DateUtils.getLocalDateStr(DateUtils.getLocalDate(), "yyyyMMdd");
        // The file name takes the evaluation name in the current locale and an eight-digit
        // yyyyMMdd date, giving "<name>_匿名账号_<yyyyMMdd>".
        afterInitContextArgs.setFileName(ResManager.loadKDString("%s_匿名账号_%s", "AnonEntryExportPlugin_0","sihc-soecadm-formplugin",demEvalName.getLocaleValue(),dateToday));
    }

    @Override
    public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs beforeCreateHeaderColumnEventArgs) {
        // 移除单据 id 列，并重新编排列顺序
        List<KeyValue> fieldCaptions = beforeCreateHeaderColumnEventArgs.getFieldCaptions();
        if (fieldCaptions != null && fieldCaptions.size() > 0) {
            // Header captions [name, anonentry_id, account] become [name, account].
            fieldCaptions.removeIf(keyValue -> "anonentry_id".equals(keyValue.getKey()));
        }
        // The list is checked again because the removal can leave it empty.
        if (fieldCaptions != null && fieldCaptions.size() > 0) {
            for (int i = 0; i < fieldCaptions.size(); i++) {
                KeyValue keyValue = fieldCaptions.get(i);
                // The remaining columns are renumbered so that seq runs 0, 1, 2 with no gap. In
                // the example above, account moves from seq 2 to seq 1.
                keyValue.seq = i;
            }
        }
    }
}
