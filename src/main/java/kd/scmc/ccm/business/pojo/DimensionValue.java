/*
 * A dimension value compared by dimension id and value, so that journals and archives for the same
 * customer meet as one key in maps and sets.
 */
package kd.scmc.ccm.business.pojo;

import java.util.Objects;

/**
 * 维度值：同一维度下值相同即相等
 */
public class DimensionValue {

    private final Dimension dimension;
    /**
     * Mutable, yet it feeds equals and hashCode; changing it after the object is used as a map key
     * makes the entry unreachable.
     */
    private String value;

    public DimensionValue(Dimension dimension) {
        this.dimension = dimension;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DimensionValue)) {
            return false;
        }
        DimensionValue other = (DimensionValue) o;
        // Two null values under the same dimension id are equal.
        return dimension.getId() == other.dimension.getId() && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimension.getId(), value);
    }
}
