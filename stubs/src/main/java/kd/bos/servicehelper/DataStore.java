/*
 * Stand-in for the platform's database: entities kept in memory as copies of DynamicObjects, by
 * entity name and Long id. A DynamicObject held in a property is stored as a reference
 * (entity, id) and loaded again when read; entry rows are copied with their bill. The host fills
 * it from the data file in stubs/data/.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);

    /** A stored reference to another entity's record. */
    public static final class Ref {
        final String entity;
        final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    /** Keeps the sequence above ids that come from the data file. */
    public static void seenId(long id) {
        SEQUENCE.accumulateAndGet(id, Math::max);
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, e -> new ConcurrentSkipListMap<>());
    }

    public static DynamicObject resolve(Ref ref) {
        return load(ref.entity, ref.id);
    }

    public static DynamicObject load(String entity, Object pk) {
        Long id = toLong(pk);
        DynamicObject stored = id == null ? null : table(entity).get(id);
        return stored == null ? null : copy(stored, false);
    }

    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            result.add(copy(stored, false));
        }
        return result;
    }

    /** Stores the object (and its entry rows), giving ids where they are missing; answers the id. */
    public static Long save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(toLong(obj.getPkValue()), copy(obj, true));
        return toLong(obj.getPkValue());
    }

    private static void assignIds(DynamicObject obj) {
        Long id = toLong(obj.getPkValue());
        if (id == null || id == 0L) {
            obj.set("id", nextId());
        } else {
            obj.set("id", id);
            seenId(id);
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private static DynamicObject copy(DynamicObject source, boolean toStored) {
        DynamicObject target = new DynamicObject(source.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getEntryName());
                for (DynamicObject row : rows) {
                    copied.add(copy(row, toStored));
                }
                value = copied;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                value = toStored && ref.getPkValue() != null
                        ? new Ref(ref.getDataEntityType().getName(), ref.getPkValue()) : copy(ref, toStored);
            }
            target.getValues().put(e.getKey(), value);
        }
        return target;
    }

    public static Long toLong(Object pk) {
        if (pk == null || "".equals(pk)) {
            return null;
        }
        if (pk instanceof DynamicObject) {
            return toLong(((DynamicObject) pk).getPkValue());
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(String.valueOf(pk).trim());
    }

    /** Empties the store (tests start from a known state). */
    public static void clear() {
        TABLES.clear();
    }
}
