// Stand-in for the platform class kd.bos.servicehelper.operation.SaveServiceHelper: writes data objects to the stand-in store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = Store.save(objects[i]);
        }
        return pks;
    }

    public static Object[] update(DynamicObject[] objects) {
        return save(objects);
    }

    public static void update(DynamicObject object) {
        Store.save(object);
    }
}
