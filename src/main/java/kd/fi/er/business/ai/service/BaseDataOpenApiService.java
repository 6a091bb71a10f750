package kd.fi.er.business.ai.service;

import java.util.List;
import java.util.Map;

public class BaseDataOpenApiService {

    public String initFormView(String entityType, Long userId) {
        throw new UnsupportedOperationException();
    }

    public void destroyFormView(String pageId) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> queryBaseData(String f7FieldName, String entityType, String pageId, Long userId, String name, String number) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> resolveFieldKey(String fieldName, String entityType) {
        throw new UnsupportedOperationException();
    }
}
