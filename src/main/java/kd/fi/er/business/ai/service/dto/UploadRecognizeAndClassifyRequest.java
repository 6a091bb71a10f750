/*
 * Holds a BillInvoiceModel together with an expenseHint string; both start null, and nothing here
 * requires the hint.
 */
package kd.fi.er.business.ai.service.dto;


public class UploadRecognizeAndClassifyRequest {
    private BillInvoiceModel billInvoice;
    private String expenseHint;

    public BillInvoiceModel getBillInvoice() {
        return billInvoice;
    }

    public void setBillInvoice(BillInvoiceModel billInvoice) {
        this.billInvoice = billInvoice;
    }

    public String getExpenseHint() {
        return expenseHint;
    }

    public void setExpenseHint(String expenseHint) {
        this.expenseHint = expenseHint;
    }
}
