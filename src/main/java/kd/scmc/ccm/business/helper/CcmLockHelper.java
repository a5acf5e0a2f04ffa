/*
 * Builds distributed locks for a set of keys, acquires them in list order within one shared time
 * budget, and unlocks them; callers create the list, try it, and pass the same list to unDLocks
 * when done.
 */
package kd.scmc.ccm.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

/**
 * 信控分布式锁辅助：创建、在限定时长内全部获取、释放
 */
public class CcmLockHelper {

    public static List<DLock> createDLocks(Collection<String> lockKeys, boolean reentrant) {
        List<DLock> dLocks = new ArrayList<>(lockKeys.size());
        for (String lockKey : lockKeys) {
            // Reentrant locks are requested when the caller passes true, plain locks otherwise;
            // one lock per key, in the collection's iteration order.
            dLocks.add(reentrant ? DLock.createReentrant(lockKey) : DLock.create(lockKey));
        }
        return dLocks;
    }

    /**
     * 在 timeout 毫秒内获取全部锁，否则抛出异常；已获取的锁由 unDLocks 释放
     */
    public static void tryDLocks(List<DLock> dLocks, long timeout) {
        // The deadline is shared by all locks, so timeout is a total: with 3000 ms, if the first
        // lock takes 2500 ms the second may wait only 500 ms, and once the deadline passes
        // Math.max keeps every later wait at 0.
        long deadline = System.currentTimeMillis() + timeout;
        for (DLock dLock : dLocks) {
            if (!dLock.tryLock(Math.max(0L, deadline - System.currentTimeMillis()))) {
                // Throwing stops at the first lock not obtained; locks earlier in the list stay
                // held.
                throw new KDBizException(ResManager.loadKDString("获取信控锁超时，请稍后再试。", "CcmLockHelper_0",
                        "scmc-ccm-business", new Object[0]));
            }
        }
    }

    public static void unDLocks(List<DLock> dLocks) {
        for (DLock dLock : dLocks) {
            // Unlocks each lock in list order.
            dLock.unlock();
        }
    }
}
