/*
 * One journal line: the amount a single bill row holds under a scheme and dimension value, with
 * its own id, the source bill and entry ids, and the bill operation. All fields are fixed at
 * construction.
 */
package kd.scmc.ccm.business.pojo.journal;

import java.math.BigDecimal;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;

/**
 * 信用流水明细：单据一行在某方案、维度值下占用的金额（正数为占用）
 */
public class JournalDetail {

    /**
     * Id of the stored journal row; CreditUpdateHelper deletes by it.
     */
    private final long id;
    private final CreditScheme scheme;
    private final DimensionValue dimensionValue;
    private final long createBillId;
    private final long createEntryId;
    /**
     * Positive for a hold: CreditArchiveServiceImpl.updateArchives subtracts it from the balance,
     * or adds it back when restoring.
     */
    private final BigDecimal amount;
    private final String billOp;

    /**
     * Fields are stored as given, with no null checks.
     */
    public JournalDetail(long id, CreditScheme scheme, DimensionValue dimensionValue, long createBillId,
                         long createEntryId, BigDecimal amount, String billOp) {
        this.id = id;
        this.scheme = scheme;
        this.dimensionValue = dimensionValue;
        this.createBillId = createBillId;
        this.createEntryId = createEntryId;
        this.amount = amount;
        this.billOp = billOp;
    }

    public long getId() {
        return id;
    }

    public CreditScheme getScheme() {
        return scheme;
    }

    public DimensionValue getDimensionValue() {
        return dimensionValue;
    }

    public long getCreateBillId() {
        return createBillId;
    }

    public long getCreateEntryId() {
        return createEntryId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getBillOp() {
        return billOp;
    }
}
