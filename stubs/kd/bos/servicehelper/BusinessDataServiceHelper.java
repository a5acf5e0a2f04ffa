/*
 * Stand-in for the host platform's business data service over one in-memory store, keyed by
 * entity name and then by id. Loads hand out copies, so only a save changes what is stored.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

    /** The stored objects of an entity by id, for the stand-in services. */
    public static Map<Long, DynamicObject> table(String entityName) {
        return STORE.computeIfAbsent(entityName, name -> new ConcurrentHashMap<>());
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return table(entityName).values().stream()
                .filter(object -> Arrays.stream(filters).allMatch(filter -> filter.test(object)))
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
