/*
 * Stand-in for the host platform's transactions, one open transaction per thread. required()
 * joins it or begins one; requiresNew() always begins its own. Store writes register their undo
 * with onRollback; outside a transaction they stand at once.
 */
package kd.bos.db.tx;

public class TX {
    static final ThreadLocal<TXHandle> OPEN = new ThreadLocal<>();

    public static TXHandle required() {
        TXHandle open = OPEN.get();
        return open != null ? new TXHandle(open, null) : requiresNew("required");
    }

    public static TXHandle requiresNew(String name) {
        TXHandle handle = new TXHandle(null, OPEN.get());
        OPEN.set(handle);
        return handle;
    }

    public static void onRollback(Runnable undo) {
        TXHandle open = OPEN.get();
        if (open != null) {
            open.undo.addFirst(undo);
        }
    }
}
