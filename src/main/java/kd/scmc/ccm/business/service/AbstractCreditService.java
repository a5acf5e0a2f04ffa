/*
 * Base for credit services that work on a batch of operated bills: the constructor keeps the
 * bills, operated entry ids, entry key, operation key and extra parameters for subclasses, and
 * subclasses return their outcome from invokeMicroService. The helpers log an exception, add one
 * failure per bill when an update fails, and turn check results into plain maps. Implementing
 * AutoCloseable without defining close leaves close to each concrete subclass, so instances work
 * in try-with-resources.
 */
package kd.scmc.ccm.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.pojo.CheckResult;

/**
 * 信用服务基类：持有操作单据与操作信息，提供异常记录与结果转换
 */
public abstract class AbstractCreditService implements AutoCloseable {

    private static final Log logger = LogFactory.getLog(AbstractCreditService.class);

    /**
     * Fields are protected and shared with subclasses, which read them directly.
     */
    protected DynamicObject[] bills;
    protected List<Long> operateEntryIds;
    protected String operateEntryKey;
    protected String opKey;
    protected Map<String, Object> otherParams;

    protected AbstractCreditService(DynamicObject[] bills, List<Long> operateEntryIds, String operateEntryKey,
                                    String opKey, Map<String, Object> otherParams) {
        this.bills = bills;
        this.operateEntryIds = operateEntryIds;
        this.operateEntryKey = operateEntryKey;
        this.opKey = opKey;
        this.otherParams = otherParams;
    }

    public abstract List<Map<String, Object>> invokeMicroService();

    protected void collectExpLog(Exception exp) {
        // Logs the message and passes the exception, so its stack trace goes to the log too.
        logger.error("信控服务异常：{}", exp.getMessage(), exp);
    }

    /**
     * 每张操作单据一条失败结果
     */
    protected void collectUpdateExpResult(List<CheckResult> resultList, String message) {
        for (DynamicObject bill : bills) {
            // Scheme is null here; the entity name comes from the bill.
            CheckResult checkResult = new CheckResult(null, bill.getDataEntityType().getName());
            checkResult.setSuccess(false);
            // Bill number read from each bill's billno field, so every operated bill gets its own
            // failure.
            checkResult.setBillno(bill.getString("billno"));
            checkResult.setMessageType("error");
            checkResult.setMessage(message);
            resultList.add(checkResult);
        }
    }

    protected List<Map<String, Object>> convertResult(List<CheckResult> resultList) {
        List<Map<String, Object>> results = new ArrayList<>(resultList.size());
        for (CheckResult checkResult : resultList) {
            // Four keys, success, billno, messagetype and message, with capacity sized to match;
            // the scheme and entity key are not carried over.
            Map<String, Object> result = new HashMap<>(4);
            result.put("success", checkResult.isSuccess());
            result.put("billno", checkResult.getBillno());
            result.put("messagetype", checkResult.getMessageType());
            result.put("message", checkResult.getMessage());
            results.add(result);
        }
        return results;
    }
}
