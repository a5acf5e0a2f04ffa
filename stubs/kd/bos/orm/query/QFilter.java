/*
 * Stand-in for the host platform's query filter, tested in memory: "=", "!=", "in" (a collection
 * or an array), "<=" and ">=". A property holding a data object compares by its id; numbers
 * compare by value. and() adds to this filter and returns it.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public boolean test(DynamicObject object) {
        Object actual = comparable(object.get(property));
        boolean matched;
        switch (cp) {
            case "=":
                matched = same(actual, value);
                break;
            case "!=":
                matched = !same(actual, value);
                break;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                matched = values.stream().anyMatch(v -> same(actual, v));
                break;
            case "<=":
            case ">=":
                int order = actual == null ? 0 : compare(actual, comparable(value));
                matched = actual != null && ("<=".equals(cp) ? order <= 0 : order >= 0);
                break;
            // Any operator other than these five, such as "<", ">" or "like", throws in this stub,
            // while the platform's filter accepts those operators.
            default:
                throw new IllegalArgumentException(cp);
        }
        return matched && ands.stream().allMatch(filter -> filter.test(object));
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : value;
    }

    private static boolean same(Object actual, Object expected) {
        expected = comparable(expected);
        return actual instanceof BigDecimal && expected instanceof BigDecimal
                ? compare(actual, expected) == 0 : Objects.equals(actual, expected);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        return ((Comparable) actual).compareTo(expected);
    }
}
