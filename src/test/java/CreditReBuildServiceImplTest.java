/*
 * Tests the credit rebuild run through CreditReBuildExample: bills become journals that draw down
 * archive balances, and the result lists only failed bills with their bill numbers. The cases
 * cover replacing journals within one request, overdrawing, journals left by another request, a
 * lock key held elsewhere, simulation through LineJournalMonitor, and creating a missing archive.
 */
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.ccm.business.monitor.LineJournalMonitor;

public class CreditReBuildServiceImplTest {

    private DynamicObject scheme;

    /**
     * Each test starts from a single scheme and a fresh request with its own trace id. A lock wait
     * of 100 ms keeps a held key from stalling the test.
     */
    @Before
    public void oneSchemeInANewRequest() {
        BusinessDataServiceHelper.table("ccm_creditscheme").clear();
        SystemParamServiceHelper.setAppParameter("0N6JIY2ETSPF", "locktime", 100);
        RequestContext.create();
        scheme = CreditReBuildExample.saveScheme("amount", true);
    }

    @After
    public void stopMonitor() {
        // One test starts the monitor, so stopping it after every test keeps it from outliving
        // that test.
        LineJournalMonitor.stop();
    }

    private DynamicObject[] stored(String entity) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter("scheme", "=", scheme)});
    }

    private void assertBalance(String expected) {
        // compareTo ignores scale, so 500 and 500.00 match.
        assertEquals(0, new BigDecimal(expected).compareTo(stored("ccm_archive")[0].getBigDecimal("balance")));
    }

    private static void assertFailed(List<Map<String, Object>> results, String billNo) {
        assertEquals(1, results.size());
        assertEquals(false, results.get(0).get("success"));
        assertEquals(billNo, results.get(0).get("billno"));
    }

    @Test
    public void journalsTakeTheBalanceAndAreReplacedWhenRebuiltInTheSameRequest() throws Exception {
        CreditReBuildExample.saveArchive(scheme, "C", "1000");
        DynamicObject[] bills = {CreditReBuildExample.newBill("SO-1", "C", "300", "200")};
        assertTrue(CreditReBuildExample.rebuild(bills, "audit").isEmpty());
        assertBalance("500");
        DynamicObject journal = stored("ccm_journaldetail")[0];
        assertEquals(RequestContext.get().getTraceId(), journal.get("traceid"));
        assertEquals("audit", journal.get("billop"));
        assertEquals(bills[0].get("id"), journal.get("createbillid"));
        // A balance of 1000 less rows of 300 and 200 gives 500. After the first row drops to 100,
        // a rebuild in the same request replaces the old journals: 1000 - 100 - 200 = 700, with
        // two journals stored.
        bills[0].getDynamicObjectCollection("billentry").get(0).set("amount", new BigDecimal("100"));
        assertTrue(CreditReBuildExample.rebuild(bills, "audit").isEmpty());
        assertBalance("700");
        assertEquals(2, stored("ccm_journaldetail").length);
    }

    @Test
    public void billBeyondTheBalanceFailsAndIsStillApplied() throws Exception {
        // 100 - 300 = -200, so the bill is reported failed, yet its journal still stands.
        CreditReBuildExample.saveArchive(scheme, "C", "100");
        assertFailed(CreditReBuildExample.rebuild(new DynamicObject[]{CreditReBuildExample.newBill("SO-2", "C", "300")}, "audit"), "SO-2");
        assertBalance("-200");
    }

    @Test
    public void journalsOfAnotherRequestFailTheRebuildAndRollItBack() throws Exception {
        CreditReBuildExample.saveArchive(scheme, "C", "1000");
        DynamicObject[] bills = {CreditReBuildExample.newBill("SO-3", "C", "300")};
        CreditReBuildExample.rebuild(bills, "audit");
        // In a new request the stored journal belongs to another request, so the rebuild fails
        // with an "already exists" message and rolls back. The balance stays at 1000 - 300 = 700
        // and the journal keeps 300.
        RequestContext.create();
        bills[0].getDynamicObjectCollection("billentry").get(0).set("amount", new BigDecimal("100"));
        List<Map<String, Object>> results = CreditReBuildExample.rebuild(bills, "audit");
        assertFailed(results, "SO-3");
        assertTrue(results.get(0).get("message").toString().contains("已存在"));
        assertBalance("700");
        assertEquals(0, new BigDecimal("300").compareTo(stored("ccm_journaldetail")[0].getBigDecimal("amount")));
    }

    @Test
    public void lockKeyHeldElsewhereFailsTheBill() throws Exception {
        CreditReBuildExample.saveArchive(scheme, "C", "1000");
        CreditReBuildExample.saveArchive(scheme, "D", "1000");
        // The lock key is the scheme id, a colon and the dimension value. Holding C's key here
        // fails only SO-4, while SO-7 on D goes through and stores the only journal.
        assertTrue(DLock.create(scheme.get("id") + ":C").tryLock(0));
        assertFailed(CreditReBuildExample.rebuild(new DynamicObject[]{CreditReBuildExample.newBill("SO-4", "C", "1"),
                CreditReBuildExample.newBill("SO-7", "D", "1")}, "audit"), "SO-4");
        assertEquals(1, stored("ccm_journaldetail").length);
    }

    @Test
    public void noSchemeGivesNoResultAndSimulationStoresNothing() throws Exception {
        DynamicObject[] bills = {CreditReBuildExample.newBill("SO-5", "C", "300")};
        CreditReBuildExample.saveArchive(scheme, "C", "1000");
        // Started with true, the monitor records groups, archives and check results for each
        // scheme instead of storing them. The stored balance stays 1000, while the monitor's
        // archive shows 1000 - 300 = 700.
        LineJournalMonitor monitor = LineJournalMonitor.start(true);
        assertTrue(CreditReBuildExample.rebuild(bills, "audit").isEmpty());
        assertBalance("1000");
        assertEquals(0, stored("ccm_journaldetail").length);
        long schemeId = scheme.getLong("id");
        assertEquals(1, monitor.getJournalGroups(schemeId).size());
        assertEquals(0, new BigDecimal("700").compareTo(monitor.getArchives(schemeId).values().iterator().next().getBalance()));
        assertTrue(monitor.getCheckResults(schemeId).isEmpty());
        // With no scheme left, the rebuild has nothing to apply and reports no failure.
        BusinessDataServiceHelper.table("ccm_creditscheme").clear();
        assertTrue(CreditReBuildExample.rebuild(bills, "audit").isEmpty());
    }

    @Test
    public void missingArchiveIsCreatedAndUsed() throws Exception {
        // No archive exists for N, so one of type normal is created and drawn from 0 to -50, and
        // the bill is reported failed.
        assertFailed(CreditReBuildExample.rebuild(new DynamicObject[]{CreditReBuildExample.newBill("SO-6", "N", "50")}, "audit"), "SO-6");
        assertEquals("normal", stored("ccm_archive")[0].getString("archivetype"));
        assertBalance("-50");
    }
}
