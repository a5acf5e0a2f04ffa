/*
 * Marks raw archives in effect state "0" as state "1" and sets their balance to their quota, in
 * memory only; archives already in any other state are left alone.
 */
package kd.scmc.ccm.business.service.archive.effect;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 档案生效：未生效（effectstate 为 "0"）的原始档案在内存中生效，可用余额置为额度
 */
public class ArchiveEffectService {

    public static ArchiveEffectService doCreate() {
        return new ArchiveEffectService();
    }

    public void effect(DynamicObject[] rawArchives) {
        for (DynamicObject rawArchive : rawArchives) {
            if ("0".equals(rawArchive.getString("effectstate"))) {
                rawArchive.set("effectstate", "1");
                // The balance is reset, not adjusted: an archive created with quota 0 ends with
                // balance 0 whatever it held before.
                rawArchive.set("balance", rawArchive.getBigDecimal("quota"));
            }
        }
    }
}
