/*
 * Per-invoice check result keyed by a serial number string, with a nullable Boolean check status
 * and a message.
 */
package kd.fi.er.business.ai.service.dto;


public class InvoiceCheckResultDTO {
    private String serialNo;
    /**
     * A null status is possible and is not the same as false.
     */
    private Boolean checkStatus;
    private String message;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Boolean getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(Boolean checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
