package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class InvoiceMappingItemResultDTO {
    private List<BizItemDTO> bizItems;

    public List<BizItemDTO> getBizItems() {
        return bizItems;
    }

    public void setBizItems(List<BizItemDTO> bizItems) {
        this.bizItems = bizItems;
    }
}
