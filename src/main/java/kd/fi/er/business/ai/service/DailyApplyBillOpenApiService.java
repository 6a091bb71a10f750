package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

import kd.fi.er.business.servicehelper.BillCardServiceHelper;

/** The expense apply bill's writes over the shared bill steps of BillCardServiceHelper. */
public class DailyApplyBillOpenApiService {

    private static final String ENTITY = "er_dailyapplybill";

    public Map<String, Object> updateAndSaveBill(Long id, JSONObject card) {
        return BillCardServiceHelper.saveCard(ENTITY, id, card);
    }

    public Map<String, Object> saveBill(JSONObject card) {
        return BillCardServiceHelper.saveCard(ENTITY, null, card);
    }

    public Map<String, Object> submitBill(Long id, JSONObject card) {
        return BillCardServiceHelper.submitCard(ENTITY, id, card);
    }

    /** An expense reimbursement bill carrying the approved apply bill's applier, organisations, currency and expense entries. */
    public Map<String, Object> pushToReimburse(Long id) {
        return BillCardServiceHelper.push(ENTITY, id, "er_dailyreimbursebill", "applier", "org", "costdept",
                "company", "costcompany", "currency", "description", "expenseentryentity");
    }

    public Map<String, Object> unsubmitBill(Long id) {
        return BillCardServiceHelper.unsubmit(ENTITY, id);
    }

    public Map<String, Object> invalidBill(Long id) {
        return BillCardServiceHelper.invalid(ENTITY, id);
    }
}
