/*
 * Minimal outcome holder with a nullable Boolean success flag and a message string, which are set
 * independently of each other.
 */
package kd.fi.er.business.ai.service.dto;


public class BillingPoolUpdateBizItemResultDTO {
    private Boolean success;
    private String message;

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
