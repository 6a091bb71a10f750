package kd.fi.er.business.ai.service.dto;


public class AuthUserDTO {
    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
