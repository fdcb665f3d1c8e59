/*
 * Fills an entry grid with a photo and a name for each requested record. The entity to query comes
 * from the standardFormId custom parameter and the record ids from pkids. Records are queried
 * once, indexed by id, then written row by row in the order of pkids.
 */
package kd.sihc.soecadm.formplugin.web.common.standardform;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 人员头像展示插件
 */
public class HeadShowFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String standardFormId = (String) this.getView().getFormShowParameter().getCustomParam("standardFormId");
        List<Long> pkids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("pkids");
        if (HRCollUtil.isEmpty(pkids)) {
            return;
        }
        DynamicObject[] dyns = new HRBaseServiceHelper(standardFormId).query("person,fullname",
                new QFilter("id", "in", pkids).toArray());
        if (HRArrayUtils.isEmpty(dyns)) {
            return;
        }
        Map<Long, DynamicObject> dynMaps = Arrays.stream(dyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        //初始化
        this.getModel().batchCreateNewEntryRow("entryentity", dyns.length);
        int len = pkids.size();
        int row = 0;
        for (int index = 0; index < len; index++) {
            DynamicObject dynamicObject = dynMaps.get(pkids.get(index));
            if (dynamicObject == null) {
                continue;
            }
            String pictureId = dynamicObject.getString("person.headsculpture");
            if (HRStringUtils.isNotEmpty(pictureId)) {
                this.getModel().setValue("picturefield", pictureId, row);
            }
            String name = "";
            // Prefers a name property and falls back to fullname. If neither exists, an empty name
            // is written.
            if (dynamicObject.containsProperty("name")) {
                name = dynamicObject.getString("name");
            } else if (dynamicObject.containsProperty("fullname")) {
                name = dynamicObject.getString("fullname");
            }
            this.getModel().setValue("name", name, row);
            row++;
        }

    }

}
