/*
 * Holds one call's inputs: the invoices as a BillInvoiceModel, a bill id and target entity id, an
 * immediateReim flag, an invoiceFrom string, apply-bill references as untyped maps and attachment
 * file urls. Every field starts null, and the setters store values as given, lists included, with
 * no copying or checks.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

public class UploadAndReimburseRequest {
    private BillInvoiceModel billInvoice;
    private Long billId;
    /**
     * A boxed Boolean, so null is distinct from false, and unboxing it while null throws
     * NullPointerException.
     */
    private Boolean immediateReim;
    private String targetEntityId;
    private String invoiceFrom;
    /**
     * Each reference is a string-keyed map whose keys this type does not fix.
     */
    private List<Map<String, Object>> applyBillRefs;
    private List<String> attachmentFileUrls;

    public BillInvoiceModel getBillInvoice() {
        return billInvoice;
    }

    public void setBillInvoice(BillInvoiceModel billInvoice) {
        this.billInvoice = billInvoice;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Boolean getImmediateReim() {
        return immediateReim;
    }

    public void setImmediateReim(Boolean immediateReim) {
        this.immediateReim = immediateReim;
    }

    public String getTargetEntityId() {
        return targetEntityId;
    }

    public void setTargetEntityId(String targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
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
