/*
 * Stand-in for the host platform's distributed lock: named locks shared by this process. A plain
 * lock fails on a held key even for the same thread; a reentrant one may be taken again by the
 * thread that holds it. unlock() frees only what this instance took; forceUnlock frees the keys
 * whoever holds them.
 */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock {
    private static final Map<String, Hold> HOLDS = new HashMap<>();

    private final String key;
    private final boolean reentrant;
    private Hold taken;

    private static class Hold {
        private final Thread owner = Thread.currentThread();
        private int count;
    }

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key, true);
    }

    /** Nothing to change here: a lock attempt answers as soon as it can. */
    public void fastMode() {
    }

    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        synchronized (HOLDS) {
            Hold hold;
            while ((hold = HOLDS.get(key)) != null && !(reentrant && hold.owner == Thread.currentThread())) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HOLDS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            if (hold == null) {
                hold = new Hold();
                HOLDS.put(key, hold);
            }
            hold.count++;
            taken = hold;
            return true;
        }
    }

    public void unlock() {
        synchronized (HOLDS) {
            if (taken != null && HOLDS.get(key) == taken && --taken.count == 0) {
                HOLDS.remove(key);
                HOLDS.notifyAll();
            }
            taken = null;
        }
    }

    public static void forceUnlock(String... keys) {
        synchronized (HOLDS) {
            for (String key : keys) {
                HOLDS.remove(key);
            }
            HOLDS.notifyAll();
        }
    }
}
