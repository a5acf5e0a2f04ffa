/*
 * Wraps the quota type string of a scheme or archive.
 */
package kd.scmc.ccm.business.pojo;

/**
 * 额度类型，如 amount（金额）、overdueamt（超期金额）
 */
public class QuotaType {

    private final String quotaType;

    public QuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public String getQuotaType() {
        return quotaType;
    }
}
