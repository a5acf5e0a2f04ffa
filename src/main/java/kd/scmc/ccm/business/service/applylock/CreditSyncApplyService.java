/*
 * Acquires distributed locks, keyed by credit scheme id and dimension value, for groups of
 * journals before those journals update credit archives. It removes every group that cannot lock
 * all of its keys and reports each such group as a failed check result. Acquired keys build up in
 * one instance list that tryLock, unlockAll and both release methods share; unlockAll empties it.
 * In non-reentrant mode, held keys are also registered with
 * CreditLockReentryHelper, so another lock attempt in the same request succeeds without taking a
 * second lock. The lock wait comes from an app parameter and defaults to 10000 ms.
 */
package kd.scmc.ccm.business.service.applylock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.common.util.CreditLockReentryHelper;

public class CreditSyncApplyService implements ICreditSyncApplyService {
    private static final Log logger = LogFactory.getLog(CreditSyncApplyService.class);
    private static final String LOCKTIMEPARAMKEY = "locktime"; // 过账锁时长
    private static final String CCM_APPID = "0N6JIY2ETSPF"; // ccm参数模型id
    /**
     * Grows with each successful tryLock and is exactly what unlockAll releases;
     * releaseApplyUpdate(List) replaces it wholesale.
     */
    private List<String> successfulLockKeys = new LinkedList<>(); // 获取成功的锁key，等待释放的
    /**
     * Read once per instance; it chooses between a reentrant DLock and a plain DLock with
     * request-level registration.
     */
    private final boolean reentrantFallback = CreditLockReentryHelper.isReentrantFallback();

    @Override
    public List<CheckResult> tryApplyUpdate(List<JournalGroup> journalGroupList) {
        logger.info("JournalGroup  start  get lock…");
        // 申请并发锁
        List<CheckResult> unlockArchiveList = new ArrayList<>(journalGroupList.size());
        // Keys that already failed during this call, shared across all groups.
        Set<String> unLockKeys = new HashSet<>(16);
        Iterator<JournalGroup> jgIterator = journalGroupList.iterator();
        while (jgIterator.hasNext()) {
            JournalGroup journalGroup = jgIterator.next();
            for (JournalDetail journal : journalGroup.getJournals()) {
                String lockKey = journal.getScheme().getId() + ":" + journal.getDimensionValue().getValue();
                // 如果已经拿到锁的维度值，忽略
                // 否则再尝试获取锁，如果拿到，忽略
                if (!unLockKeys.contains(lockKey) && tryLock(lockKey)) {
                    continue;
                }
                unLockKeys.add(lockKey);

                CheckResult checkResult = new CheckResult(journalGroup.getScheme(), journalGroup.getMainEntityKey());
                checkResult.setSuccess(false);
                checkResult.setBillno(journalGroup.getBillNo());
                String messageTemplate = ResManager.loadKDString(
                    "单据对应的信用档案存在并发锁“%s”，请稍后再试。",
                    "CreditSyncApplyService_0", "scmc-ccm", new Object[0]);
                checkResult.setMessageType("error");
                checkResult.setMessage(String.format(messageTemplate, lockKey));

                unlockArchiveList.add(checkResult);
                // Removing through the iterator changes the caller's list, which ends up holding
                // only the groups whose keys were all locked.
                jgIterator.remove();
                // Keys this group locked before the failing one stay in successfulLockKeys and are
                // released only by close or releaseApplyUpdate.
                break;// 当前JournalGroup 有未获取到并发锁，中断该JournalGroup的锁获取
            }
        }
        if (unlockArchiveList.size() > 0) {
            CreditLogCollectInfo.collectCreditLogInfo("nogetcreditlock", unlockArchiveList);
            logger.info("未获取到并发锁的档案如下：{}", unlockArchiveList);
        }
        logger.info("JournalGroup get lock end…");
        return unlockArchiveList;
    }

    @Override
    public void releaseApplyUpdate() {
        close();
    }

    @Override
    public void releaseApplyUpdate(List<String> lockKeys) {
        // After this assignment only the given keys are unlocked and unregistered; keys previously
        // tracked by this instance are no longer referenced here.
        this.successfulLockKeys = lockKeys;
        close();
    }

    @Override
    public List<String> getSuccessfulLockKeys() {
        return this.successfulLockKeys;
    }

    /**
     * 尝试加锁，失败返回false
     */
    public boolean tryLock(String lockKey) {
        // A key this instance already holds counts as locked, so journals that repeat a dimension
        // value cost no extra lock call.
        if (successfulLockKeys.contains(lockKey)) {
            return true;
        }
        // A key held elsewhere in the same request counts as owned but is not added to
        // successfulLockKeys, so this instance never releases it.
        if (!reentrantFallback && CreditLockReentryHelper.isHeldByRequest(lockKey)) {
            return true;
        }
        DLock lock = reentrantFallback ? DLock.createReentrant(lockKey) : DLock.create(lockKey);
        lock.fastMode();// 快速模式，如果锁失败时，快速返回
        // 获取锁超时时长
        int lockTime = getLockTimeAPPParam();
        // 获取锁
        boolean getLockSuccess = lock.tryLock(lockTime);
        // 加到成功处理集合中
        if (getLockSuccess) {
            this.successfulLockKeys.add(lockKey);
            if (!reentrantFallback) {
                CreditLockReentryHelper.registerHeld(lockKey);
            }
        }
        return getLockSuccess;
    }

    /**
     * 强制释放已获取的锁；非重入模式下同时注销本请求的持有记录
     */
    public void unlockAll() {
        // All tracked keys are released in one call, and the list then starts anew, so a second
        // close releases nothing again.
        DLock.forceUnlock(successfulLockKeys.toArray(new String[0]));
        if (!reentrantFallback) {
            for (String lockKey : successfulLockKeys) {
                CreditLockReentryHelper.unregisterHeld(lockKey);
            }
        }
        successfulLockKeys = new LinkedList<>();
    }

    @Override
    public void close() {
        // 释放锁
        unlockAll();
        logger.info("credit synclock service close success");
    }

    /**
     * 获取锁超时时长，没取值默认10000ms
     */
    private int getLockTimeAPPParam() {
        int lockTime = 10000;
        Long orgID = RequestContext.get().getOrgId();
        AppParam appParam = new AppParam(CCM_APPID, "03", orgID, 0L);
        Object lockTimeValue = SystemParamServiceHelper.loadAppParameterFromCache(appParam, LOCKTIMEPARAMKEY);
        // The value is cast to Integer; a missing or non-positive value keeps the 10000 ms
        // default.
        if (lockTimeValue != null && (Integer)lockTimeValue > 0) {
            lockTime = (Integer)lockTimeValue;
        }
        return lockTime;
    }

    private CreditSyncApplyService() {
    }

    /**
     * Each call returns a fresh instance with its own empty key list.
     */
    public static CreditSyncApplyService doCreate() {
        return new CreditSyncApplyService();
    }
}
