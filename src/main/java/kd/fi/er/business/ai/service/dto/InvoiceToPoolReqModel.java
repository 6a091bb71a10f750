/*
 * Request that holds a list of nested InvoicePoolItem entries, an invoiceFrom string, the applier,
 * department, company and cost company ids, and a Boolean complianceChecked flag.
 * InvoiceToPoolAndReimburseReqModel also uses the nested static class for its own item list.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class InvoiceToPoolReqModel {
    /**
     * Each entry pairs one serial number with one biz item id; nothing here prevents the same
     * serial from appearing twice.
     */
    private List<InvoicePoolItem> invoiceItems;
    private String invoiceFrom;
    private Long applierId;
    private Long deptId;
    private Long companyId;
    private Long costCompanyId;
    /**
     * Boxed Boolean, so unset (null), true and false are three distinct states.
     */
    private Boolean complianceChecked;

    public List<InvoicePoolItem> getInvoiceItems() {
        return invoiceItems;
    }

    public void setInvoiceItems(List<InvoicePoolItem> invoiceItems) {
        this.invoiceItems = invoiceItems;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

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

    public Boolean getComplianceChecked() {
        return complianceChecked;
    }

    public void setComplianceChecked(Boolean complianceChecked) {
        this.complianceChecked = complianceChecked;
    }

    /**
     * Static nested class, so it can be created without an outer instance, e.g. new
     * InvoiceToPoolReqModel.InvoicePoolItem().
     */
    public static class InvoicePoolItem {
        private String serialNo;
        /**
         * Boxed Long that is null until set, so an item may carry a serial number with no biz item
         * id.
         */
        private Long bizItemId;

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

        public Long getBizItemId() {
            return bizItemId;
        }

        public void setBizItemId(Long bizItemId) {
            this.bizItemId = bizItemId;
        }
    }
}
