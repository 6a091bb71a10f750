/*
 * Lists the value and name of each item of a combo field, after resolving the entity from a pageId
 * or entityType. initFormView and destroyFormView open and close the new-bill view whose pageId
 * the query can take.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.ai.service.dto.ComboDataDTO;
import kd.fi.er.business.servicehelper.FormViewHelper;

public class ComboDataOpenApiService {

    public String initFormView(String entityType, Long userId) {
        return FormViewHelper.openNewBill(entityType, userId);
    }

    public void destroyFormView(String pageId) {
        FormViewHelper.closeView(pageId);
    }

    /** The items of the combo field of the view's entity (pageId) or of entityType. */
    public List<ComboDataDTO> queryComboData(String comboFieldName, String entityType, String pageId, Long userId) {
        String entity = FormViewHelper.resolveEntity(entityType, pageId);
        JSONObject field = EntityMetadataCache.getField(entity, comboFieldName);
        // A missing field and a field of another type raise the same error.
        if (field == null || !"combo".equals(field.getString("type"))) {
            throw new KDBizException(ResManager.loadKDString("{0} 没有下拉列表字段 {1}。", "ComboDataOpenApiService_0", "fi-er-business", entity, comboFieldName));
        }
        List<ComboDataDTO> items = new ArrayList<>();
        // The items array is read as JSON objects; an item without value or name gives null in
        // that place of the DTO.
        for (JSONObject item : field.getJSONArray("items").toJavaList(JSONObject.class)) {
            items.add(new ComboDataDTO(item.getString("value"), item.getString("name")));
        }
        return items;
    }
}
