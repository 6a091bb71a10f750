/*
 * Mutable holder that pairs a list of string task ids with a list of AttachmentBindingLinkDTO
 * entries. Both lists start null, and each setter stores the given list without copying or
 * checking it.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class AttachmentBindingDTO {
    private List<String> taskIds;
    private List<AttachmentBindingLinkDTO> links;

    public List<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    public List<AttachmentBindingLinkDTO> getLinks() {
        return links;
    }

    public void setLinks(List<AttachmentBindingLinkDTO> links) {
        this.links = links;
    }
}
