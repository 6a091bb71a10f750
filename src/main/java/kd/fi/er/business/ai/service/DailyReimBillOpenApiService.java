package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

import kd.fi.er.business.servicehelper.BillCardServiceHelper;

/** The expense reimbursement bill's save and submit by billId or pageId, over the shared bill steps of BillCardServiceHelper. */
public class DailyReimBillOpenApiService {

    private static final String ENTITY = "er_dailyreimbursebill";

    public Map<String, Object> saveBill(Long billId, String pageId, JSONObject billData) {
        return BillCardServiceHelper.saveCard(ENTITY, billId, pageId, billData);
    }

    public Map<String, Object> submitBill(Long billId, String pageId, JSONObject billData) {
        return BillCardServiceHelper.submitCard(ENTITY, billId, pageId, billData);
    }
}
