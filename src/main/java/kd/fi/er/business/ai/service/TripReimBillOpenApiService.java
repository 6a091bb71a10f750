package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

import kd.fi.er.business.servicehelper.BillCardServiceHelper;

/** The trip reimbursement bill's field change, save, submit and pushes, over the shared bill steps of BillCardServiceHelper. */
public class TripReimBillOpenApiService {

    private static final String ENTITY = "er_tripreimbursebill";

    public Map<String, Object> triggerFieldChange(Long billId, String pageId, JSONObject changeData) {
        return BillCardServiceHelper.changeFields(ENTITY, billId, pageId, changeData);
    }

    public Map<String, Object> submitBill(Long billId, String pageId, JSONObject card) {
        return BillCardServiceHelper.submitCard(ENTITY, billId, pageId, card);
    }

    public Map<String, Object> saveBill(Long billId, String pageId, JSONObject card) {
        return BillCardServiceHelper.saveCard(ENTITY, billId, pageId, card);
    }

    /** A payment bill (er_paybill) paying the approved bill's total to its applier. */
    public Map<String, Object> pushPaymentBill(Long sourceBillId) {
        return push(sourceBillId, "er_paybill");
    }

    /** An agent-pay bill (er_agentpaybill) for the same payee and amount. */
    public Map<String, Object> pushAgentPayBill(Long sourceBillId) {
        return push(sourceBillId, "er_agentpaybill");
    }

    private Map<String, Object> push(Long sourceBillId, String targetEntity) {
        return BillCardServiceHelper.push(ENTITY, sourceBillId, targetEntity, "payee=applier",
                "payableamount=totalamount", "company=costcompany", "currency", "description");
    }
}
