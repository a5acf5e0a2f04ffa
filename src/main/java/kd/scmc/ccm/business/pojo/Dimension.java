/*
 * Identifies a credit dimension by its id alone.
 */
package kd.scmc.ccm.business.pojo;

/**
 * 信用维度
 */
public class Dimension {

    private final long id;

    public Dimension(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
