/*
 * Holds, for one bill entity of a credit scheme, the names of the entry collection and of the
 * dimension and amount fields in that collection, read once from a scheme entry row.
 */
package kd.scmc.ccm.business.pojo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据策略：方案分录中一张单据的分录集合、维度字段与金额字段
 */
public class BillStrategy {

    private final String entryKey;
    private final String dimensionField;
    private final String amountField;

    /**
     * Reads entrykey, dimensionfield and amountfield from the row; billentity is read by
     * CreditScheme as the map key.
     */
    public BillStrategy(DynamicObject row) {
        this.entryKey = row.getString("entrykey");
        this.dimensionField = row.getString("dimensionfield");
        this.amountField = row.getString("amountfield");
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getDimensionField() {
        return dimensionField;
    }

    public String getAmountField() {
        return amountField;
    }
}
