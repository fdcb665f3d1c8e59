// Stand-in for the product-layer class kd.sihc.soebs.common.util.FormBizChangeUtils: marks fields of an object and its rows as not changed by the user.
package kd.sihc.soebs.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class FormBizChangeUtils {
    private FormBizChangeUtils() {
    }

    public static void setBizChanged(DynamicObject data, String... props) {
        if (data == null) {
            return;
        }
        List<String> names = Arrays.asList(props);
        List<IDataEntityProperty> all = data.getDataEntityType().getProperties();
        for (int i = 0; i < all.size(); i++) {
            IDataEntityProperty p = all.get(i);
            if (names.contains(p.getName())) {
                data.getDataEntityState().setBizChanged(i, false);
                data.getDataEntityState().getBizChangedProperties().remove(p);
            } else if (data.get(p) instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) data.get(p)) {
                    setBizChanged(row, props);
                }
            }
        }
    }
}
