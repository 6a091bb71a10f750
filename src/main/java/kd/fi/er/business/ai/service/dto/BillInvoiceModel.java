/*
 * Bundles applier, department, company, cost company and cost department ids with a list of file
 * entries and a list of serial number strings. All fields are boxed or list types that stay null
 * until set.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class BillInvoiceModel {
    private Long applierId;
    private Long deptId;
    private Long companyId;
    private Long costCompanyId;
    private Long costDeptId;
    /**
     * Each InvoiceFileModel holds a file name and its Base64 content, so this list carries file
     * bodies inline rather than references to files.
     */
    private List<InvoiceFileModel> fileList;
    /**
     * Serial numbers are kept beside the files, but the class does not tie a given serial to a
     * given file entry, and the two lists may differ in length.
     */
    private List<String> serialNos;

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getCostDeptId() {
        return costDeptId;
    }

    public void setCostDeptId(Long costDeptId) {
        this.costDeptId = costDeptId;
    }

    public List<InvoiceFileModel> getFileList() {
        return fileList;
    }

    public void setFileList(List<InvoiceFileModel> fileList) {
        this.fileList = fileList;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }
}
