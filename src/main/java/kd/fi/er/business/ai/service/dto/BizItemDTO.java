package kd.fi.er.business.ai.service.dto;


public class BizItemDTO {
    private Long bizItemId;

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }
}
