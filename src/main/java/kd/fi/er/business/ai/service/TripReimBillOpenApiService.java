package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

public class TripReimBillOpenApiService {

    public Map<String, Object> triggerFieldChange(Long billId, String pageId, JSONObject changeData) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> submitBill(Long billId, String pageId, JSONObject card) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> saveBill(Long billId, String pageId, JSONObject card) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> pushPaymentBill(Long sourceBillId) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> pushAgentPayBill(Long sourceBillId) {
        throw new UnsupportedOperationException();
    }
}
