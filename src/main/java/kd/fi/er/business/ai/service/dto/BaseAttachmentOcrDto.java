/*
 * Describes one attachment by id, file name, URL and a class type string, plus an open map of
 * extra fields keyed by name.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.Map;

public class BaseAttachmentOcrDto {
    private String attachmentId;
    private String fileName;
    private String fileUrl;
    private String classType;
    /**
     * Values are typed Object, so readers must cast each one by key; the map passed to setFields
     * is kept as is, so later changes the caller makes to it show through getFields.
     */
    private Map<String, Object> fields;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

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

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }
}
