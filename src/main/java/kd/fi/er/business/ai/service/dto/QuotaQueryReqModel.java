/*
 * Holds an expense item id, a user id and a period as a java.util.Date, which is mutable; the
 * setter keeps the caller's Date, so changing it afterwards changes this request.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.Date;

public class QuotaQueryReqModel {
    private Long expenseItemId;
    private Long userId;
    private Date period;

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Date getPeriod() {
        return period;
    }

    public void setPeriod(Date period) {
        this.period = period;
    }
}
