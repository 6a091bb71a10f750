/*
 * Combined result that reports two outcomes separately. The first is the pool list with
 * poolSuccess and poolErrorMsg; the second is reimburseSuccess and reimburseErrorMsg, plus bill
 * id, number, entity id and the same three loosely typed parts as BillingPoolReimburseResultDTO.
 * Each outcome has its own flag and message, so the class allows one to be true while the other is
 * false or null.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

public class InvoiceToPoolAndReimburseResultDTO {
    /**
     * Plain string field whose content this class does not interpret.
     */
    private String recognizeAttachmentsVisually;
    /**
     * Reuses the nested InvoiceToPoolResultDTO.PoolInfoDTO type for each entry.
     */
    private List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList;
    /**
     * Boxed Boolean; null means the flag was never set, which differs from false.
     */
    private Boolean poolSuccess;
    private String poolErrorMsg;
    /**
     * Independent of poolSuccess; readers must check both flags rather than infer one from the
     * other.
     */
    private Boolean reimburseSuccess;
    private String reimburseErrorMsg;
    /**
     * Bill fields are boxed or reference types, so any of them may be null when left unset.
     */
    private Long billId;
    private String billNo;
    private String entityId;
    /**
     * This list of maps and the two maps below have the same types as in
     * BillingPoolReimburseResultDTO and are stored by reference.
     */
    private List<Map<String, Object>> drawApplyResults;
    private Map<String, Object> submitValidate;
    private Map<String, Object> billSnapshot;

    public String getRecognizeAttachmentsVisually() {
        return recognizeAttachmentsVisually;
    }

    public void setRecognizeAttachmentsVisually(String recognizeAttachmentsVisually) {
        this.recognizeAttachmentsVisually = recognizeAttachmentsVisually;
    }

    public List<InvoiceToPoolResultDTO.PoolInfoDTO> getPoolList() {
        return poolList;
    }

    public void setPoolList(List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList) {
        this.poolList = poolList;
    }

    public Boolean getPoolSuccess() {
        return poolSuccess;
    }

    public void setPoolSuccess(Boolean poolSuccess) {
        this.poolSuccess = poolSuccess;
    }

    public String getPoolErrorMsg() {
        return poolErrorMsg;
    }

    public void setPoolErrorMsg(String poolErrorMsg) {
        this.poolErrorMsg = poolErrorMsg;
    }

    public Boolean getReimburseSuccess() {
        return reimburseSuccess;
    }

    public void setReimburseSuccess(Boolean reimburseSuccess) {
        this.reimburseSuccess = reimburseSuccess;
    }

    public String getReimburseErrorMsg() {
        return reimburseErrorMsg;
    }

    public void setReimburseErrorMsg(String reimburseErrorMsg) {
        this.reimburseErrorMsg = reimburseErrorMsg;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<Map<String, Object>> getDrawApplyResults() {
        return drawApplyResults;
    }

    public void setDrawApplyResults(List<Map<String, Object>> drawApplyResults) {
        this.drawApplyResults = drawApplyResults;
    }

    public Map<String, Object> getSubmitValidate() {
        return submitValidate;
    }

    public void setSubmitValidate(Map<String, Object> submitValidate) {
        this.submitValidate = submitValidate;
    }

    public Map<String, Object> getBillSnapshot() {
        return billSnapshot;
    }

    public void setBillSnapshot(Map<String, Object> billSnapshot) {
        this.billSnapshot = billSnapshot;
    }
}
