/*
 * Identifies a biz item in three ways: a Long id, a number string and a name string. Nothing links
 * the three, so whoever fills the object must keep them consistent.
 */
package kd.fi.er.business.ai.service.dto;


public class BizItemDTO {
    private Long bizItemId;
    private String bizItemNumber;
    private String bizItemName;

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public String getBizItemNumber() {
        return bizItemNumber;
    }

    public void setBizItemNumber(String bizItemNumber) {
        this.bizItemNumber = bizItemNumber;
    }

    public String getBizItemName() {
        return bizItemName;
    }

    public void setBizItemName(String bizItemName) {
        this.bizItemName = bizItemName;
    }
}
