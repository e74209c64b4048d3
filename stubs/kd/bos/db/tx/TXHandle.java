// Stand-in for the host platform's TXHandle: a transaction scope; marking it for rollback restores the
// store as it was when the scope opened.
package kd.bos.db.tx;

import kd.bos.orm.ORM;

public class TXHandle implements AutoCloseable {

    private final Object snapshot = ORM.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            ORM.restore(snapshot);
        }
    }
}
