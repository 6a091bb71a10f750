package kd.fi.er;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/**
 * Test fixtures: an empty store with a company, a department and a signed-in user, and short ways
 * to add records.
 */
public final class TestData {
    public static final long COMPANY = 100L;
    public static final long DEPT = 110L;
    public static final long USER = 1001L;

    private TestData() {
    }

    /** Empties the store, adds the company, department and user, and signs the user in. */
    public static void reset() {
        DataStore.clear();
        save("bos_org", COMPANY, "number", "C01", "name", "Demo Company", "orgtype", "company");
        save("bos_org", DEPT, "number", "C01-FIN", "name", "Finance Department", "orgtype", "dept",
                "company", ref("bos_org", COMPANY));
        DynamicObject user = object("bos_user", USER, "number", "U001", "name", "Li Ming");
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", ref("bos_org", DEPT));
        DataStore.save(user);
        signIn(USER);
    }

    public static void signIn(long userId) {
        RequestContext.set(new RequestContext("test", userId));
    }

    /** A record of the entity with the id and the key/value pairs, not yet stored. */
    public static DynamicObject object(String entity, long id, Object... pairs) {
        DynamicObject obj = new DynamicObject(entity);
        obj.set("id", id);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(String entity, long id, Object... pairs) {
        DynamicObject obj = object(entity, id, pairs);
        DataStore.save(obj);
        return obj;
    }

    /** A reference to a stored record, as a reference property holds it. */
    public static DynamicObject ref(String entity, long id) {
        return DataStore.load(entity, id);
    }

    public static void config(String key, String value) {
        save("er_stdconfig", DataStore.nextId(), "key", key, "value", value);
    }
}
