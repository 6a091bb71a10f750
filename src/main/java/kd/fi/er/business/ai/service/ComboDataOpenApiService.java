package kd.fi.er.business.ai.service;

import java.util.List;
import kd.fi.er.business.ai.service.dto.ComboDataDTO;

public class ComboDataOpenApiService {

    public String initFormView(String entityType, Long userId) {
        throw new UnsupportedOperationException();
    }

    public void destroyFormView(String pageId) {
        throw new UnsupportedOperationException();
    }

    public List<ComboDataDTO> queryComboData(String comboFieldName, String entityType, String pageId, Long userId) {
        throw new UnsupportedOperationException();
    }
}
