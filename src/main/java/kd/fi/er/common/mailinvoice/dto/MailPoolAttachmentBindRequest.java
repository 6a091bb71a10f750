/*
 * Carries a pool id and the file URLs to attach to it; both start null and are stored and returned
 * as given, without checks.
 */
package kd.fi.er.common.mailinvoice.dto;

import java.util.List;

public class MailPoolAttachmentBindRequest {
    private Long poolId;
    private List<String> attachmentFileUrls;

    public Long getPoolId() {
        return poolId;
    }

    public void setPoolId(Long poolId) {
        this.poolId = poolId;
    }

    public List<String> getAttachmentFileUrls() {
        return attachmentFileUrls;
    }

    public void setAttachmentFileUrls(List<String> attachmentFileUrls) {
        this.attachmentFileUrls = attachmentFileUrls;
    }
}
