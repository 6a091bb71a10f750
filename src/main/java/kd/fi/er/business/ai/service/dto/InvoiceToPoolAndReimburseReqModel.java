/*
 * Request that combines the pool input of InvoiceToPoolReqModel (its nested item list and the
 * invoiceFrom string) with the reimbursement input of BillingPoolReimburseReqModel (target entity
 * id, bill id and applyBillRefs). It adds a list of attachment file URL strings and a Boolean
 * immediateReim flag, and stores all of these without checks.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

public class InvoiceToPoolAndReimburseReqModel {
    /**
     * Boxed Boolean; null is distinct from false, and code that unboxes it must handle null.
     */
    private Boolean immediateReim;
    /**
     * Reuses the nested InvoiceToPoolReqModel.InvoicePoolItem type, each item pairing a serial
     * number with a biz item id.
     */
    private List<InvoiceToPoolReqModel.InvoicePoolItem> invoiceItems;
    private String invoiceFrom;
    private String targetEntityId;
    private Long billId;
    /**
     * Loosely typed maps with the same declared type as applyBillRefs in
     * BillingPoolReimburseReqModel.
     */
    private List<Map<String, Object>> applyBillRefs;
    /**
     * Attachments are referenced by URL string rather than carried as Base64 content.
     */
    private List<String> attachmentFileUrls;

    public Boolean getImmediateReim() {
        return immediateReim;
    }

    public void setImmediateReim(Boolean immediateReim) {
        this.immediateReim = immediateReim;
    }

    public List<InvoiceToPoolReqModel.InvoicePoolItem> getInvoiceItems() {
        return invoiceItems;
    }

    public void setInvoiceItems(List<InvoiceToPoolReqModel.InvoicePoolItem> invoiceItems) {
        this.invoiceItems = invoiceItems;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    public String getTargetEntityId() {
        return targetEntityId;
    }

    public void setTargetEntityId(String targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public List<Map<String, Object>> getApplyBillRefs() {
        return applyBillRefs;
    }

    public void setApplyBillRefs(List<Map<String, Object>> applyBillRefs) {
        this.applyBillRefs = applyBillRefs;
    }

    public List<String> getAttachmentFileUrls() {
        return attachmentFileUrls;
    }

    public void setAttachmentFileUrls(List<String> attachmentFileUrls) {
        this.attachmentFileUrls = attachmentFileUrls;
    }
}
