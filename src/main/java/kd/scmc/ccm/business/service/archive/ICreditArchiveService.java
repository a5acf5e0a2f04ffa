/*
 * Declares the archive operations CreditServiceFactory provides: load the archives a set of
 * journals touches, check balances, then change balances by those journals.
 */
package kd.scmc.ccm.business.service.archive;

import java.util.List;

import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;

/**
 * 信用档案服务：查询流水对应的档案、校验余额、以流水更新档案
 */
public interface ICreditArchiveService {

    /**
     * Returns the archives of the journals' dimension values under the scheme.
     */
    ArchiveCollection queryArchives(CreditScheme scheme, List<JournalGroup> journalGroups);

    /**
     * Returns failure results only, optionally logged.
     */
    List<CheckResult> validateArchives(ArchiveCollection archives, List<JournalGroup> journalGroups, boolean collectLog);

    /**
     * @param restore true 为撤回流水（归还余额），false 为占用余额
     */
    void updateArchives(List<JournalGroup> journalGroups, ArchiveCollection archives, boolean restore);
}
