/*
 * A HashMap from DimensionValue to CreditArchive for one scheme, relying on DimensionValue's
 * equals and hashCode; the constructor takes an initial capacity, 0 for the empty result of
 * queryArchives.
 */
package kd.scmc.ccm.business.service.archive;

import java.util.HashMap;

import kd.scmc.ccm.business.pojo.CreditScheme;
import kd.scmc.ccm.business.pojo.DimensionValue;

/**
 * 一个信用方案下按维度值归集的信用档案
 */
public class ArchiveCollection extends HashMap<DimensionValue, CreditArchive> {

    public ArchiveCollection(CreditScheme scheme, int initialCapacity) {
        super(initialCapacity);
    }
}
