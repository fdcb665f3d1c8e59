// Stand-in for the platform class kd.bos.id.ID: hands out unique, increasing long ids.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    // Seeded from the clock and shifted, so ids are large (beyond int range, like real ids)
    // and keep increasing within the JVM.
    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() << 20);

    private ID() {
    }

    public static long genLongId() {
        return LAST.incrementAndGet();
    }
}
