/*
 * Stand-in for the host platform's save service: gives an object without an id a new one and
 * stores a copy; inside a transaction the write is undone on rollback.
 */
package kd.bos.servicehelper.operation;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    private static final AtomicLong IDS = new AtomicLong(100000L);

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object.getLong("id") == 0L) {
                object.set("id", IDS.incrementAndGet());
            }
            Map<Long, DynamicObject> table = BusinessDataServiceHelper.table(object.getDataEntityType().getName());
            Long id = object.getLong("id");
            DynamicObject before = table.put(id, object.copy());
            TX.onRollback(() -> {
                if (before == null) {
                    table.remove(id);
                } else {
                    table.put(id, before);
                }
            });
        }
        return objects;
    }
}
