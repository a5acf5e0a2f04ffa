/*
 * Creates and saves one ccm_archive per dimension value for a scheme, with zero quota and balance,
 * effect state "0" and begin and end dates taken from the current day; it returns what the save
 * call returns.
 */
package kd.scmc.ccm.business.service.archive.create;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.common.util.DateUtil;

/**
 * 自动创建临时档案：每个维度值一份未生效的个案档案，额度为 0，当日有效
 */
public class ArchiveGenerator {

    public static ArchiveGenerator doCreate() {
        return new ArchiveGenerator();
    }

    public DynamicObject[] autoGenerate(CreditScheme scheme, List<DimensionValue> dimensionValues) {
        Date today = new Date();
        DynamicObject[] archives = new DynamicObject[dimensionValues.size()];
        for (int i = 0; i < archives.length; i++) {
            // A fresh scheme object carrying only the id serves as the archive's scheme reference.
            DynamicObject schemeRef = BusinessDataServiceHelper.newDynamicObject("ccm_creditscheme");
            schemeRef.set("id", scheme.getId());
            DynamicObject archive = BusinessDataServiceHelper.newDynamicObject("ccm_archive");
            archive.set("scheme", schemeRef);
            archive.set("dimension", scheme.getDimension().getId());
            // Archive i belongs to dimensionValues[i], so the returned array follows the input
            // order.
            archive.set("dimensionvalue", dimensionValues.get(i).getValue());
            archive.set("archivetype", "normal");
            archive.set("quotatype", scheme.getQuotaType().getQuotaType());
            archive.set("quota", BigDecimal.ZERO);
            archive.set("balance", BigDecimal.ZERO);
            // State "0" lets ArchiveEffectService switch the archive on later, setting its balance
            // to its zero quota.
            archive.set("effectstate", "0");
            // Both dates derive from the same today value via DateUtil.
            archive.set("begindate", DateUtil.getStartOfDay(today));
            archive.set("enddate", DateUtil.getEndOfDay(today));
            archives[i] = archive;
        }
        // All archives go to save in one call; an empty list saves an empty array.
        return SaveServiceHelper.save(archives);
    }
}
