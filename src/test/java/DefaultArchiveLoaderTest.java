/*
 * Tests DefaultArchiveLoader in three ways. Loading a whole scheme merges its valid archives per
 * dimension value. Loading for given values creates a missing archive in its own transaction, but
 * creates none for an overdue-amount scheme. The overload that takes ids and values returns raw
 * archive rows.
 */
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.business.service.archive.loader.DefaultArchiveLoader;
import kd.scmc.ccm.common.util.DateUtil;

public class DefaultArchiveLoaderTest {

    private final DefaultArchiveLoader loader = new DefaultArchiveLoader();

    private static List<DimensionValue> values(CreditScheme scheme, String value) {
        DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
        dimensionValue.setValue(value);
        return Collections.singletonList(dimensionValue);
    }

    /**
     * Saves at once, outside any transaction, so the change stands.
     */
    private static void change(DynamicObject archive, String property, Object value) {
        archive.set(property, value);
        SaveServiceHelper.save(new DynamicObject[]{archive});
    }

    private static DynamicObject[] stored(DynamicObject scheme) {
        return BusinessDataServiceHelper.load("ccm_archive", "id", new QFilter[]{new QFilter("scheme", "=", scheme)});
    }

    @Test
    public void loadsArchivesValidNowEffectiveAndMergedPerValue() {
        DynamicObject schemeObject = CreditReBuildExample.saveScheme("amount", false);
        // Sets up two A archives, one ending at the start of today and one with effectstate 0,
        // plus a B archive that ended at the epoch.
        change(CreditReBuildExample.saveArchive(schemeObject, "A", "100"), "enddate", DateUtil.getStartOfDay(new Date()));
        change(CreditReBuildExample.saveArchive(schemeObject, "A", "50"), "effectstate", "0");
        change(CreditReBuildExample.saveArchive(schemeObject, "B", "70"), "enddate", new Date(0));
        CreditScheme scheme = new CreditScheme(schemeObject);
        ArchiveCollection archives = loader.loadArchives(scheme);
        // Only A remains. Its archives merge into one entry with quota and balance 100 + 50 = 150,
        // and both rows are kept as raw archives; B, long ended, is left out.
        assertEquals(1, archives.size());
        CreditArchive archive = archives.get(values(scheme, "A").get(0));
        assertEquals(0, new BigDecimal("150").compareTo(archive.getQuota()));
        assertEquals(0, new BigDecimal("150").compareTo(archive.getBalance()));
        assertEquals(2, archive.getRawArchives().size());
    }

    @Test
    public void createsAMissingArchiveOnceInItsOwnTransaction() {
        DynamicObject schemeObject = CreditReBuildExample.saveScheme("amount", true);
        // Runs for yearly and perpetual validity, rebuilding the scheme after each change.
        for (String validity : new String[]{"YEAR", "PERPETUAL"}) {
            schemeObject.set("validity", validity);
            CreditScheme scheme = new CreditScheme(schemeObject);
            ArchiveCollection archives;
            try (TXHandle tx = TX.required()) {
                archives = loader.loadArchives(scheme, values(scheme, "N"));
                // Rolling back the caller's transaction still leaves the new archive stored, so it
                // was saved in a transaction of its own.
                tx.markRollback();
            }
            assertEquals(1, archives.size());
            DynamicObject[] stored = stored(schemeObject);
            assertEquals(1, stored.length);
            assertEquals("normal", stored[0].getString("archivetype"));
            // Loading again finds the stored archive instead of creating a second one.
            assertEquals(1, loader.loadArchives(scheme, values(scheme, "N")).size());
            assertEquals(1, stored(schemeObject).length);
        }
    }

    @Test
    public void perpetualSchemesTrimToTodayAndOverdueSchemesCreateNone() {
        DynamicObject perpetual = CreditReBuildExample.saveScheme("amount", true);
        change(CreditReBuildExample.saveArchive(perpetual, "OLD", "10"), "enddate", new Date(0));
        CreditScheme scheme = new CreditScheme(perpetual);
        // The only OLD archive ended at the epoch, so the result is empty.
        assertTrue(loader.loadArchives(scheme, values(scheme, "OLD")).isEmpty());
        DynamicObject overdue = CreditReBuildExample.saveScheme("overdueamt", true);
        scheme = new CreditScheme(overdue);
        // A scheme on overdueamt creates no archive for a missing value, and nothing is stored.
        assertTrue(loader.loadArchives(scheme, values(scheme, "N")).isEmpty());
        assertEquals(0, stored(overdue).length);
    }

    @Test
    public void queriesArchiveRows() {
        DynamicObject scheme = CreditReBuildExample.saveScheme("amount", false);
        DynamicObject archive = CreditReBuildExample.saveArchive(scheme, "A", "100");
        // Matching rows come back with their id and scheme fields.
        DynamicObjectCollection rows = loader.loadArchives(Collections.singletonList(scheme.getLong("id")),
                Collections.singletonList("A"));
        assertEquals(1, rows.size());
        assertEquals(archive.get("id"), rows.get(0).get("id"));
        assertEquals(scheme.get("id"), rows.get(0).get("scheme"));
    }
}
