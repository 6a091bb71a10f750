/*
 * Holds a list of url strings and stores the caller's list itself rather than a copy.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class OutlookFileDownloadModel {
    private List<String> urls;

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
}
