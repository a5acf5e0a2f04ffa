/*
 * Records, for each request, the lock keys that request holds, so a key locked again within the
 * same request can be counted as already held. The system property selects reentrant locks
 * instead.
 */
package kd.scmc.ccm.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 信控锁重入辅助：系统属性 ccm.dlock.reentrant 为 true 时使用可重入锁；
 * 否则按请求登记已持有的锁 key，同一请求内再次加锁视为已持有
 */
public class CreditLockReentryHelper {

    /**
     * Weak keys let a request's entry go once its context is no longer referenced. The wrapper
     * serializes access, because WeakHashMap is not thread-safe.
     */
    private static final Map<RequestContext, Set<String>> HELD_KEYS = Collections.synchronizedMap(new WeakHashMap<>());

    public static boolean isReentrantFallback() {
        return Boolean.getBoolean("ccm.dlock.reentrant");
    }

    public static boolean isHeldByRequest(String lockKey) {
        return heldKeys().contains(lockKey);
    }

    public static void registerHeld(String lockKey) {
        heldKeys().add(lockKey);
    }

    public static void unregisterHeld(String lockKey) {
        heldKeys().remove(lockKey);
    }

    private static Set<String> heldKeys() {
        // The set for the current request is created on first use, so callers never see null.
        return HELD_KEYS.computeIfAbsent(RequestContext.get(), request -> ConcurrentHashMap.newKeySet());
    }
}
