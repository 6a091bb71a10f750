/*
 * Per-attachment outcome record that repeats the link fields (attachment id, entity id, bill id)
 * and adds a file URL, a bound attachment id, a success flag and a message. Every field is a plain
 * getter/setter pair with no derived state.
 */
package kd.fi.er.business.ai.service.dto;


public class AttachmentBindingResultDTO {
    private String attachmentId;
    private String fileUrl;
    private String entityId;
    private Long billId;
    /**
     * Long id kept separate from the string attachmentId field; nothing here converts one into the
     * other or keeps them consistent.
     */
    private Long boundAttachmentId;
    /**
     * Boolean wrapper, so the flag has three states: true, false, or null when it was never set;
     * unboxing it into a plain boolean throws on null.
     */
    private Boolean success;
    private String message;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBoundAttachmentId() {
        return boundAttachmentId;
    }

    public void setBoundAttachmentId(Long boundAttachmentId) {
        this.boundAttachmentId = boundAttachmentId;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
