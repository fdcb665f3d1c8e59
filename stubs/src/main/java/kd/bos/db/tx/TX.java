// Stand-in for the platform class kd.bos.db.tx.TX: opens a transaction on the stand-in store.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle(null);
    }

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }
}
