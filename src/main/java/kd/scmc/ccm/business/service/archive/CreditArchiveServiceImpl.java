/*
 * Archive service behind the factory: gathers the distinct dimension values of the journals and
 * loads their archives, checks each bill's summed holds against available balance, and applies or
 * restores holds on balances in memory. Nothing is saved here; CreditUpdateHelper persists the
 * results.
 */
package kd.scmc.ccm.business.service.archive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.pojo.log.CreditLogCollectInfo;
import kd.scmc.ccm.business.service.archive.loader.DefaultArchiveLoader;

/**
 * 信用档案服务实现：档案由 DefaultArchiveLoader 按流水的维度值加载
 */
public class CreditArchiveServiceImpl implements ICreditArchiveService {

    @Override
    public ArchiveCollection queryArchives(CreditScheme scheme, List<JournalGroup> journalGroups) {
        // LinkedHashSet drops duplicate dimension values while keeping first-seen order, so each
        // value is passed to the loader once.
        Set<DimensionValue> dimensionValues = new LinkedHashSet<>();
        for (JournalGroup journalGroup : journalGroups) {
            for (JournalDetail journal : journalGroup.getJournals()) {
                dimensionValues.add(journal.getDimensionValue());
            }
        }
        if (dimensionValues.isEmpty()) {
            // No journals means the loader is never called and an empty collection is returned.
            return new ArchiveCollection(scheme, 0);
        }
        return new DefaultArchiveLoader().loadArchives(scheme, new ArrayList<>(dimensionValues));
    }

    /**
     * 单据在某档案上的占用合计超过档案可用余额时，返回该单据的失败结果
     */
    @Override
    public List<CheckResult> validateArchives(ArchiveCollection archives, List<JournalGroup> journalGroups,
                                              boolean collectLog) {
        List<CheckResult> results = new ArrayList<>();
        // A null group list is treated as empty.
        for (JournalGroup journalGroup : journalGroups == null ? Collections.<JournalGroup>emptyList() : journalGroups) {
            Map<DimensionValue, BigDecimal> needs = new LinkedHashMap<>();
            for (JournalDetail journal : journalGroup.getJournals()) {
                // Sums a bill's rows per dimension value: rows of 300 and 200 for C001 give a need
                // of 500.
                needs.merge(journal.getDimensionValue(), journal.getAmount(), BigDecimal::add);
            }
            for (Map.Entry<DimensionValue, BigDecimal> need : needs.entrySet()) {
                CreditArchive archive = archives.get(need.getKey());
                // A need of 500 passes against a balance of 1000 and fails against 400; compareTo
                // ignores scale, so 500 and 500.00 are equal, and values with no loaded archive
                // are skipped without failing.
                if (archive != null && need.getValue().compareTo(archive.getBalance()) > 0) {
                    CheckResult checkResult = new CheckResult(journalGroup.getScheme(), journalGroup.getMainEntityKey());
                    checkResult.setSuccess(false);
                    checkResult.setBillno(journalGroup.getBillNo());
                    checkResult.setMessageType("error");
                    checkResult.setMessage(String.format(ResManager.loadKDString("维度值“%s”的信用档案可用余额不足。",
                            "CreditArchiveService_0", "scmc-ccm-business", new Object[0]), need.getKey().getValue()));
                    results.add(checkResult);
                    // At most one failure per bill, for the first dimension value found short.
                    break;
                }
            }
        }
        // Logs only when asked and when some bill failed.
        if (collectLog && !results.isEmpty()) {
            CreditLogCollectInfo.collectCreditLogInfo("creditcheck", results);
        }
        return results;
    }

    @Override
    public void updateArchives(List<JournalGroup> journalGroups, ArchiveCollection archives, boolean restore) {
        for (JournalGroup journalGroup : journalGroups) {
            for (JournalDetail journal : journalGroup.getJournals()) {
                CreditArchive archive = archives.get(journal.getDimensionValue());
                if (archive != null) {
                    // Holding subtracts the amount and restoring adds it: balance 1000 with a 300
                    // journal becomes 700, and restoring the same journal brings it back to 1000;
                    // journals without an archive are skipped.
                    archive.increaseBalance(restore ? journal.getAmount() : journal.getAmount().negate());
                }
            }
        }
    }
}
