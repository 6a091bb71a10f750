/*
 * Holds recognition results in two lists of the same element type, invoiceList and failedList;
 * nothing here stops an entry from appearing in both.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class InvoiceRecognizeResponse {
    private List<InvoiceRecognizeResultDTO> invoiceList;
    /**
     * Null until set, like invoiceList.
     */
    private List<InvoiceRecognizeResultDTO> failedList;

    public List<InvoiceRecognizeResultDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<InvoiceRecognizeResultDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public List<InvoiceRecognizeResultDTO> getFailedList() {
        return failedList;
    }

    public void setFailedList(List<InvoiceRecognizeResultDTO> failedList) {
        this.failedList = failedList;
    }
}
