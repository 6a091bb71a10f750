package kd.fi.er.business.ai.service;

import java.util.List;
import java.util.Map;

public class CommonQueryService {

    public List<Map<String, Object>> queryAppliers(String keyword, String billtype, Long deptId) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> queryProcessInfo(String formId, Long id) {
        throw new UnsupportedOperationException();
    }
}
