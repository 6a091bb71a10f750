/*
 * Stand-in for the platform's entity metadata: the entity and field descriptions of the project's
 * own metadata file (metadata.json on the class path, {"entity": {"fields": [{"key", "name",
 * "type", "baseEntity", "entry", "items": [{"value", "name"}]}]}}), each field as a JSONObject.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class EntityMetadataCache {
    private static JSONObject entities;

    /** The entity's head and entry fields, or null when the entity is unknown. */
    public static List<JSONObject> getFields(String entity) {
        JSONObject found = entities().getJSONObject(entity);
        return found == null ? null : found.getJSONArray("fields").toJavaList(JSONObject.class);
    }

    /** The entity's field of that key, or null. */
    public static JSONObject getField(String entity, String key) {
        List<JSONObject> fields = getFields(entity);
        for (JSONObject field : fields == null ? Collections.<JSONObject>emptyList() : fields) {
            if (field.getString("key").equals(key)) {
                return field;
            }
        }
        return null;
    }

    private static synchronized JSONObject entities() {
        if (entities == null) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata.json")) {
                entities = JSON.parseObject(in, JSONObject.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return entities;
    }
}
