package kd.fi.er.business.ai.service.dto;


public class QuotaQueryReqModel {
    private Long expenseItemId;

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }
}
