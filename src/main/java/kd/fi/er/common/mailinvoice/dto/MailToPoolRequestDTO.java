/*
 * Carries a list of file ids and one business item id, both nullable; the setter keeps the
 * caller's list itself, so later changes to that list show through the getter.
 */
package kd.fi.er.common.mailinvoice.dto;

import java.util.List;

public class MailToPoolRequestDTO {
    private List<Long> fileIds;
    private Long bizItemId;

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }
}
