package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

public class DailyApplyBillOpenApiService {

    public Map<String, Object> updateAndSaveBill(Long id, JSONObject card) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> saveBill(JSONObject card) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> submitBill(Long id, JSONObject card) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> pushToReimburse(Long id) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> unsubmitBill(Long id) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> invalidBill(Long id) {
        throw new UnsupportedOperationException();
    }
}
