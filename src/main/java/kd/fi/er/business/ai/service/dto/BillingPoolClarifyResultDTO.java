/*
 * Summary of one pool entry, made of a Long id, a serial number, an invoice type string and a
 * total amount.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;

public class BillingPoolClarifyResultDTO {
    private Long poolId;
    private String serialNo;
    private String invoiceType;
    /**
     * BigDecimal keeps decimal amounts exact, so 0.10 plus 0.20 gives exactly 0.30, which a double
     * would not.
     */
    private BigDecimal totalAmount;

    public Long getPoolId() {
        return poolId;
    }

    public void setPoolId(Long poolId) {
        this.poolId = poolId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
