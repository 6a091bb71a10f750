/*
 * Reads settings from er_stdconfig by key; getBoolean interprets the text that get returns.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用核算标准配置：按键读取配置表 er_stdconfig 的值。
 */
public class ErStdConfig {

    /** 配置表实体标识 */
    public static final String ENTITY = "er_stdconfig";

    /**
     * 读取配置值；未配置返回 null。
     */
    public static String get(String key) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "key,value", new QFilter[]{new QFilter("key", "=", key)});
        // If one key has several rows, the first loaded row's value wins.
        return rows.length == 0 ? null : rows[0].getString("value");
    }

    /**
     * 读取布尔配置：值为 true 或 1 时为 true，其余（含未配置）为 false。
     */
    public static boolean getBoolean(String key) {
        String value = get(key);
        // Trimmed before comparing, so " TRUE " and "1" count as true, while "yes" or "2" count as
        // false.
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }
}
