/*
 * Wraps a single list of AttachmentDirectBindingLinkDTO entries, which is null until set and
 * stored as the reference passed in.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class AttachmentDirectBindingDTO {
    private List<AttachmentDirectBindingLinkDTO> links;

    public List<AttachmentDirectBindingLinkDTO> getLinks() {
        return links;
    }

    public void setLinks(List<AttachmentDirectBindingLinkDTO> links) {
        this.links = links;
    }
}
