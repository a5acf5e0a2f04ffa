/*
 * Static entry points that hand out the scheme, lock-apply and archive services used by the credit
 * services; each call returns a service from its own implementation, and the scheme service is
 * chosen by the entity of the operated bills.
 */
package kd.scmc.ccm.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.ccm.business.service.applylock.CreditSyncApplyService;
import kd.scmc.ccm.business.service.applylock.ICreditSyncApplyService;
import kd.scmc.ccm.business.service.archive.CreditArchiveServiceImpl;
import kd.scmc.ccm.business.service.archive.ICreditArchiveService;
import kd.scmc.ccm.business.service.scheme.CreditSchemeServiceImpl;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;

/**
 * 信控服务工厂
 */
public class CreditServiceFactory {

    /**
     * 按操作单据的实体创建生效方案服务；bills 至少一张
     */
    public static ICreditSchemeService doCreateEffectiveCreditScheme(DynamicObject[] bills) {
        // Only the first bill's entity name is read, so all bills are treated as one entity; an
        // empty array throws ArrayIndexOutOfBoundsException.
        return new CreditSchemeServiceImpl(bills[0].getDataEntityType().getName());
    }

    public static ICreditSyncApplyService doCreateCreditSyncApplyService() {
        // Construction is left to CreditSyncApplyService.doCreate.
        return CreditSyncApplyService.doCreate();
    }

    public static ICreditArchiveService doCreateCreditArchiveService() {
        // A new instance on every call.
        return new CreditArchiveServiceImpl();
    }
}
