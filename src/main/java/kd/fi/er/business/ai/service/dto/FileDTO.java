/*
 * Describes a file by name, URL and size, plus a Boolean success flag and a message, so the same
 * type can report either a stored file or a failed attempt.
 */
package kd.fi.er.business.ai.service.dto;


public class FileDTO {
    private String fileName;
    private String fileUrl;
    /**
     * Long wrapper; null means the size was not set, which differs from a size of 0.
     */
    private Long fileSize;
    private Boolean success;
    private String message;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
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
