/*
 * Holds a single file URL string, null until set.
 */
package kd.fi.er.business.ai.service.dto;


public class FileDeleteModel {
    private String fileUrl;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
