package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

public class TripReqBillOpenApiService {

    public Map<String, Object> updateAndSaveBill(Long id, JSONObject card) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> saveBill(JSONObject card) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> submitBill(Long id, JSONObject card) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> unsubmitBill(Long id) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> invalidBill(Long id) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> queryChangeableBills(Long userId) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> queryProcessInfo(Long id) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> pushChangeBill(Long sourceBillId) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> pushLoanBill(Long sourceBillId) {
        throw new UnsupportedOperationException();
    }
}
