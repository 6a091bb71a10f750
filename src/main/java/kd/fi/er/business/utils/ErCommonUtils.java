package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class ErCommonUtils {

    /** A reference's id: the pk of a DynamicObject, a number, or a numeric text; else null. */
    public static Long getPk(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value instanceof String && ((String) value).trim().matches("-?\\d+") ? Long.valueOf(((String) value).trim()) : null;
    }
}
