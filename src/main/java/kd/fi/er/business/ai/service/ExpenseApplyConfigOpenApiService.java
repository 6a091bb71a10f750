package kd.fi.er.business.ai.service;

import java.util.Map;

public class ExpenseApplyConfigOpenApiService {

    public Map<String, Object> queryExpenseApplyConfig(Long userId) {
        throw new UnsupportedOperationException();
    }
}
