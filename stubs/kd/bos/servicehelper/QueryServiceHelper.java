/*
 * Stand-in for the host platform's query service over the in-memory store: rows with the named
 * fields only, a reference given as its id.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "id", filters).length > 0;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject object : BusinessDataServiceHelper.load(entityName, selectFields, filters)) {
            DynamicObject row = new DynamicObject(entityName);
            for (String field : selectFields.split(",")) {
                Object value = object.get(field.trim());
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
            }
            rows.add(row);
        }
        return rows;
    }
}
