/*
 * One recognition result, made of the parsed invoice as a fastjson JSONObject, a status flag, the
 * file URL and name, and a message.
 */
package kd.fi.er.business.ai.service.dto;

import com.alibaba.fastjson.JSONObject;

public class InvoiceRecognizeResultDTO {
    private JSONObject invoiceJson;
    /**
     * Primitive boolean, unlike the Boolean flags in the other DTOs here, so it defaults to false
     * and can never be null; its getter is isStatus.
     */
    private boolean status;
    private String fileUrl;
    private String fileName;
    private String message;

    public JSONObject getInvoiceJson() {
        return invoiceJson;
    }

    public void setInvoiceJson(JSONObject invoiceJson) {
        this.invoiceJson = invoiceJson;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
