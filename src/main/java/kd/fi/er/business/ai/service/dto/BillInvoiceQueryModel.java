/*
 * Query parameters naming an entity id and a bill id, a list of serial number strings and a cost
 * company id. Every field is nullable, and the class requires no particular combination of them.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class BillInvoiceQueryModel {
    private String entityId;
    private Long billId;
    /**
     * Stored by reference; an empty list and a null list are distinct values here.
     */
    private List<String> serialNos;
    private Long costCompanyId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }
}
