/*
 * Carries the input of ClassifyPrepareService.prepare: the invoice serial numbers to group, a
 * free-text expense hint, and user, department and company ids held as text.
 */
package kd.fi.er.business.ai.service.classify;

import java.util.List;

public class ClassifyPrepareRequest {
    /**
     * Must be non-empty, or prepare throws. Repeated serial numbers are grouped only once.
     */
    private List<String> serialNos;
    private String expenseHint;
    /**
     * Read only when applierId is blank.
     */
    private String userId;
    /**
     * Parsed as a number; if blank, userId is used, and if both are blank, the current user.
     * Non-numeric text throws NumberFormatException.
     */
    private String applierId;
    private String deptId;
    /**
     * Passed to the business item mapping; a null value is passed on as null.
     */
    private String companyId;
    /**
     * Passed to the invoice lookup by serial number.
     */
    private String costCompanyId;
    private String costDeptId;

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getExpenseHint() {
        return expenseHint;
    }

    public void setExpenseHint(String expenseHint) {
        this.expenseHint = expenseHint;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getApplierId() {
        return applierId;
    }

    public void setApplierId(String applierId) {
        this.applierId = applierId;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(String costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public String getCostDeptId() {
        return costDeptId;
    }

    public void setCostDeptId(String costDeptId) {
        this.costDeptId = costDeptId;
    }
}
