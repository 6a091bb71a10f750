/*
 * Part of the stand-in host: loads the stand-in database's content from a JSON data file
 * {"tenantId": ..., "defaultUserId": ..., "entities": {"entity": [ {record}, ... ]}} into the
 * DataStore. A value {"$ref": "entity", "id": n} is a reference; an array of objects is an entry's
 * rows; whole numbers become Long, others BigDecimal.
 */
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DataStore;

public class DataLoader {
    public static JSONObject load(String file) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        JSONObject entities = data.getJSONObject("entities");
        if (entities != null) {
            for (String entity : entities.keySet()) {
                for (Object record : entities.getJSONArray(entity)) {
                    DataStore.save(toObject(entity, (JSONObject) record));
                }
            }
        }
        RequestContext.setDefault(new RequestContext(data.getString("tenantId"), data.getLongValue("defaultUserId")));
        return data;
    }

    private static DynamicObject toObject(String entity, JSONObject record) {
        DynamicObject obj = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : record.entrySet()) {
            obj.getValues().put(e.getKey(), toValue(e.getKey(), e.getValue()));
        }
        return obj;
    }

    private static Object toValue(String key, Object value) {
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("$ref")) {
            JSONObject ref = (JSONObject) value;
            return new DataStore.Ref(ref.getString("$ref"), ref.getLong("id"));
        }
        if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).get(0) instanceof JSONObject) {
            DynamicObjectCollection rows = new DynamicObjectCollection(key);
            for (Object row : (JSONArray) value) {
                rows.add(toObject(key, (JSONObject) row));
            }
            return rows;
        }
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal) {
            return value;
        }
        return value;
    }
}
