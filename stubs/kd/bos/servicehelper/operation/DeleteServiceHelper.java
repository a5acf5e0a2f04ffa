/*
 * Stand-in for the host platform's delete service: removes the stored objects that match every
 * filter; inside a transaction the removal is undone on rollback.
 */
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        Map<Long, DynamicObject> table = BusinessDataServiceHelper.table(entityName);
        DynamicObject[] deleted = BusinessDataServiceHelper.load(entityName, "id", filters);
        for (DynamicObject object : deleted) {
            table.remove(object.getLong("id"));
            TX.onRollback(() -> table.put(object.getLong("id"), object));
        }
        return deleted.length;
    }
}
