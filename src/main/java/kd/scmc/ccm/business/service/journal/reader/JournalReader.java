/*
 * Loads stored journal rows that match one scheme, bill entity, set of operations and set of
 * bills. It rebuilds them as journal groups, one per source bill, in the order each bill first
 * appears among the loaded rows. Each journal keeps its stored id and operation.
 */
package kd.scmc.ccm.business.service.journal.reader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;

/**
 * 读取已保存的信用流水，按单据分组
 */
public class JournalReader {

    /**
     * 关闭类操作仅读取所操作分录的流水
     */
    public List<JournalGroup> loadCreateJournals(CreditScheme scheme, String entityKey, Set<String> opKeys,
                                                 boolean isCloseOp, Set<Long> billIds, Set<Long> entryIds) {
        QFilter filter = new QFilter("scheme", "=", scheme.getId()).and("createbillentity", "=", entityKey)
                .and("billop", "in", opKeys).and("createbillid", "in", billIds);
        // For close and row-close operations only the journals of the operated rows count, so the
        // entry ids narrow the filter.
        if (isCloseOp) {
            filter.and("createentryid", "in", entryIds);
        }
        // Keyed by source bill id, and kept in insertion order so the groups follow the load
        // order.
        Map<Long, JournalGroup> groups = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("ccm_journaldetail",
                "id,dimensionvalue,createbillid,createentryid,billno,billop,amount", new QFilter[]{filter})) {
            DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
            dimensionValue.setValue(row.getString("dimensionvalue"));
            // The group's bill number comes from the first row seen for that bill; later rows of
            // the same bill only add journals.
            groups.computeIfAbsent(row.getLong("createbillid"),
                    billId -> new JournalGroup(scheme, entityKey, row.getString("billno"), new ArrayList<>()))
                    .getJournals().add(new JournalDetail(row.getLong("id"), scheme, dimensionValue,
                            row.getLong("createbillid"), row.getLong("createentryid"), row.getBigDecimal("amount"),
                            row.getString("billop")));
        }
        return new ArrayList<>(groups.values());
    }
}
