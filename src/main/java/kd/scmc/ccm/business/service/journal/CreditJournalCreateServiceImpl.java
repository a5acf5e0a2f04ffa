/*
 * The caller must first put a strategy into the context with initCurrentStrategy, because that
 * strategy names the dimension field, the entry collection and the amount field that buildJournals
 * reads. Each journal also takes the scheme's dimension and the context's operation key. The group
 * takes the context's entity key and the bill number.
 */
package kd.scmc.ccm.business.service.journal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.BillStrategy;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 按上下文当前策略由单据生成信用流水：每张单据一组，策略分录集合的每行一条流水
 */
public class CreditJournalCreateServiceImpl {

    private final CreditScheme scheme;
    private final CreditContext ctx;

    private CreditJournalCreateServiceImpl(CreditScheme scheme, CreditContext ctx) {
        this.scheme = scheme;
        this.ctx = ctx;
    }

    public static CreditJournalCreateServiceImpl doCreate(CreditScheme scheme, CreditContext ctx) {
        return new CreditJournalCreateServiceImpl(scheme, ctx);
    }

    public List<JournalGroup> buildJournals(List<DynamicObject> bills) {
        // Without an initialized strategy this is null, and the first field lookup throws
        // NullPointerException.
        BillStrategy strategy = ctx.getCurrentStrategy();
        List<JournalGroup> journalGroups = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            // 维度字段为引用时取其 id
            Object value = bill.get(strategy.getDimensionField());
            DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
            // A reference field holds an object, so its id is used. A plain value is turned to
            // text, so a null value becomes the string "null".
            dimensionValue.setValue(String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value));
            List<JournalDetail> journals = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection(strategy.getEntryKey())) {
                // Id 0 marks a journal that is not yet stored. The bill id and row id tie it back
                // to its source.
                journals.add(new JournalDetail(0L, scheme, dimensionValue, bill.getLong("id"), row.getLong("id"),
                        row.getBigDecimal(strategy.getAmountField()), ctx.getOpKey()));
            }
            // A bill with no rows in the entry collection still gives a group, holding an empty
            // list.
            journalGroups.add(new JournalGroup(scheme, ctx.getEntityKey(), bill.getString("billno"), journals));
        }
        return journalGroups;
    }
}
