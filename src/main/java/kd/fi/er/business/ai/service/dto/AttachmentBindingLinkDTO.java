/*
 * One link entry made of a string attachment id, a string entity id and a boxed Long bill id, each
 * null until set; the class enforces no relation between them.
 */
package kd.fi.er.business.ai.service.dto;


public class AttachmentBindingLinkDTO {
    private String attachmentId;
    private String entityId;
    /**
     * Boxed Long, so a bill id that was never set reads as null rather than 0.
     */
    private Long billId;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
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
}
