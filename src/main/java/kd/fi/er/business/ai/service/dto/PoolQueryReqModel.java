/*
 * Holds query filters: serial numbers, pool ids and an applier id. Each is null until set, and
 * nothing here requires any of them or ties them together.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class PoolQueryReqModel {
    private List<String> serialNos;
    private List<Long> poolIds;
    private Long applierId;

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public List<Long> getPoolIds() {
        return poolIds;
    }

    public void setPoolIds(List<Long> poolIds) {
        this.poolIds = poolIds;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }
}
