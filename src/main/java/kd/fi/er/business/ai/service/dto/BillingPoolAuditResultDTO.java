package kd.fi.er.business.ai.service.dto;


public class BillingPoolAuditResultDTO {
    private Boolean success;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
