// Stand-in for the host platform's TX: opens transaction scopes on the in-memory store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle notSupported() {
        return new TXHandle();
    }
}
