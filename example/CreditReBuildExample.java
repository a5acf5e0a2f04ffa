/*
 * Plays the host platform's part for the rebuild service: stores one credit scheme and one
 * archive, makes two bills with rows, runs the rebuild, then changes one row's amount and runs it
 * again in the same request. The tests build their data with the same helpers.
 */
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.service.CreditReBuildServiceImpl;

/**
 * One bill with no rows, or a rows collection empty of the given amounts, is built the same way;
 * together with billIds this class hands the rebuild service in-memory bills it never saves, while
 * scheme and archive are stored first.
 */
public class CreditReBuildExample {

    /**
     * Shared counter for bill and row ids, so within one run no id repeats between bills or rows:
     * SO-001 takes 1 with rows 2 and 3, SO-002 takes 4 with row 5.
     */
    private static long billIds;

    public static void main(String[] args) throws Exception {
        DynamicObject scheme = saveScheme("amount", false);
        DynamicObject archive = saveArchive(scheme, "C001", "1000");
        // Both bills belong to C001, the customer the archive was saved for; in the first pass
        // SO-001 carries 300 + 200 = 500 and SO-002 carries 100 against a quota of 1000.
        DynamicObject[] bills = {newBill("SO-001", "C001", "300", "200"), newBill("SO-002", "C001", "100")};
        // The null pass runs the rebuild on the bills as built; the "150" pass first lowers
        // SO-001's first row from 300 to 150 and then runs it again, so the two printouts can be
        // compared.
        for (String amount : new String[]{null, "150"}) {
            if (amount != null) {
                // Changes only the in-memory row, which this class never saves, so the second
                // rebuild sees 150 + 200 = 350 for SO-001.
                bills[0].getDynamicObjectCollection("billentry").get(0).set("amount", new BigDecimal(amount));
            }
            System.out.println("results: " + rebuild(bills, "audit"));
            // Reloads the archive from storage by id instead of reading the object held here, so
            // the printed balance is what is stored after the rebuild.
            System.out.println("balance: " + BusinessDataServiceHelper.load("ccm_archive", "balance",
                    new QFilter[]{new QFilter("id", "=", archive.get("id"))})[0].getBigDecimal("balance"));
            // Lists every stored journal of this scheme as billno/createentryid=amount joined by
            // commas, or prints an empty string when none exist.
            System.out.println("journals: " + QueryServiceHelper.query("ccm_journaldetail", "billno,createentryid,amount",
                    new QFilter[]{new QFilter("scheme", "=", scheme.get("id"))}).stream().map(row -> row.get("billno")
                    + "/" + row.get("createentryid") + "=" + row.get("amount")).reduce((a, b) -> a + ", " + b).orElse(""));
        }
    }

    public static List<Map<String, Object>> rebuild(DynamicObject[] bills, String opKey) throws Exception {
        // Passes null for the operated entry ids and "billentry" as the entry key;
        // try-with-resources closes the service even when the call throws.
        try (CreditReBuildServiceImpl service = new CreditReBuildServiceImpl(bills, null, "billentry", opKey, new HashMap<>())) {
            return service.invokeMicroService();
        }
    }

    /** An enabled customer scheme controlling the rows of sm_salorder. */
    public static DynamicObject saveScheme(String quotaType, boolean autoCreateArchive) {
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("ccm_dimension");
        // Dimension id 1 must match the dimension saveArchive sets, since CreditScheme reads the
        // scheme's dimension id from this object.
        dimension.set("id", 1L);
        dimension.set("number", "customer");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("ccm_creditscheme");
        scheme.set("number", "CS-" + quotaType);
        scheme.set("enable", true);
        scheme.set("dimension", dimension);
        scheme.set("quotatype", quotaType);
        scheme.set("validity", "PERPETUAL");
        scheme.set("autocreatearchive", autoCreateArchive);
        // One strategy row: CreditScheme keys it by billentity, and BillStrategy reads entrykey,
        // dimensionfield and amountfield from it, naming the collection and fields that newBill
        // fills.
        DynamicObject strategy = new DynamicObject("entryentity");
        strategy.set("billentity", "sm_salorder");
        strategy.set("entrykey", "billentry");
        strategy.set("dimensionfield", "customer");
        strategy.set("amountfield", "amount");
        scheme.getDynamicObjectCollection("entryentity").add(strategy);
        return SaveServiceHelper.save(new DynamicObject[]{scheme})[0];
    }

    /** An effective normal archive valid from yesterday for a year. */
    public static DynamicObject saveArchive(DynamicObject scheme, String dimensionValue, String quota) {
        // One day in milliseconds, 86,400,000; because it is a long, 365 * day (31,536,000,000)
        // does not overflow int.
        long day = 24L * 3600 * 1000;
        DynamicObject archive = BusinessDataServiceHelper.newDynamicObject("ccm_archive");
        archive.set("scheme", scheme);
        archive.set("dimension", 1L);
        archive.set("dimensionvalue", dimensionValue);
        archive.set("archivetype", "normal");
        archive.set("quotatype", scheme.getString("quotatype"));
        archive.set("quota", new BigDecimal(quota));
        archive.set("balance", new BigDecimal(quota));
        // Effect state "1" means ArchiveEffectService leaves this archive unchanged, so its
        // balance stays equal to the quota set here.
        archive.set("effectstate", "1");
        archive.set("begindate", new Date(System.currentTimeMillis() - day));
        archive.set("enddate", new Date(System.currentTimeMillis() + 365 * day));
        return SaveServiceHelper.save(new DynamicObject[]{archive})[0];
    }

    /** A sales order of the customer with one row per amount; the host gives bills and rows their ids. */
    public static DynamicObject newBill(String billNo, String customer, String... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        // The bill id and its row ids all come from the same counter, in creation order.
        bill.set("id", ++billIds);
        bill.set("billno", billNo);
        bill.set("customer", customer);
        // Each amount string becomes one row; with no amounts the bill has no rows, and a
        // non-numeric string makes the BigDecimal constructor throw NumberFormatException.
        for (String amount : amounts) {
            DynamicObject row = new DynamicObject("billentry");
            row.set("id", ++billIds);
            row.set("amount", new BigDecimal(amount));
            bill.getDynamicObjectCollection("billentry").add(row);
        }
        return bill;
    }
}
