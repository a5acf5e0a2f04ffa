/*
 * Collects, per thread and per scheme id, the journal groups, archive collection and check results
 * that credit services report after a caller has run start on that thread. The static collect
 * methods look up the thread's monitor and do nothing when none is set or the input is null; the
 * instance getters read back what was gathered. isSimulate tells services on the thread which mode
 * start chose, and stop clears the thread's monitor.
 */
package kd.scmc.ccm.business.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;

/**
 * 交易行流水监控：调用方在当前线程 start 后，按方案 id 收集流水、档案与校验结果；
 * 模拟模式下只更新内存中的档案，不持久化。未启动时不收集，isSimulate 为 false
 */
public class LineJournalMonitor {

    /**
     * One monitor per thread; services reach it through the static methods without being handed an
     * instance.
     */
    private static final ThreadLocal<LineJournalMonitor> CURRENT = new ThreadLocal<>();

    private final boolean simulate;
    private final Map<Long, List<JournalGroup>> journalGroups = new HashMap<>();
    private final Map<Long, ArchiveCollection> archives = new HashMap<>();
    private final Map<Long, List<CheckResult>> checkResults = new HashMap<>();

    private LineJournalMonitor(boolean simulate) {
        this.simulate = simulate;
    }

    public static LineJournalMonitor start(boolean simulate) {
        // Replaces any monitor already started on this thread, discarding what it had collected.
        CURRENT.set(new LineJournalMonitor(simulate));
        // Returns the instance just set, which the caller keeps to read the results through the
        // getters.
        return CURRENT.get();
    }

    public static void stop() {
        CURRENT.remove();
    }

    public static boolean isSimulate() {
        return CURRENT.get() != null && CURRENT.get().simulate;
    }

    public static void collectJournalGroups(CreditScheme scheme, List<JournalGroup> groups) {
        LineJournalMonitor monitor = CURRENT.get();
        if (monitor != null && groups != null) {
            // Groups accumulate across calls for the same scheme id.
            monitor.journalGroups.computeIfAbsent(scheme.getId(), id -> new ArrayList<>()).addAll(groups);
        }
    }

    public static void collectArchives(CreditScheme scheme, ArchiveCollection archiveCollection) {
        LineJournalMonitor monitor = CURRENT.get();
        if (monitor != null && archiveCollection != null) {
            // One collection per scheme id; a later call for the same scheme replaces the earlier
            // one.
            monitor.archives.put(scheme.getId(), archiveCollection);
        }
    }

    public static void collectCheckResults(CreditScheme scheme, List<CheckResult> results) {
        LineJournalMonitor monitor = CURRENT.get();
        if (monitor != null && results != null) {
            monitor.checkResults.computeIfAbsent(scheme.getId(), id -> new ArrayList<>()).addAll(results);
        }
    }

    public List<JournalGroup> getJournalGroups(long schemeId) {
        // Null for a scheme id never collected; the same holds for the other two getters.
        return journalGroups.get(schemeId);
    }

    public ArchiveCollection getArchives(long schemeId) {
        return archives.get(schemeId);
    }

    public List<CheckResult> getCheckResults(long schemeId) {
        return checkResults.get(schemeId);
    }
}
