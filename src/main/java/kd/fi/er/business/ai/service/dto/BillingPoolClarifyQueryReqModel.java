/*
 * Holds only an applier id as a boxed Long, which stays null until setApplierId is called.
 */
package kd.fi.er.business.ai.service.dto;


public class BillingPoolClarifyQueryReqModel {
    private Long applierId;

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }
}
