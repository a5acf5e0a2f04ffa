/*
 * Writes each check result to the log at info level, prefixed with a type label.
 */
package kd.scmc.ccm.business.pojo.log;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ccm.business.pojo.CheckResult;

/**
 * 信控日志收集：按类型将检查结果写入日志
 */
public class CreditLogCollectInfo {

    private static final Log logger = LogFactory.getLog(CreditLogCollectInfo.class);

    public static void collectCreditLogInfo(String type, List<CheckResult> results) {
        for (CheckResult result : results) {
            // One line per result, for example "creditcheck: billno=SO-001, success=false, ..."
            // from CreditArchiveServiceImpl; an empty list logs nothing.
            logger.info("{}: billno={}, success={}, {}", type, result.getBillno(), result.isSuccess(), result.getMessage());
        }
    }
}
