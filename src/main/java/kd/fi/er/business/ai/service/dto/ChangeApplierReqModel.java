/*
 * Request that holds the new applier id and the bill id as Long values, plus page id and form id
 * strings; the class only stores them.
 */
package kd.fi.er.business.ai.service.dto;


public class ChangeApplierReqModel {
    private Long newApplierId;
    private Long billId;
    /**
     * Page and form ids are plain strings with no format check, so blank or null values pass
     * through unchanged.
     */
    private String pageId;
    private String formId;

    public Long getNewApplierId() {
        return newApplierId;
    }

    public void setNewApplierId(Long newApplierId) {
        this.newApplierId = newApplierId;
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
