/*
 * Request naming a bill id and a target entity id, a list of Long pool ids, and a list of loosely
 * typed maps under applyBillRefs.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

public class BillingPoolReimburseReqModel {
    private Long billId;
    private String targetEntityId;
    private List<Long> billingPoolIds;
    /**
     * This class fixes neither the keys nor the value types of each map; whatever the caller
     * stores is returned unchanged by the getter.
     */
    private List<Map<String, Object>> applyBillRefs;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getTargetEntityId() {
        return targetEntityId;
    }

    public void setTargetEntityId(String targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public List<Long> getBillingPoolIds() {
        return billingPoolIds;
    }

    public void setBillingPoolIds(List<Long> billingPoolIds) {
        this.billingPoolIds = billingPoolIds;
    }

    public List<Map<String, Object>> getApplyBillRefs() {
        return applyBillRefs;
    }

    public void setApplyBillRefs(List<Map<String, Object>> applyBillRefs) {
        this.applyBillRefs = applyBillRefs;
    }
}
