/*
 * Loads credit archive records for a credit scheme, runs them through ArchiveEffectService, and
 * folds them into an ArchiveCollection keyed by dimension value, summing quota and balance when
 * several raw records share one value. The overload that takes dimension values can also
 * auto-create missing normal archives when the scheme enables it. It does this under per-key
 * distributed locks and in a separate transaction, re-querying under the lock so that concurrent
 * callers do not create duplicates. Perpetual schemes are queried without dates and then trimmed
 * in memory to archives valid today, while other schemes are date-filtered in the query itself.
 */
package kd.scmc.ccm.business.service.archive.loader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.helper.CcmLockHelper;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.Dimension;
import kd.scmc.ccm.business.pojo.DimensionValue;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.CreditArchive;
import kd.scmc.ccm.business.service.archive.create.ArchiveGenerator;
import kd.scmc.ccm.business.service.archive.effect.ArchiveEffectService;
import kd.scmc.ccm.common.util.DateUtil;

import org.apache.commons.lang.ArrayUtils;

/**
 * 档案加载器
 *  1. 加载存量原始档案
 *  2. 原始档案生效
 *  3. 创建临时档案
 */
public class DefaultArchiveLoader implements IArchiveLoader {

    private ArchiveEffectService archiveEffectService = ArchiveEffectService.doCreate();

    private static final String AUTO_ARCHIVE_LOCK_PREFIX = "ccm_autoarchive_";
    /**
     * Maximum wait of 180000 ms, three minutes, for the auto-create locks.
     */
    private static final long AUTO_ARCHIVE_LOCK_TIMEOUT = 180000L;


    @Override
    public ArchiveCollection loadArchives(CreditScheme scheme) {
        // The end date counts by whole days, as in loadMatchedRawArchives, so an archive that ends
        // today still loads.
        QFilter filter = new QFilter("scheme", "=", scheme.getId());
        filter.and(new QFilter("begindate", "<=", new Date()));
        filter.and(new QFilter("enddate", ">=", DateUtil.getStartOfDay(new Date())));
        DynamicObject[] rawArchives = BusinessDataServiceHelper.load("ccm_archive","billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype,balance,begindate,enddate,increasesum,reducesum,effectstate,relatedid,version",
                new QFilter[] { filter });
        // 执行档案生效
        archiveEffectService.effect(rawArchives);
        // 档案额度信息按维度值分组（比如，MC+更多要求同一个档案会创建多个）
        return this.transDynamnicToArchive(scheme, rawArchives);
    }

    /**
     * 载入当前确定的维度值集合个案档案
     * 若维度值无个案档案则创建之
     * 若已存在方案对应的比例档案、及维度对应的固定档案，则不创建
     * 若创建的个案档案为暂存态，则需要生效
     *
     * @param scheme 信用方案
     * @param dimensionValues 维度值集合
     */
    @Override
    public ArchiveCollection loadArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
        Date today = new Date();
        // For perpetual schemes this result is not date-filtered; it is trimmed further down.
        DynamicObject[] rawArchives = loadMatchedRawArchives(scheme, dimensionValues);
        DynamicObject[] autoCreatedArchives = null;

        /**
         *  当前加载的档案对应的信用计算方式如果是超期金额 则不需要创建临时档案
         *  other info:
         *      一般情况下,可以占用的档案在超期后是属于失效状态的,所以正常应该不存在按该方案下占用不足的情况,
         *      其次,该方案的额度类型"超期金额"在当前档案的存储形式中,是挂在其占用的档案上的,所以该方案即使占用不足创建临时
         *      档案也用不上
         */
        if(!"overdueamt".equals(scheme.getQuotaType().getQuotaType())){
            // This runs against the untrimmed list, so for a perpetual scheme a normal archive
            // outside today's dates still counts as existing and prevents creation.
            autoCreatedArchives = getAutoCreatedArchive(scheme, dimensionValues, rawArchives);
        }

        // 时刻匹配执行时间保证缓存中的档案是根据申请日期匹配的档案
        // 如果有效期为长期的方案，则要求保证在加载的周期档案缓存中仅存在1份比例档案、1份固定档案、和0-N份在匹配当日生效的个案档案
        if("PERPETUAL".equals(scheme.getValidity())){
            ArrayList<DynamicObject> copyRawArchives = new ArrayList<>(rawArchives.length);
            for (DynamicObject rawArchive : rawArchives) {
                Date beginDate = rawArchive.getDate("begindate");
                Date endDate = rawArchive.getDate("enddate");
                // 避免以前不规范数据中begindate或enddate为空的情况，需要数据兼容处理
                if(  (beginDate != null && endDate != null)
                        && (DateUtil.getStartOfDay(beginDate).compareTo(today ) <= 0 && DateUtil.getEndOfDay(endDate).compareTo(today) >= 0) )  {
                    copyRawArchives.add(rawArchive);
                }
            }
            rawArchives = copyRawArchives.toArray(new DynamicObject[0]);
        }

        // 临时档案不影响本次占用，因此在方案的周期的档案加载完后放入即可
        DynamicObject[] transArchives = autoCreatedArchives == null ? rawArchives : (DynamicObject[])ArrayUtils.addAll(rawArchives, autoCreatedArchives);
        // 执行档案生效
        archiveEffectService.effect(transArchives);
        // 档案额度信息按维度值分组（比如，MC+更多要求同一个档案会创建多个）
        return this.transDynamnicToArchive(scheme, transArchives);
    }

    public ArchiveCollection transDynamnicToArchive(CreditScheme scheme, DynamicObject[] rawArchives) {
        // The capacity is the raw record count; the collection may end up with fewer entries after
        // merging.
        ArchiveCollection archiveCollection = new ArchiveCollection(scheme,rawArchives.length);
        for (DynamicObject rawArchive : rawArchives) {
            dynamicToArchive(scheme,archiveCollection,rawArchive);
        }
        return archiveCollection;
    }

    /**
     * 根据方案id、维度值来加载档案
     *
     * @param schemeIds      方案id集合
     * @param dimensionValues 维度值集合
     *
     * 按照目前的操作来说，应该只会有一个方案和维度值
     */
    public DynamicObjectCollection loadArchives(List<Long> schemeIds, List<String> dimensionValues) {
        // 查询条件
        QFilter schemeFilter = new QFilter("scheme", "in", schemeIds);
        // Returns lightweight query rows with no date filter and no effect processing, unlike the
        // other overloads.
        QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in", dimensionValues);
        QFilter[] filters = new QFilter[]{schemeFilter, dimensionValueFilter};

        //查询数据
        return QueryServiceHelper.query("ccm_archive",
                "id,scheme,dimensionvalue,relatedid", filters);
    }

    @Override
    public void close() throws Exception {

    }


    private void dynamicToArchive(CreditScheme scheme ,ArchiveCollection archiveCollection, DynamicObject rawArchive) {
        // Raw records are merged per dimension value: the first record creates the CreditArchive
        // and gives it its id, and later records with the same value add into it.
        DimensionValue dimensionValue = new DimensionValue(scheme.getDimension());
        dimensionValue.setValue(rawArchive.getString("dimensionvalue"));

        CreditArchive archive = archiveCollection.get(dimensionValue);
        if (archive == null) {
            archive = new CreditArchive();
            // load from dynamic
            archive.setId(rawArchive.getLong("id"));
            archive.setScheme(scheme);
            // 从方案中获取维度
            Dimension dimension = scheme.getDimension();
            DimensionValue value = new DimensionValue(dimension);
            value.setValue(rawArchive.getString("dimensionvalue"));
            archive.setDimensionValue(value);

            archiveCollection.put(dimensionValue, archive);
        }

        String quotaType = rawArchive.getString("quotatype");
        // Unit and quota type are overwritten by each merged record, so the last record wins.
        archive.setUnit(rawArchive.getLong("unit"));
        archive.setQuotaType(quotaType);
        // Quota and balance accumulate across records; records with quota 100 and 50 give a quota
        // of 150.
        archive.increaseQuota(rawArchive.getBigDecimal("quota"));
        archive.increaseBalance(rawArchive.getBigDecimal("balance"));
        // 将原始可用余额作为旧余额
        archive.setOldBalance(archive.getBalance());
        // 加入原始档案
        archive.getRawArchives().add(rawArchive);
    }

    /**
     * 获取当前的实时档案中不存在的维度值自动创建为临时档案
     * 只有方案设置了自动创建档案才创建
     * 创建档案在新事务中提交,不能影响当前占用/恢复的事务情况
     * @param scheme                                 信用方案
     * @param dimensionValues                        维度值的集合(一般会有1个实际的维度值 + 1个个案维度值)
     * @param rawArchives                            当前的档案数据
     * @return                                       当前维度值和方案对应的匹配档案的集合(一般有 0-n 个,当前没有技术上控制,应该是根据业务约束来的)
     */
    public DynamicObject[] getAutoCreatedArchive(CreditScheme scheme, List<DimensionValue> dimensionValues, DynamicObject[] rawArchives) {
        // 1.如果方案不需要自动创建授信档案，则忽略，否则创建授信档案
        final boolean autoCreateArchive = scheme.isAutocreatearchive();
        // A null return means there is nothing to add, and the caller checks for null.
        if (!autoCreateArchive) {
            return null;
        }

        // 2.如果维度值对应的存量授信档案（个案档案与固定档案），立即返回，不新增
        Set<DimensionValue> plainValues = new HashSet<>(dimensionValues.size());//去重
        // Deduplication relies on DimensionValue equality.
        for (DimensionValue value : dimensionValues) {
            plainValues.add(value);
        }
        List<DimensionValue> isCreateDimensionValues = new ArrayList<>(plainValues.size());
        for (DimensionValue dimensionValue : plainValues) {
            // This first check runs without a lock, against the caller's array; only values that
            // miss here go on to locking.
            if (!isMatchArchive(dimensionValue, scheme.getId(), rawArchives)) { //如果档案里面不存在匹配的档案，则需要创建档案
                isCreateDimensionValues.add(dimensionValue);
            }
        }
        if (isCreateDimensionValues.isEmpty()) { //如果都存在，则直接返回
            return null;
        }

        Set<String> lockKeys = new HashSet<>(isCreateDimensionValues.size());
        for (DimensionValue dimensionValue : isCreateDimensionValues) {
            // The prefix keeps these keys apart from the plain "schemeId:value" keys used for
            // apply locking; for example, scheme 12 and value C001 give "ccm_autoarchive_12:C001".
            lockKeys.add(buildLockKey(scheme.getId(), dimensionValue.getValue()));
        }
        List<DLock> dLocks = CcmLockHelper.createDLocks(lockKeys, true);

        DynamicObject[] resultArchives;
        try {
            // Waits up to AUTO_ARCHIVE_LOCK_TIMEOUT; whatever happens, the finally block releases
            // the locks.
            CcmLockHelper.tryDLocks(dLocks, AUTO_ARCHIVE_LOCK_TIMEOUT);
            // 新建事务,避免外层事务回滚导致提交的自动创建的档案回滚
            try (TXHandle tx = TX.requiresNew("ccm.autoCreateArchive")) {
                try {
                    // Re-queries under the lock because another request may have created the
                    // archive between the first check and lock acquisition.
                    DynamicObject[] latestArchives = loadMatchedRawArchives(scheme, isCreateDimensionValues);
                    List<DynamicObject> resultArchiveList = new ArrayList<>(latestArchives.length);
                    for (DynamicObject archive : latestArchives) {
                        // Only normal archives are kept, which avoids returning records of other
                        // types that the caller's earlier query may already have loaded.
                        if ("normal".equals(archive.getString("archivetype"))) {
                            resultArchiveList.add(archive);
                        }
                    }
                    List<DimensionValue> stillNeedCreate = new ArrayList<>(isCreateDimensionValues.size());
                    for (DimensionValue dimensionValue : isCreateDimensionValues) {
                        // Values still unmatched after the re-query are the only ones actually
                        // generated.
                        if (!isMatchArchive(dimensionValue, scheme.getId(), latestArchives)) {
                            stillNeedCreate.add(dimensionValue);
                        }
                    }
                    if (!stillNeedCreate.isEmpty()) {
                        DynamicObject[] created = ArchiveGenerator.doCreate().autoGenerate(scheme, stillNeedCreate);
                        if (created != null) {
                            for (DynamicObject c : created) {
                                resultArchiveList.add(c);
                            }
                        }
                    }
                    // An empty result becomes null to match the early returns above.
                    resultArchives = resultArchiveList.isEmpty() ? null : resultArchiveList.toArray(new DynamicObject[0]);
                } catch (RuntimeException e) {
                    // Marks the new transaction for rollback so partially created archives are
                    // discarded, then rethrows; the locks are still released by the finally block.
                    tx.markRollback();
                    throw e;
                }
            }
        } finally {
            CcmLockHelper.unDLocks(dLocks);
        }
        return resultArchives;
    }

    private String buildLockKey(long schemeId, String dimensionValue) {
        return AUTO_ARCHIVE_LOCK_PREFIX + schemeId + ":" + dimensionValue;
    }

    private DynamicObject[] loadMatchedRawArchives(CreditScheme scheme, List<DimensionValue> dimensionValues) {
        Set<Object> plainValues = new HashSet<>(dimensionValues.size());
        for (DimensionValue value : dimensionValues) {
            plainValues.add(value.getValue());
        }
        QFilter schemeFilter = new QFilter("scheme", "=", scheme.getId());
        QFilter dimensionValueFilter = new QFilter("dimensionvalue", "in", plainValues);
        final QFilter[] filters;
        // Perpetual schemes load regardless of dates; loadArchives trims the result afterwards.
        if ("PERPETUAL".equals(scheme.getValidity())) {
            filters = new QFilter[]{schemeFilter, dimensionValueFilter};
        } else {
            Date today = new Date();
            // Overlap by whole days: an archive counts when it begins by the end of today and ends
            // no earlier than the start of today, so one that ended yesterday is excluded.
            QFilter dataRangeFilter = new QFilter("begindate", "<=", DateUtil.getEndOfDay(today))
                    .and("enddate", ">=", DateUtil.getStartOfDay(today));
            filters = new QFilter[]{schemeFilter, dimensionValueFilter, dataRangeFilter};
        }

        return BusinessDataServiceHelper.load(
                "ccm_archive",
                "billno,scheme,dimension,dimensionvalue,unit,quota,archivetype,quotatype,balance,begindate,enddate,increasesum,reducesum,effectstate,relatedid,version",
                filters);
    }

    // 判断当前的维度值是否已经生成授信档案
    private boolean isMatchArchive(DimensionValue dimensionValue, long schemeId, DynamicObject[] archives) {
        boolean isMatch = false;
        for (DynamicObject archive : archives) {
           // An archive matches only on the same dimension value, the same scheme id and
           // archivetype "normal"; the loop checks every record without stopping early.
           if( archive.getString("dimensionvalue").equals(dimensionValue.getValue()) &&
                   schemeId == archive.getDynamicObject("scheme").getLong("id") &&
                   "normal".equals(archive.getString("archivetype"))){
               isMatch = true;
           }
        }
        return isMatch;
    }


}
