/*
 * Reports a biz item by number and Long id together with a special bill type string; the type is
 * free text here, with no enum or check on its allowed values.
 */
package kd.fi.er.business.ai.service.dto;


public class BizItemSpecialTypeResultDTO {
    private String bizItemNumber;
    private Long bizItemId;
    private String specialBillType;

    public String getBizItemNumber() {
        return bizItemNumber;
    }

    public void setBizItemNumber(String bizItemNumber) {
        this.bizItemNumber = bizItemNumber;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public String getSpecialBillType() {
        return specialBillType;
    }

    public void setSpecialBillType(String specialBillType) {
        this.specialBillType = specialBillType;
    }
}
