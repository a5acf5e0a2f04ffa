/*
 * Carries the operated entity and operation key, both fixed at creation, plus one mutable bill
 * strategy. initCurrentStrategy sets the strategy, journal building reads it, and
 * clearCurrentStrategy resets it to null.
 */
package kd.scmc.ccm.common.util;

import java.util.Map;

import kd.scmc.ccm.business.pojo.BillStrategy;

/**
 * 信控上下文：操作单据实体、操作及当前处理的单据策略
 */
public class CreditContext {

    private final String entityKey;
    private final String opKey;
    private BillStrategy currentStrategy;

    private CreditContext(String entityKey, String opKey, String opType, Map<String, Object> otherParams) {
        this.entityKey = entityKey;
        this.opKey = opKey;
    }

    public static CreditContext create(String entityKey, String opKey, String opType, Map<String, Object> otherParams) {
        return new CreditContext(entityKey, opKey, opType, otherParams);
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOpKey() {
        return opKey;
    }

    /**
     * 关闭、行关闭操作只作用于所操作的分录
     */
    public boolean isCloseOp() {
        // The literal is compared first, so a null operation key counts as not closing.
        return "close".equals(opKey) || "rowclose".equals(opKey);
    }

    public BillStrategy getCurrentStrategy() {
        return currentStrategy;
    }

    /**
     * Overwrites any strategy that is already set; nothing here checks for one.
     */
    public void initCurrentStrategy(BillStrategy strategy) {
        this.currentStrategy = strategy;
    }

    public void clearCurrentStrategy() {
        this.currentStrategy = null;
    }
}
