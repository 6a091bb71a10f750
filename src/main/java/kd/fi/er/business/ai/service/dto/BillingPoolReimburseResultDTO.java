/*
 * Result record holding a Boolean success flag and a message, a bill's id, entity id and number,
 * and three loosely typed parts, namely one list of maps and two maps. The class leaves the
 * structure of those parts open and computes nothing.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

public class BillingPoolReimburseResultDTO {
    /**
     * Boxed Boolean, so a result that was never filled reads as null rather than false.
     */
    private Boolean success;
    private String message;
    private Long billId;
    private String entityId;
    private String billNo;
    /**
     * One map per list entry; the class fixes no keys and does not check the entry count against
     * any other field.
     */
    private List<Map<String, Object>> drawApplyResults;
    /**
     * Free-form map, stored and returned by reference.
     */
    private Map<String, Object> submitValidate;
    /**
     * A second free-form map, separate from submitValidate; the two are set independently and
     * either may be null.
     */
    private Map<String, Object> billSnapshot;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<Map<String, Object>> getDrawApplyResults() {
        return drawApplyResults;
    }

    public void setDrawApplyResults(List<Map<String, Object>> drawApplyResults) {
        this.drawApplyResults = drawApplyResults;
    }

    public Map<String, Object> getSubmitValidate() {
        return submitValidate;
    }

    public void setSubmitValidate(Map<String, Object> submitValidate) {
        this.submitValidate = submitValidate;
    }

    public Map<String, Object> getBillSnapshot() {
        return billSnapshot;
    }

    public void setBillSnapshot(Map<String, Object> billSnapshot) {
        this.billSnapshot = billSnapshot;
    }
}
