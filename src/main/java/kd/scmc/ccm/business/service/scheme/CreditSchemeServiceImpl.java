/*
 * Loads every enabled credit scheme and keeps those that give a bill strategy for the entity key
 * passed at construction. Callers therefore receive only schemes that apply to that bill type.
 */
package kd.scmc.ccm.business.service.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;

/**
 * 启用且含该单据实体策略行的信用方案
 */
public class CreditSchemeServiceImpl implements ICreditSchemeService {

    private final String entityKey;

    public CreditSchemeServiceImpl(String entityKey) {
        this.entityKey = entityKey;
    }

    @Override
    public List<CreditScheme> getEffectiveCreditSchemeList() {
        DynamicObject[] schemes = BusinessDataServiceHelper.load("ccm_creditscheme",
                "id,number,enable,dimension,quotatype,validity,autocreatearchive,entryentity",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        List<CreditScheme> effectiveSchemes = new ArrayList<>(schemes.length);
        for (DynamicObject scheme : schemes) {
            CreditScheme creditScheme = new CreditScheme(scheme);
            // A null strategy means the scheme has no row for this entity, so the scheme is
            // dropped. With no enabled schemes the list is empty.
            if (creditScheme.getBillStrategy(entityKey) != null) {
                effectiveSchemes.add(creditScheme);
            }
        }
        return effectiveSchemes;
    }

    /**
     * The service holds no resources, so closing it does nothing.
     */
    @Override
    public void close() {
    }
}
