package kd.fi.er.business.ai.service.dto;

import java.util.List;

/**
 * Carries one list of Long pool ids, null until set and stored without copying.
 */
public class BillingPoolAuditReqModel {
    private List<Long> poolIds;

    public List<Long> getPoolIds() {
        return poolIds;
    }

    public void setPoolIds(List<Long> poolIds) {
        this.poolIds = poolIds;
    }
}
