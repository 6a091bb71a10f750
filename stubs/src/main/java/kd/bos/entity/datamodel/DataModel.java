/*
 * Stand-in for the platform's data model of a form view: one entity's DynamicObject. setValue of a
 * reference field (by the metadata) takes the referenced object or its id.
 */
package kd.bos.entity.datamodel;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel {
    private final DynamicObject dataEntity;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setValue(String key, Object value) {
        JSONObject field = EntityMetadataCache.getField(dataEntity.getDataEntityType().getName(), key);
        String baseEntity = field == null ? null : field.getString("baseEntity");
        if (baseEntity != null && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, baseEntity);
        }
        dataEntity.set(key, value);
    }
}
