/*
 * Stand-in for the host platform's transaction handle. Closing the handle that began a
 * transaction commits it or, when marked for rollback, undoes its writes newest first; a handle
 * that joined one only shares the mark.
 */
package kd.bos.db.tx;

import java.util.LinkedList;

public class TXHandle implements AutoCloseable {
    final LinkedList<Runnable> undo = new LinkedList<>();
    private final TXHandle began;
    private final TXHandle suspended;
    private boolean rollback;

    TXHandle(TXHandle joined, TXHandle suspended) {
        this.began = joined == null ? this : joined;
        this.suspended = suspended;
    }

    public void markRollback() {
        began.rollback = true;
    }

    @Override
    public void close() {
        if (began != this) {
            return;
        }
        if (rollback) {
            undo.forEach(Runnable::run);
        }
        TX.OPEN.set(suspended);
    }
}
