/*
 * Describes one applier by id, number and name, with its department and company each given as an
 * id plus a name. The class has getters only, so values come in through the seven-argument
 * constructor; the no-argument constructor leaves every field null.
 */
package kd.fi.er.business.ai.service.dto;


public class SelectableApplierDTO {
    private Long id;
    private String number;
    private String name;
    private Long deptId;
    private String deptName;
    private Long companyId;
    private String companyName;

    public SelectableApplierDTO() {
    }

    /**
     * The arguments run id, number, name, deptId, deptName, companyId, companyName; deptId and
     * companyId are both Long, so swapping them still compiles.
     */
    public SelectableApplierDTO(Long id, String number, String name, Long deptId, String deptName, Long companyId, String companyName) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.deptId = deptId;
        this.deptName = deptName;
        this.companyId = companyId;
        this.companyName = companyName;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getDeptId() {
        return deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }
}
