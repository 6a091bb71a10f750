/*
 * Outcome for a single pool entry, giving its Long id and serial number string together with a
 * Boolean success flag and a message.
 */
package kd.fi.er.business.ai.service.dto;


public class BillingPoolAuditResultDTO {
    /**
     * Boxed Boolean; null means the flag was never set, and unboxing it would throw
     * NullPointerException.
     */
    private Boolean success;
    private Long poolId;
    private String serialNo;
    private String message;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Long getPoolId() {
        return poolId;
    }

    public void setPoolId(Long poolId) {
        this.poolId = poolId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
