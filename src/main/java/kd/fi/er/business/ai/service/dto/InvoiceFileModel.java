/*
 * Has the same two fields as FileUploadModel, a file name and a Base64 content string, both null
 * until set.
 */
package kd.fi.er.business.ai.service.dto;


public class InvoiceFileModel {
    private String fileName;
    private String fileBase64;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileBase64() {
        return fileBase64;
    }

    public void setFileBase64(String fileBase64) {
        this.fileBase64 = fileBase64;
    }
}
