/*
 * Request that carries one file as a name plus Base64 text, together with the entity number, bill
 * id and panel key it targets. The class only holds these values and neither decodes nor validates
 * them.
 */
package kd.fi.er.business.ai.service.dto;


public class AttachmentUploadAndBindRequest {
    private String entityNumber;
    private Long billId;
    private String attachmentPanelKey;
    private String fileName;
    /**
     * Base64 text of the file content held as a String; nothing here decodes it, and Base64 text
     * is about four thirds the raw size, e.g. 3 bytes become 4 characters.
     */
    private String fileBase64;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getAttachmentPanelKey() {
        return attachmentPanelKey;
    }

    public void setAttachmentPanelKey(String attachmentPanelKey) {
        this.attachmentPanelKey = attachmentPanelKey;
    }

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
