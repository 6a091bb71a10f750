/*
 * Carries one mutation request as mutable fields with plain getters and setters and no checks of
 * its own, so every field stays null until it is set.
 */
package kd.fi.er.business.ai.service.mutation;

import java.util.Map;

public class MutationRequest {
    private String mode;
    private String action;
    private String billType;
    private String billNo;
    private String billId;
    private String pendingOperationId;
    /**
     * A Boolean rather than a boolean, so an unset confirmation stays null and can be told apart
     * from an explicit false.
     */
    private Boolean userConfirmed;
    /**
     * Stored by reference: the setter keeps the given map and the getter returns that same map, so
     * changes made through either are shared.
     */
    private Map<String, Object> payload;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getPendingOperationId() {
        return pendingOperationId;
    }

    public void setPendingOperationId(String pendingOperationId) {
        this.pendingOperationId = pendingOperationId;
    }

    public Boolean getUserConfirmed() {
        return userConfirmed;
    }

    public void setUserConfirmed(Boolean userConfirmed) {
        this.userConfirmed = userConfirmed;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }
}
