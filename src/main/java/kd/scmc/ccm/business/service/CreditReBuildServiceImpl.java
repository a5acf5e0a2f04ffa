/*
 * Rebuilds the credit journals of the operated bills and applies the result to credit archives,
 * one effective credit scheme at a time, inside one shared transaction. For each scheme, stored
 * journals for the same bills, operation and entries are loaded and fresh journals are built from
 * the bills. Both sets are checked for duplicates, claimed for update, matched to archives,
 * validated and applied to those archives. Unless the monitor reports a simulation, the stored
 * journals are then deleted and the new journals are saved together with the archives. Any
 * exception releases the claim, records the error in the results and marks the transaction for
 * rollback; close() releases both services.
 */
package kd.scmc.ccm.business.service;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.ccm.business.CreditServiceFactory;
import kd.scmc.ccm.business.helper.CreditUpdateHelper;
import kd.scmc.ccm.business.monitor.LineJournalMonitor;
import kd.scmc.ccm.business.pojo.CheckResult;
import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.journal.JournalDetail;
import kd.scmc.ccm.business.pojo.journal.JournalGroup;
import kd.scmc.ccm.business.service.applylock.ICreditSyncApplyService;
import kd.scmc.ccm.business.service.archive.ArchiveCollection;
import kd.scmc.ccm.business.service.archive.ICreditArchiveService;
import kd.scmc.ccm.business.service.journal.CreditJournalCreateServiceImpl;
import kd.scmc.ccm.business.service.journal.reader.JournalReader;
import kd.scmc.ccm.business.service.scheme.ICreditSchemeService;
import kd.scmc.ccm.common.util.CreditContext;

/**
 * 信用服务实现：重建信用流水并更新信用档案
 */
public class CreditReBuildServiceImpl extends AbstractCreditService {

    private static final Log logger = LogFactory.getLog(CreditReBuildServiceImpl.class);
    /**
     * Chosen from the bills at construction; it supplies the schemes iterated in
     * invokeMicroService and is closed and nulled in close().
     */
    private ICreditSchemeService schemeService;
    /**
     * Claims the journal groups for update for each scheme and has that claim released when the
     * transaction block ends; it is also closed in close().
     */
    private ICreditSyncApplyService creditSyncLockService;

    public CreditReBuildServiceImpl(DynamicObject[] bills, List<Long> operateEntryIds, String operateEntryKey,
                                    String opKey, Map<String, Object> otherParams) {
        super(bills, operateEntryIds, operateEntryKey, opKey, otherParams);
        this.schemeService = CreditServiceFactory.doCreateEffectiveCreditScheme(this.bills);
        this.creditSyncLockService = CreditServiceFactory.doCreateCreditSyncApplyService();
    }

    /**
     * Returns the collected check results converted by convertResult, or an empty list directly
     * when no scheme is effective; the bills must hold at least one element because the context is
     * built from bills[0].
     */
    @Override
    public List<Map<String, Object>> invokeMicroService() {

        logger.info("CreditReBuildServiceImpl start:{}", LocalDateTime.now());

        // 初始化上下文
        CreditContext ctx = CreditContext.create(bills[0].getDataEntityType().getName(), opKey,
                "UPDATE", otherParams);

        // Gathers lock, validation and exception results from every scheme in order.
        List<CheckResult> resultList = new LinkedList<>();// 数据更新日志结果汇总

        // The bill ids, held as a set, restrict which stored journals are loaded for each scheme.
        Set<Long> billIds = Arrays.stream(bills).map(bill -> bill.getLong("id"))
                .collect(Collectors.toSet());// 操作单据id
        // 操作单据数组
        List<DynamicObject> billList = Arrays.asList(bills);
        // All schemes share this one transaction, so a failure in a later scheme also undoes the
        // work already done for earlier ones.
        try (TXHandle tx = TX.required()) {
            try {
                // 获取所有信用策略
                List<CreditScheme> effectiveCreditSchemeList = schemeService.getEffectiveCreditSchemeList();
                if (effectiveCreditSchemeList.isEmpty()) {
                    // This return runs inside the try, so the finally still releases the update
                    // claim, and the transaction closes without a rollback mark.
                    return Collections.emptyList();
                }
                // 遍历业务策略进行处理
                for (CreditScheme scheme : effectiveCreditSchemeList) {
                    // The inner finally clears the current strategy from the context even when a
                    // step throws, so the next scheme starts without it.
                    try {
                        // 上下文设置当前策略为scheme
                        ctx.initCurrentStrategy(scheme.getBillStrategy(ctx.getEntityKey()));

                        CreditJournalCreateServiceImpl cjService = CreditJournalCreateServiceImpl.doCreate(scheme,
                                ctx);

                        // 读取应用了当前策略的原始信用流水
                        List<JournalGroup> pastJournalGroups = new JournalReader().loadCreateJournals(scheme,
                                ctx.getEntityKey(), new HashSet<>(Collections.singletonList(opKey)), ctx.isCloseOp(),
                                billIds, new HashSet<>(operateEntryIds == null ? new ArrayList<>() : operateEntryIds));

                        // 新的流水生成
                        List<JournalGroup> newJournalGroups = cjService.buildJournals(billList);

                        // 新旧流水用作档案更新
                        if ((pastJournalGroups == null || pastJournalGroups.isEmpty())
                                && (newJournalGroups == null || newJournalGroups.isEmpty())) {
                            continue;// 应用产生的流水与原始流水都为空，直接退出该策略循环
                        }
                        // The merged list of stored and new groups drives duplicate checking,
                        // locking and archive lookup, so archives touched by either set are found.
                        List<JournalGroup> allJournalGroups = new ArrayList<>();
                        if (pastJournalGroups != null) {
                            allJournalGroups.addAll(pastJournalGroups);
                        }
                        if (newJournalGroups != null) {
                            allJournalGroups.addAll(newJournalGroups);
                        }

                        // Throws KDBizException when matching journals exist under another trace;
                        // it reaches the outer catch and rolls back the whole rebuild.
                        checkDuplicateJournal(allJournalGroups);//校验重复重建提交流水

                        LineJournalMonitor.collectJournalGroups(scheme, newJournalGroups);// 根据造数结果数据，
                        // 一行一行记录流水产生情况(先收集重建流水)

                        // 申请占用本次信控更新
                        List<CheckResult> lockResults = this.creditSyncLockService.tryApplyUpdate(allJournalGroups);
                        resultList.addAll(lockResults);// 日志检查结果汇日志集
                        // 未获取到锁的流水组同样不更新档案、不提交流水
                        if (pastJournalGroups != null) {
                            pastJournalGroups.retainAll(allJournalGroups);
                        }
                        if (newJournalGroups != null) {
                            newJournalGroups.retainAll(allJournalGroups);
                        }

                        // 根据生成的流水获取与之有映射关系的档案
                        ICreditArchiveService creditArchiveService = CreditServiceFactory.doCreateCreditArchiveService();
                        // The same archive service instance is used for the lookup, validation and
                        // both updates below.
                        ArchiveCollection archiveMap = creditArchiveService.queryArchives(scheme, allJournalGroups);
                        LineJournalMonitor.collectArchives(scheme, archiveMap);// 保存交易行数据对应影响到的档案(更新前)

                        // When no archive matches, nothing is validated, applied or saved for this
                        // scheme, and the stored journals stay in place.
                        if (archiveMap == null || archiveMap.isEmpty()) {
                            continue;// 无关联档案，正常现象，说明无需信控
                        }

                        // Only the new groups are validated against the archives.
                        List<CheckResult> validateResult = creditArchiveService.validateArchives(archiveMap, newJournalGroups,
                                true);
                        resultList.addAll(validateResult);
                        LineJournalMonitor.collectCheckResults(scheme, validateResult);// 保存交易行数据对应的档案的校验结果(更新后)

                        // 用原流水与新流水更新档案
                        if (pastJournalGroups != null && !pastJournalGroups.isEmpty()) {
                            // Stored groups are applied first with true, then new groups with
                            // false, both against the same archive map.
                            creditArchiveService.updateArchives(pastJournalGroups, archiveMap, true);
                        }
                        if (newJournalGroups != null && !newJournalGroups.isEmpty()) {
                            creditArchiveService.updateArchives(newJournalGroups, archiveMap, false);
                        }

                        // In simulation, the archives have been changed only in memory; nothing is
                        // deleted or saved for this scheme.
                        if (LineJournalMonitor.isSimulate()) {
                            continue;// 仅验证，直接跳出循环，不执行流水持久化
                        }

                        // 被重建的原流水，以删除方式提交
                        if (pastJournalGroups != null && !pastJournalGroups.isEmpty()) {
                            // Stored journals are submitted for deletion before the new ones are
                            // saved, both within the shared transaction.
                            CreditUpdateHelper.exeCreditUpdate(pastJournalGroups, new ArrayList<>(), "delete");
                        }
                        // 新流水与档案一并保存
                        CreditUpdateHelper.exeCreditUpdate(newJournalGroups == null ? new ArrayList<>()
                                : newJournalGroups, new ArrayList<>(archiveMap.values()), "save");

                    } finally {
                        ctx.clearCurrentStrategy();
                    }
                }
            } catch (Exception exp) {
                // 释放本次信控更新的占用
                creditSyncLockService.releaseApplyUpdate();
                logger.error("信控操作：{} 于rebuild服务中存在异常：{}", opKey, exp);
                collectExpLog(exp);
                collectUpdateExpResult(resultList, exp.getMessage());
                // The exception is not rethrown; the rollback mark undoes the database work, and
                // the caller sees the failure only through resultList.
                tx.markRollback();
            }
        } finally {
            // Runs on every path once the transaction has ended, including the early return, so
            // the claim taken by tryApplyUpdate lasts until the commit and not beyond this call.
            creditSyncLockService.releaseApplyUpdate();
        }

        logger.info("CreditReBuildServiceImpl end:{}", LocalDateTime.now());

        // 转化结果信息
        return convertResult(resultList);
    }

    /**
     * 校验重复流水
     *
     * @param saveAbleJournalGroups 流水数据
     */
    private void checkDuplicateJournal(List<JournalGroup> saveAbleJournalGroups) {

        if (saveAbleJournalGroups == null || saveAbleJournalGroups.isEmpty()) {
            return;
        }

        // 收集业务单据和交易行上下文
        Set<Long> createBillIds = new HashSet<>(16);
        // Bill ids and entry ids go into two separate sets, so the query matches any stored row
        // whose bill id and entry id each appear in a set; for example, groups with (bill 1, entry
        // 10) and (bill 2, entry 20) also match a stored (1, 20). Groups with a null or empty
        // journal list add nothing.
        Set<Long> createEntryIds = new HashSet<>(16);
        for (JournalGroup saveJouGrp : saveAbleJournalGroups) {
            List<JournalDetail> journals = saveJouGrp.getJournals();
            if (journals == null || journals.isEmpty()) {
                continue;
            }
            for (JournalDetail journal : journals) {
                createBillIds.add(journal.getCreateBillId());
                createEntryIds.add(journal.getCreateEntryId());
            }
        }
        // 查询流水明细是否已存在
        // 排除当前traceId的流水
        QFilter traceFilter = new QFilter("traceid", "!=",
                RequestContext.get().getTraceId());
        // Journals from the current request's trace are excluded, and only journals of the same
        // operation key count.
        QFilter opFilter = new QFilter("billop", "=", opKey);
        QFilter billIdFilter = new QFilter("createbillid", "in", createBillIds).and("createentryid", "in", createEntryIds);
        boolean exists = QueryServiceHelper.exists("ccm_journaldetail",
                new QFilter[]{ traceFilter, opFilter, billIdFilter });

        // A match aborts the rebuild before anything is claimed or updated for this scheme.
        if (exists) {
            // 当前操作对应的信用流水已存在，禁止重建
            throw new KDBizException(
                    ResManager.loadKDString("该单据当前操作对应的信用流水已存在，请联系管理员处理信用流水。", "CreditService_4",
                            "scmc-ccm-business", new Object[0]));
        }
    }

    @Override
    public void close() throws Exception {
        // Each service is closed once and then nulled, so a repeated close() does nothing.
        if (creditSyncLockService != null) {
            creditSyncLockService.close();
            creditSyncLockService = null;
        }
        if (schemeService != null) {
            schemeService.close();
            schemeService = null;
        }
    }
}
