/*
 * Stand-in for the platform's DynamicObject: an entity's properties by key. A reference property
 * holds the referenced DynamicObject (loaded from the in-memory store when read); an entry holds a
 * DynamicObjectCollection of rows; the primary key is "id" (a Long). A dotted key such as
 * "org.name" reads through a reference.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.type = new DynamicObjectType(entityName);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The raw property map (references kept as {@link DataStore.Ref}); for the stand-in itself. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String property) {
        int dot = property.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = getDynamicObject(property.substring(0, dot));
            return ref == null ? null : ref.get(property.substring(dot + 1));
        }
        Object value = values.get(property);
        return value instanceof DataStore.Ref ? DataStore.resolve((DataStore.Ref) value) : value;
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    /**
     * This stub answers true only for a property that already holds a value, while the platform's
     * DynamicObject answers from its entity type, so a declared property that was never set counts
     * there.
     */
    public boolean containsProperty(String property) {
        return values.containsKey(property);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String property) {
        Object value = get(property);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public BigDecimal getBigDecimal(String property) {
        Object value = get(property);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
    }

    public boolean getBoolean(String property) {
        Object value = get(property);
        return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    public Date getDate(String property) {
        Object value = get(property);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            return com.alibaba.fastjson.util.TypeUtils.castToDate(value);
        }
        return (Date) value;
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        Object value = values.get(property);
        if (value == null) {
            value = new DynamicObjectCollection(property);
            values.put(property, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
