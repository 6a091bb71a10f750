/*
 * Department record with a Long id and number and name strings, plus its company given both as a
 * Long id and as a name string.
 */
package kd.fi.er.business.ai.service.dto;


public class DeptDTO {
    private Long id;
    private String number;
    private String name;
    /**
     * companyId and companyName are independent fields; setting one does not update the other, so
     * the two can disagree if they are filled separately.
     */
    private Long companyId;
    private String companyName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
