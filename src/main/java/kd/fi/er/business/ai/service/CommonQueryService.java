package kd.fi.er.business.ai.service;

import java.util.List;
import java.util.Map;

import kd.fi.er.business.servicehelper.BillCardServiceHelper;

public class CommonQueryService {

    public List<Map<String, Object>> queryAppliers(String keyword, String billtype, Long deptId) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> queryProcessInfo(String formId, Long id) {
        return BillCardServiceHelper.processInfo(formId, id);
    }
}
