/*
 * Result of a credit check for one bill under a scheme, carrying a success flag, bill number,
 * message type and message that AbstractCreditService turns into result maps and
 * CreditLogCollectInfo logs.
 */
package kd.scmc.ccm.business.pojo;

/**
 * 信控检查结果：单据在某信用方案下的成功与否及提示信息
 */
public class CheckResult {

    private final CreditScheme scheme;
    private final String mainEntityKey;
    /**
     * A result counts as successful until setSuccess(false) is called.
     */
    private boolean success = true;
    private String billno;
    private String messageType;
    private String message;

    /**
     * Scheme may be null, as in the per-bill failures built by AbstractCreditService.
     */
    public CheckResult(CreditScheme scheme, String mainEntityKey) {
        this.scheme = scheme;
        this.mainEntityKey = mainEntityKey;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
