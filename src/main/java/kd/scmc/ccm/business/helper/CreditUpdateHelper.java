/*
 * Writes a rebuild's results to storage: the delete action removes the stored journal rows of the
 * given groups by id, and the save action stores one new journal row per JournalDetail and then
 * moves each archive's in-memory balance change onto its raw archive data. Any other action string
 * does nothing, and the archives list is read only by save.
 */
package kd.scmc.ccm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.archive.CreditArchive;

/**
 * 信控数据提交："delete" 删除流水；"save" 保存新流水及档案余额变动
 */
public class CreditUpdateHelper {

    public static void exeCreditUpdate(List<JournalGroup> journalGroups, List<CreditArchive> archives, String action) {
        if ("delete".equals(action)) {
            // Ids of every journal in every group; the archives argument plays no part in
            // deletion.
            List<Long> journalIds = new ArrayList<>();
            for (JournalGroup journalGroup : journalGroups) {
                for (JournalDetail journal : journalGroup.getJournals()) {
                    journalIds.add(journal.getId());
                }
            }
            DeleteServiceHelper.delete("ccm_journaldetail", new QFilter[]{new QFilter("id", "in", journalIds)});
        } else if ("save".equals(action)) {
            List<DynamicObject> journalObjects = new ArrayList<>();
            for (JournalGroup journalGroup : journalGroups) {
                for (JournalDetail journal : journalGroup.getJournals()) {
                    DynamicObject journalObject = BusinessDataServiceHelper.newDynamicObject("ccm_journaldetail");
                    journalObject.set("scheme", journal.getScheme().getId());
                    journalObject.set("dimensionvalue", journal.getDimensionValue().getValue());
                    // Entity key and bill number come from the group, the rest from the journal
                    // itself.
                    journalObject.set("createbillentity", journalGroup.getMainEntityKey());
                    journalObject.set("createbillid", journal.getCreateBillId());
                    journalObject.set("createentryid", journal.getCreateEntryId());
                    journalObject.set("billno", journalGroup.getBillNo());
                    journalObject.set("billop", journal.getBillOp());
                    // The current request's trace id is stamped on each row, so all rows saved in
                    // one request share it.
                    journalObject.set("traceid", RequestContext.get().getTraceId());
                    journalObject.set("amount", journal.getAmount());
                    journalObjects.add(journalObject);
                }
            }
            // All journal rows are saved in one batch before any archive is touched.
            SaveServiceHelper.save(journalObjects.toArray(new DynamicObject[0]));
            for (CreditArchive archive : archives) {
                // 余额变动记在第一条原始档案上
                DynamicObject firstRaw = archive.getRawArchives().get(0);
                // Only the net change is added: with oldBalance 1000 and balance 700 the delta is
                // -300, so a stored balance of 1000 becomes 700; an archive without raw data makes
                // get(0) throw.
                firstRaw.set("balance", firstRaw.getBigDecimal("balance").add(archive.getBalance().subtract(archive.getOldBalance())));
                // Every raw archive of this CreditArchive is saved, though only the first had its
                // balance changed.
                SaveServiceHelper.save(archive.getRawArchives().toArray(new DynamicObject[0]));
            }
        }
    }
}
