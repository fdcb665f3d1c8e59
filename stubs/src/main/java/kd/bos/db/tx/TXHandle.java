// Stand-in for the platform class kd.bos.db.tx.TXHandle: a transaction on the stand-in store; a rollback puts the store back as it was at the start.
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final Map<String, LinkedHashMap<Object, DynamicObject>> start = Store.checkpoint();
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(start);
        }
    }
}
