/*
 * For one serial number string, holds a list of BizItemDTO entries and a message string.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class InvoiceMappingItemResultDTO {
    /**
     * The list may be null, empty or hold several items; the class sets no bound on its size.
     */
    private List<BizItemDTO> bizItems;
    private String serialNo;
    private String message;

    public List<BizItemDTO> getBizItems() {
        return bizItems;
    }

    public void setBizItems(List<BizItemDTO> bizItems) {
        this.bizItems = bizItems;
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
