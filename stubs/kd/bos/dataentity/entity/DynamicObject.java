/*
 * Stand-in for the host platform's data object: a property map with an entity type. copy() gives
 * a deep copy, as the in-memory store hands out.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public static class EntityType {
        private final String name;

        EntityType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public DynamicObject(String entityName) {
        this.type = new EntityType(entityName);
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public long getLong(String property) {
        Object value = get(property);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public String getString(String property) {
        return (String) get(property);
    }

    public Date getDate(String property) {
        return (Date) get(property);
    }

    public BigDecimal getBigDecimal(String property) {
        Object value = get(property);
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    public boolean getBoolean(String property) {
        return Boolean.TRUE.equals(get(property));
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    /** The entry collection of that name, made empty on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        return (DynamicObjectCollection) values.computeIfAbsent(property, p -> new DynamicObjectCollection());
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type.getName());
        values.forEach((property, value) -> copy.set(property, copyOf(value)));
        return copy;
    }

    private static Object copyOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(row.copy());
            }
            return rows;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }
}
