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
}
