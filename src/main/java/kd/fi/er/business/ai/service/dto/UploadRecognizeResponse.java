/*
 * Holds recognized items in three lists of the same InvoiceRecognizeResultDTO type: invoices,
 * upload failures and attachments. Each list starts null rather than empty, and the setters keep
 * the caller's lists, so readers check for null. UploadAndReimburseResponse.RecognizePhaseResult
 * wraps one of these alongside its counts.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class UploadRecognizeResponse {
    private List<InvoiceRecognizeResultDTO> invoiceList;
    private List<InvoiceRecognizeResultDTO> uploadFailedList;
    private List<InvoiceRecognizeResultDTO> attachmentList;

    public List<InvoiceRecognizeResultDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<InvoiceRecognizeResultDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public List<InvoiceRecognizeResultDTO> getUploadFailedList() {
        return uploadFailedList;
    }

    public void setUploadFailedList(List<InvoiceRecognizeResultDTO> uploadFailedList) {
        this.uploadFailedList = uploadFailedList;
    }

    public List<InvoiceRecognizeResultDTO> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<InvoiceRecognizeResultDTO> attachmentList) {
        this.attachmentList = attachmentList;
    }
}
