/*
 * Plain record of one user, made of a boxed Long user id plus number, name and phone strings, each
 * null until set and returned as stored.
 */
package kd.fi.er.business.ai.service.dto;


public class AuthUserDTO {
    /**
     * Wrapper type, so an absent id is null instead of 0.
     */
    private Long userId;
    private String number;
    private String name;
    private String phone;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
