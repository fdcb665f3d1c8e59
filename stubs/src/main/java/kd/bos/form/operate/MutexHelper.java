// Stand-in for the platform class kd.bos.form.operate.MutexHelper: exclusive locks on bills by operation, kept in memory.
package kd.bos.form.operate;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexHelper {
    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    public static boolean require(String entity, String operation, String pk) {
        return LOCKS.add(entity + "|" + operation + "|" + pk);
    }

    public static boolean release(String entity, String operation, String pk) {
        return LOCKS.remove(entity + "|" + operation + "|" + pk);
    }

    /** Releases every lock that the view's bill holds. */
    public static void release(kd.bos.form.IFormView view) {
        Object pk = view.getModel().getDataEntity() == null ? null : view.getModel().getDataEntity().getPkValue();
        LOCKS.removeIf(lock -> lock.startsWith(view.getEntityId() + "|") && lock.endsWith("|" + pk));
    }
}
