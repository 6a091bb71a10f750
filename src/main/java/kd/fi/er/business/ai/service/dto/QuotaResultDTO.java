/*
 * Holds a hasQuota flag with the quota, used and remaining amounts. Each setter stores its value
 * as given, so nothing here keeps remainingAmount equal to quotaAmount minus usedAmount: a quota
 * of 100 with 30 used reads 70 only if the caller sets it.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;

public class QuotaResultDTO {
    private Boolean hasQuota;
    private BigDecimal quotaAmount;
    private BigDecimal usedAmount;
    private BigDecimal remainingAmount;

    public Boolean getHasQuota() {
        return hasQuota;
    }

    public void setHasQuota(Boolean hasQuota) {
        this.hasQuota = hasQuota;
    }

    public BigDecimal getQuotaAmount() {
        return quotaAmount;
    }

    public void setQuotaAmount(BigDecimal quotaAmount) {
        this.quotaAmount = quotaAmount;
    }

    public BigDecimal getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(BigDecimal usedAmount) {
        this.usedAmount = usedAmount;
    }

    public BigDecimal getRemainingAmount() {
        return remainingAmount;
    }

    public void setRemainingAmount(BigDecimal remainingAmount) {
        this.remainingAmount = remainingAmount;
    }
}
