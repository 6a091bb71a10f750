/*
 * Flattens a loaded bill into a map, using its entity's field metadata from EntityMetadataCache to
 * choose the keys. Head fields go straight into the map, while entry fields are grouped by entry
 * and read row by row. Every value passes through plain, which turns referenced records into
 * refMap maps and dates into text.
 */
package kd.fi.er.business.ai.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.business.servicehelper.BillCardServiceHelper;

/**
 * The bill as a map: id, entityId, the head fields its entity's metadata names (a base-data field
 * as {id, number, name}, a date as text), each entry as a list of rows, and totalamount when set.
 */
public class BillSnapshotHelper {

    public static Map<String, Object> buildSnapshot(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("id", bill.getPkValue());
        snapshot.put("entityId", entity);
        Map<String, List<JSONObject>> entries = new LinkedHashMap<>();
        List<JSONObject> fields = EntityMetadataCache.getFields(entity);
        // With no metadata, the snapshot holds only id, entityId and, when present, totalamount.
        for (JSONObject field : fields == null ? Collections.<JSONObject>emptyList() : fields) {
            if (field.getString("entry") == null) {
                snapshot.put(field.getString("key"), plain(bill.get(field.getString("key")), field));
            } else {
                // Entries keep the order in which their first field appears in the metadata.
                entries.computeIfAbsent(field.getString("entry"), e -> new ArrayList<>()).add(field);
            }
        }
        // If metadata already put totalamount, this replaces its value with the BigDecimal but
        // keeps its earlier position in the map.
        if (bill.containsProperty("totalamount")) {
            snapshot.put("totalamount", bill.getBigDecimal("totalamount"));
        }
        for (Map.Entry<String, List<JSONObject>> entry : entries.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            // Each row's own id goes first, then its fields in metadata order.
            for (DynamicObject row : bill.getDynamicObjectCollection(entry.getKey())) {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("id", row.getPkValue());
                for (JSONObject field : entry.getValue()) {
                    values.put(field.getString("key"), plain(row.get(field.getString("key")), field));
                }
                rows.add(values);
            }
            snapshot.put(entry.getKey(), rows);
        }
        return snapshot;
    }

    private static Object plain(Object value, JSONObject field) {
        if (value instanceof DynamicObject) {
            return BillCardServiceHelper.refMap((DynamicObject) value);
        }
        if (value instanceof Date) {
            // Only a field typed date drops the time; any other Date value keeps hours, minutes
            // and seconds.
            return new SimpleDateFormat("date".equals(field.getString("type")) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(value);
        }
        return value;
    }
}
