/* Stand-in for the platform's DeleteServiceHelper: removes matching records from the in-memory DataStore. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "id", filters)) {
            count += DataStore.delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
