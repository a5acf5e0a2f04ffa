/*
 * Declares the contract CreditServiceFactory returns from doCreateCreditSyncApplyService:
 * tryApplyUpdate takes a journal-group list and returns CheckResult entries, alongside release,
 * lock-key and close operations.
 */
package kd.scmc.ccm.business.service.applylock;

import java.util.List;

import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;

/**
 * 信控更新占用服务：按方案与维度值加锁，未取得锁的流水组移出并返回失败结果
 */
public interface ICreditSyncApplyService {

    List<CheckResult> tryApplyUpdate(List<JournalGroup> journalGroupList);

    void releaseApplyUpdate();

    void releaseApplyUpdate(List<String> lockKeys);

    List<String> getSuccessfulLockKeys();

    void close();
}
