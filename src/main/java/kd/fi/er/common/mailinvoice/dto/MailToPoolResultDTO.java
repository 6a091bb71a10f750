package kd.fi.er.common.mailinvoice.dto;


public class MailToPoolResultDTO {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
