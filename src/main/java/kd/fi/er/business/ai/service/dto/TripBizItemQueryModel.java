/*
 * Holds serial numbers with an applier id and a company id, the same serialNos and applierId pair
 * that PoolQueryReqModel carries. All of them start null, and none is checked here.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class TripBizItemQueryModel {
    private List<String> serialNos;
    private Long applierId;
    private Long companyId;

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }
}
