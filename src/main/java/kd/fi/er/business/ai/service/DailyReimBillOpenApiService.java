package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

public class DailyReimBillOpenApiService {

    public Map<String, Object> saveBill(Long billId, String pageId, JSONObject billData) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> submitBill(Long billId, String pageId, JSONObject billData) {
        throw new UnsupportedOperationException();
    }
}
