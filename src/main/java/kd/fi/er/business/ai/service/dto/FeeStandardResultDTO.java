/*
 * One fee standard line, made of an expense item id and name, an amount, a currency string and a
 * period string.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;

public class FeeStandardResultDTO {
    private Long expenseItemId;
    private String expenseItemName;
    /**
     * BigDecimal keeps scale, so 100 and 100.00 are unequal under equals but equal under
     * compareTo.
     */
    private BigDecimal amount;
    private String currency;
    /**
     * Free-text period; this class enforces no format on it.
     */
    private String period;

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public String getExpenseItemName() {
        return expenseItemName;
    }

    public void setExpenseItemName(String expenseItemName) {
        this.expenseItemName = expenseItemName;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }
}
