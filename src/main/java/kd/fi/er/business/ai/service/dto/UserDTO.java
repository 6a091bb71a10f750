/*
 * Holds one department and its company, each as an id plus a name, with a mainDept flag; every
 * field is boxed and starts null. SelectableApplierDTO uses the same id-and-name layout, but here
 * every field has a setter.
 */
package kd.fi.er.business.ai.service.dto;


public class UserDTO {
    private Long deptId;
    private String deptName;
    private Long companyId;
    private String companyName;
    /**
     * A boxed Boolean, so null is distinct from false.
     */
    private Boolean mainDept;

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Boolean getMainDept() {
        return mainDept;
    }

    public void setMainDept(Boolean mainDept) {
        this.mainDept = mainDept;
    }
}
