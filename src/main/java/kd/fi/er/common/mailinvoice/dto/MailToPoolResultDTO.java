/*
 * Result for one file id: whether it succeeded, plus the serial number, pool id and message that
 * go with it. All fields are plain mutable properties with no checks; success is false until set,
 * and the object fields stay null until set.
 */
package kd.fi.er.common.mailinvoice.dto;

public class MailToPoolResultDTO {
    private Long fileId;
    private boolean success;
    private String serialNo;
    private Long poolId;
    private String message;

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Long getPoolId() {
        return poolId;
    }

    public void setPoolId(Long poolId) {
        this.poolId = poolId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
