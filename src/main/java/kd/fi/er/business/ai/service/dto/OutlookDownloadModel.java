/*
 * Holds a keyword and a scanCount together with company, department and applier ids.
 * OutlookMailSearchModel carries the same keyword and scanCount pair without the ids. Every field
 * is boxed and starts null, and nothing here checks or defaults any of them.
 */
package kd.fi.er.business.ai.service.dto;


public class OutlookDownloadModel {
    private String keyword;
    private Integer scanCount;
    /**
     * costCompanyId and companyId are separate fields, as are costDeptId and deptId, so setting
     * one leaves its partner untouched.
     */
    private Long costCompanyId;
    private Long companyId;
    private Long costDeptId;
    private Long deptId;
    private Long applierId;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Integer getScanCount() {
        return scanCount;
    }

    public void setScanCount(Integer scanCount) {
        this.scanCount = scanCount;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCostDeptId() {
        return costDeptId;
    }

    public void setCostDeptId(Long costDeptId) {
        this.costDeptId = costDeptId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }
}
