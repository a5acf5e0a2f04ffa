/*
 * Builds a credit scheme from a ccm_creditscheme data object: its id, dimension, quota type,
 * validity and auto-create flag, plus one BillStrategy per bill entity taken from the entryentity
 * rows. Callers look up a bill's strategy with getBillStrategy using the bill's entity name.
 */
package kd.scmc.ccm.business.pojo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 信用方案：由 ccm_creditscheme 数据构造，每个单据实体一条单据策略
 */
public class CreditScheme {

    private final long id;
    private final Dimension dimension;
    private final QuotaType quotaType;
    private final String validity;
    private final boolean autocreatearchive;
    private final Map<String, BillStrategy> billStrategies = new HashMap<>();

    public CreditScheme(DynamicObject scheme) {
        this.id = scheme.getLong("id");
        // Only the dimension's id is kept; a scheme without a dimension object throws
        // NullPointerException here.
        this.dimension = new Dimension(scheme.getDynamicObject("dimension").getLong("id"));
        this.quotaType = new QuotaType(scheme.getString("quotatype"));
        this.validity = scheme.getString("validity");
        this.autocreatearchive = scheme.getBoolean("autocreatearchive");
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            // Keyed by billentity, so a second row for the same entity replaces the first.
            billStrategies.put(row.getString("billentity"), new BillStrategy(row));
        }
    }

    public long getId() {
        return id;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public QuotaType getQuotaType() {
        return quotaType;
    }

    public String getValidity() {
        return validity;
    }

    public boolean isAutocreatearchive() {
        return autocreatearchive;
    }

    public BillStrategy getBillStrategy(String entityKey) {
        // Null for an entity the scheme has no row for.
        return billStrategies.get(entityKey);
    }
}
