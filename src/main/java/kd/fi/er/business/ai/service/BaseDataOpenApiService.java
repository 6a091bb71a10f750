/*
 * Serves the choices an assistant can offer for a base-data field of a bill entity, and finds
 * field keys by display name. initFormView and destroyFormView open and close a new-bill view
 * whose pageId queryBaseData can use to resolve the entity. queryBaseData reads the field's
 * metadata and loads the matching enabled records. It ranks them by how often the user picked them
 * in their own bills, then splits them into a short frequent list and a capped available list.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.BillCardServiceHelper;
import kd.fi.er.business.servicehelper.FormViewHelper;

public class BaseDataOpenApiService {

    /**
     * FREQUENT_LIMIT caps frequentlyUsed; AVAILABLE_LIMIT caps available, and an extra hint counts
     * whatever is left over.
     */
    private static final int FREQUENT_LIMIT = 5;
    private static final int AVAILABLE_LIMIT = 20;

    public String initFormView(String entityType, Long userId) {
        return FormViewHelper.openNewBill(entityType, userId);
    }

    public void destroyFormView(String pageId) {
        FormViewHelper.closeView(pageId);
    }

    /**
     * The matching records of the base data the field references: those the user chose most often
     * for it in their bills of the entity, then the rest, exact number matches before partial ones.
     */
    public Map<String, Object> queryBaseData(String f7FieldName, String entityType, String pageId, Long userId, String name, String number) {
        String entity = FormViewHelper.resolveEntity(entityType, pageId);
        JSONObject field = EntityMetadataCache.getField(entity, f7FieldName);
        String baseEntity = field == null ? null : field.getString("baseEntity");
        if (baseEntity == null) {
            throw new KDBizException(ResManager.loadKDString("{0} 没有基础资料字段 {1}。", "BaseDataOpenApiService_0", "fi-er-business", entity, f7FieldName));
        }
        List<QFilter> filters = new ArrayList<>();
        // Disabled records are left out.
        filters.add(new QFilter("enable", "!=", Boolean.FALSE));
        if (StringUtils.isNotBlank(name)) {
            // Name and number are substring matches on trimmed input; a blank criterion adds no
            // filter.
            filters.add(new QFilter("name", "like", "%" + name.trim() + "%"));
        }
        if (StringUtils.isNotBlank(number)) {
            filters.add(new QFilter("number", "like", "%" + number.trim() + "%"));
        }
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(baseEntity, "id,number,name", filters.toArray(new QFilter[0]))) {
            matched.add(record);
        }
        // List.sort is stable and false sorts before true, so records whose number equals the
        // trimmed number come first and the rest keep load order; with no number every key is true
        // and the order is unchanged.
        matched.sort(Comparator.comparing(record -> number == null || !number.trim().equals(record.getString("number"))));

        // Frequent records are the matched ones the user chose at least once.
        Map<Long, Integer> counts = countChoices(entity, field, userId);
        List<DynamicObject> frequent = new ArrayList<>();
        for (DynamicObject record : matched) {
            if (counts.containsKey(record.getLong("id"))) {
                frequent.add(record);
            }
        }
        // Negated counts sort descending, and ties keep the exact-number-first order; counts 3, 7
        // and 1 order as 7, 3, 1.
        frequent.sort(Comparator.comparing(record -> -counts.get(record.getLong("id"))));
        frequent = frequent.subList(0, Math.min(FREQUENT_LIMIT, frequent.size()));
        // Removing the kept frequent records means no record appears in both lists; frequent
        // records beyond the fifth stay in available.
        matched.removeAll(frequent);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("frequentlyUsed", toMaps(frequent));
        // With 27 records left, available shows 20 and the hint reports 7.
        result.put("available", toMaps(matched.subList(0, Math.min(AVAILABLE_LIMIT, matched.size()))));
        if (matched.size() > AVAILABLE_LIMIT) {
            result.put("availableHint", ResManager.loadKDString("另有 {0} 条符合条件的数据未列出，请用名称或编码缩小范围。",
                    "BaseDataOpenApiService_1", "fi-er-business", matched.size() - AVAILABLE_LIMIT));
        }
        return result;
    }

    /** How often the user chose each record (by id) for the field, head or entry, in their bills of the entity. */
    private static Map<Long, Integer> countChoices(String entity, JSONObject field, Long userId) {
        Map<Long, Integer> counts = new HashMap<>();
        String key = field.getString("key");
        String entry = field.getString("entry");
        // Loads every bill of the entity whose applier is the user, reading only this field.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, key, new QFilter[]{new QFilter("applier", "=", userId)})) {
            // A head field counts the bill itself as its single row; an entry field counts each
            // entry row, so one bill can add several choices.
            List<DynamicObject> rows = entry == null ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                long id = row.getLong(key);
                // An id of 0 means the field is empty and is not counted.
                if (id != 0L) {
                    counts.merge(id, 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    private static List<Map<String, Object>> toMaps(List<DynamicObject> records) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject record : records) {
            maps.add(BillCardServiceHelper.refMap(record));
        }
        return maps;
    }

    /** The fields of the entity whose display name is the given name, then those whose name contains it. */
    public List<Map<String, Object>> resolveFieldKey(String fieldName, String entityType) {
        // The resolved name is not used here; the field list below is read with entityType as
        // given.
        FormViewHelper.resolveEntity(entityType, null);
        List<Map<String, Object>> exact = new ArrayList<>();
        List<Map<String, Object>> partial = new ArrayList<>();
        for (JSONObject field : EntityMetadataCache.getFields(entityType)) {
            String displayName = field.getString("name");
            // Case-sensitive substring match; exact display-name matches go first and partial ones
            // after, each group in metadata order.
            if (displayName.contains(fieldName)) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("fieldKey", field.getString("key"));
                map.put("fieldName", displayName);
                map.put("fieldType", field.getString("type"));
                map.put("entryKey", field.getString("entry"));
                (displayName.equals(fieldName) ? exact : partial).add(map);
            }
        }
        exact.addAll(partial);
        return exact;
    }
}
