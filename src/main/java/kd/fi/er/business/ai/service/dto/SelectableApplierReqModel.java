/*
 * Holds an applier lookup by name or number, with a billId, pageId and formId alongside. Each
 * field is set on its own, and none is checked here.
 */
package kd.fi.er.business.ai.service.dto;


public class SelectableApplierReqModel {
    private String applierName;
    private String applierNumber;
    /**
     * billId is a boxed Long while pageId and formId are strings; all of them start null.
     */
    private Long billId;
    private String pageId;
    private String formId;

    public String getApplierName() {
        return applierName;
    }

    public void setApplierName(String applierName) {
        this.applierName = applierName;
    }

    public String getApplierNumber() {
        return applierNumber;
    }

    public void setApplierNumber(String applierNumber) {
        this.applierNumber = applierNumber;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
