/*
 * Holds one dimension value's credit archive in memory: quota, available balance and the balance
 * it had before this run's changes, together with the raw archive data it was built from. Services
 * change balance through increaseBalance, and CreditUpdateHelper later writes balance minus
 * oldBalance onto the first raw archive.
 */
package kd.scmc.ccm.business.service.archive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;

/**
 * 信用档案：一个维度值的额度与可用余额，汇总自一条或多条原始档案
 */
public class CreditArchive {

    private long id;
    private CreditScheme scheme;
    private DimensionValue dimensionValue;
    private long unit;
    private String quotaType;
    /**
     * Amounts start at zero so the increase methods can add to them without null checks.
     */
    private BigDecimal quota = BigDecimal.ZERO;
    private BigDecimal balance = BigDecimal.ZERO;
    /**
     * Basis for the net change: CreditUpdateHelper saves balance - oldBalance, so leaving this at
     * zero would write the whole balance as a change.
     */
    private BigDecimal oldBalance = BigDecimal.ZERO;
    /**
     * Returned directly by getRawArchives; callers add to and read from this same list.
     */
    private final List<DynamicObject> rawArchives = new ArrayList<>();

    public void setId(long id) {
        this.id = id;
    }

    public void setScheme(CreditScheme scheme) {
        this.scheme = scheme;
    }

    public void setDimensionValue(DimensionValue dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public void setUnit(long unit) {
        this.unit = unit;
    }

    public void setQuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public BigDecimal getQuota() {
        return quota;
    }

    public void increaseQuota(BigDecimal amount) {
        this.quota = quota.add(amount);
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void increaseBalance(BigDecimal amount) {
        // A negative amount lowers the balance: 1000 increased by -300 gives 700.
        this.balance = balance.add(amount);
    }

    public BigDecimal getOldBalance() {
        return oldBalance;
    }

    public void setOldBalance(BigDecimal oldBalance) {
        this.oldBalance = oldBalance;
    }

    public List<DynamicObject> getRawArchives() {
        return rawArchives;
    }
}
