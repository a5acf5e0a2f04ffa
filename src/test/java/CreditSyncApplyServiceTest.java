/*
 * Tests CreditSyncApplyService. The service locks the key of each journal group's dimension value;
 * a group whose key cannot be taken leaves the list and comes back as a failed check result. Taken
 * keys are listed and freed by releaseApplyUpdate. In plain mode, a key the same request already
 * holds counts as held. Reentrant mode, chosen by a system property, lets the same thread take a
 * key again.
 */
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.applylock.CreditSyncApplyService;

public class CreditSyncApplyServiceTest {

    /**
     * JUnit makes a new instance for each test, so every test saves a scheme of its own.
     */
    private final CreditScheme scheme = new CreditScheme(CreditReBuildExample.saveScheme("amount", false));

    @BeforeClass
    public static void shortLockWait() {
        // A lock wait of 100 ms keeps a held key from stalling the tests.
        SystemParamServiceHelper.setAppParameter("0N6JIY2ETSPF", "locktime", 100);
    }

    @After
    public void plainLocks() {
        // Clears reentrant mode so it cannot carry into the next test.
        System.clearProperty("ccm.dlock.reentrant");
    }

    private List<JournalGroup> groups(String... values) {
        List<JournalGroup> groups = new ArrayList<>();
        for (String value : values) {
            DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
            dimensionValue.setValue(value);
            // Each group holds one journal of amount 1 for bill BILL-<value>, with bill id 1 and
            // row id 2.
            groups.add(new JournalGroup(scheme, "sm_salorder", "BILL-" + value, new ArrayList<>(Collections.singletonList(
                    new JournalDetail(0L, scheme, dimensionValue, 1L, 2L, BigDecimal.ONE, "audit")))));
        }
        return groups;
    }

    private String key(String value) {
        return scheme.getId() + ":" + value;
    }

    /**
     * Probes from a separate thread with no wait, so locks held by this thread count against it. A
     * successful probe keeps the key held, since nothing unlocks it.
     */
    private boolean lockableElsewhere(String value) throws InterruptedException {
        boolean[] locked = new boolean[1];
        Thread other = new Thread(() -> locked[0] = DLock.create(key(value)).tryLock(0));
        other.start();
        other.join();
        return locked[0];
    }

    @Test
    public void groupWithKeyHeldElsewhereLeavesTheListAndFails() throws Exception {
        assertTrue(DLock.create(key("B")).tryLock(0));
        List<JournalGroup> groups = groups("A", "B");
        CreditSyncApplyService service = CreditSyncApplyService.doCreate();
        long start = System.currentTimeMillis();
        List<CheckResult> failed = service.tryApplyUpdate(groups);
        // A held key should cost about the 100 ms lock wait, not ten seconds.
        assertTrue("waits locktime, not 10000 ms", System.currentTimeMillis() - start < 5000);
        assertEquals("BILL-A", groups.get(0).getBillNo());
        assertEquals(1, groups.size());
        assertEquals(1, failed.size());
        assertFalse(failed.get(0).isSuccess());
        assertEquals("BILL-B", failed.get(0).getBillno());
        assertTrue(failed.get(0).getMessage().contains(key("B")));
        assertEquals(Collections.singletonList(key("A")), service.getSuccessfulLockKeys());
        assertFalse(lockableElsewhere("A"));
        service.releaseApplyUpdate();
        assertTrue(lockableElsewhere("A"));
        service.close();
        // The earlier successful probe still holds A.
        assertFalse(lockableElsewhere("A"));
    }

    @Test
    public void plainModeCountsKeysHeldByTheSameRequest() {
        CreditSyncApplyService first = CreditSyncApplyService.doCreate();
        assertTrue(first.tryApplyUpdate(groups("A")).isEmpty());
        CreditSyncApplyService second = CreditSyncApplyService.doCreate();
        assertTrue(second.tryApplyUpdate(groups("A")).isEmpty());
        // The second service finds A registered for this request, takes no lock and so lists no
        // keys. In a new request the same key fails.
        assertTrue(second.getSuccessfulLockKeys().isEmpty());
        RequestContext.create();
        assertEquals(1, CreditSyncApplyService.doCreate().tryApplyUpdate(groups("A")).size());
        first.close();
    }

    @Test
    public void reentrantModeRetakesOnTheSameThreadOnly() throws Exception {
        System.setProperty("ccm.dlock.reentrant", "true");
        CreditSyncApplyService first = CreditSyncApplyService.doCreate();
        assertTrue(first.tryApplyUpdate(groups("A")).isEmpty());
        CreditSyncApplyService second = CreditSyncApplyService.doCreate();
        assertTrue(second.tryApplyUpdate(groups("A")).isEmpty());
        // The same thread takes A again and records it, while another thread still cannot take it.
        assertEquals(Collections.singletonList(key("A")), second.getSuccessfulLockKeys());
        assertFalse(lockableElsewhere("A"));
        first.close();
    }

    @Test
    public void releaseGivenKeysFreesThoseOnly() throws Exception {
        CreditSyncApplyService service = CreditSyncApplyService.doCreate();
        assertTrue(service.tryApplyUpdate(groups("A", "B")).isEmpty());
        // Releasing only A's key leaves B locked.
        service.releaseApplyUpdate(new ArrayList<>(Collections.singletonList(key("A"))));
        assertTrue(lockableElsewhere("A"));
        assertFalse(lockableElsewhere("B"));
    }
}
