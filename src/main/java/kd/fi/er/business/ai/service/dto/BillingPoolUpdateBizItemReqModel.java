/*
 * Pairs a pool id with a biz item id, both boxed Long values that stay null until set.
 */
package kd.fi.er.business.ai.service.dto;


public class BillingPoolUpdateBizItemReqModel {
    private Long poolId;
    private Long bizItemId;

    public Long getPoolId() {
        return poolId;
    }

    public void setPoolId(Long poolId) {
        this.poolId = poolId;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }
}
