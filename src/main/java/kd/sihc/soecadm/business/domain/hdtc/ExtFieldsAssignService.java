package kd.sihc.soecadm.business.domain.hdtc;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soecadm.common.constants.hdtc.PropConstants;

/**
 * 扩展字段：按逻辑实体取定义，在两张数据之间复制
 */
public class ExtFieldsAssignService {
    /** The extension fields defined on a logic entity (propkey, fieldtype). */
    public List<DynamicObject> getPropByEntityIdAndIsv(String logicEntityId) {
        return Arrays.asList(new HRBaseServiceHelper(PropConstants.ENTITY_EXTPROP).query("propkey,fieldtype",
                new QFilter[] {new QFilter("entityid", "=", logicEntityId)}));
    }

    /** Copies each extension field that both objects have from source to target. */
    public void assignExtFieldWithDynamicObjects(DynamicObject source, DynamicObject target, List<DynamicObject> props) {
        for (DynamicObject prop : props) {
            String key = prop.getString("propkey");
            if (source.containsProperty(key) && target.containsProperty(key)) {
                target.set(key, source.get(key));
            }
        }
    }
}
