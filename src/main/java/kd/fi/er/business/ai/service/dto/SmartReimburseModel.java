/*
 * Holds one request's inputs: a billId and pageId, the serial numbers to work on, an entityId and
 * a bizItemId. Fields start null and are stored as given; serialNos keeps the caller's list rather
 * than a copy.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class SmartReimburseModel {
    private Long billId;
    private String pageId;
    private List<String> serialNos;
    /**
     * entityId is a string, while billId and bizItemId are boxed Longs.
     */
    private String entityId;
    private Long bizItemId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }
}
