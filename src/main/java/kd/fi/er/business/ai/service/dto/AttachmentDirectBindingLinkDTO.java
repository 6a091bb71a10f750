/*
 * Same shape as AttachmentBindingLinkDTO except that a file URL string replaces the attachment id,
 * so each link names its file by location; all three fields start null.
 */
package kd.fi.er.business.ai.service.dto;


public class AttachmentDirectBindingLinkDTO {
    private String fileUrl;
    private String entityId;
    private Long billId;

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
}
