/*
 * Gives the enabled credit schemes that apply to an operated bill; implementations are closed
 * after use.
 */
package kd.scmc.ccm.business.service.scheme;

import java.util.List;

import kd.scmc.ccm.business.pojo.CreditScheme;

/**
 * 信用方案服务：操作单据适用的生效方案
 */
public interface ICreditSchemeService extends AutoCloseable {

    List<CreditScheme> getEffectiveCreditSchemeList();
}
