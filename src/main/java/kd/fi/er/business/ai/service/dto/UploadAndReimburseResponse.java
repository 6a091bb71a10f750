/*
 * Reports a run phase by phase: an overall status and error message, the name of the failed phase,
 * then one result each for recognition, mapping, pool and reimbursement. Each phase result is its
 * own static nested type except mapping, which is a plain list of InvoiceMappingItemResultDTO, and
 * a phase that was never filled stays null. The pool phase reuses
 * InvoiceToPoolResultDTO.PoolInfoDTO for its entries, and the recognition phase wraps an
 * UploadRecognizeResponse. Nothing here derives status from the phase results; callers set every
 * field themselves.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

public class UploadAndReimburseResponse {
    private String status;
    private String errorMsg;
    /**
     * failedPhase is a free string, and nothing here ties its value to which phase results are
     * null.
     */
    private String failedPhase;
    private RecognizePhaseResult recognizeResult;
    /**
     * Unlike the other phases, mapping has no wrapper type and so no success flag of its own.
     */
    private List<InvoiceMappingItemResultDTO> mappingResult;
    private PoolPhaseResult poolResult;
    private ReimbursePhaseResult reimburseResult;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getFailedPhase() {
        return failedPhase;
    }

    public void setFailedPhase(String failedPhase) {
        this.failedPhase = failedPhase;
    }

    public RecognizePhaseResult getRecognizeResult() {
        return recognizeResult;
    }

    public void setRecognizeResult(RecognizePhaseResult recognizeResult) {
        this.recognizeResult = recognizeResult;
    }

    public List<InvoiceMappingItemResultDTO> getMappingResult() {
        return mappingResult;
    }

    public void setMappingResult(List<InvoiceMappingItemResultDTO> mappingResult) {
        this.mappingResult = mappingResult;
    }

    public PoolPhaseResult getPoolResult() {
        return poolResult;
    }

    public void setPoolResult(PoolPhaseResult poolResult) {
        this.poolResult = poolResult;
    }

    public ReimbursePhaseResult getReimburseResult() {
        return reimburseResult;
    }

    public void setReimburseResult(ReimbursePhaseResult reimburseResult) {
        this.reimburseResult = reimburseResult;
    }

    /**
     * Wraps the full UploadRecognizeResponse with two counts. The counts are primitive ints, so
     * they read 0 until set, and nothing here computes them from the lists in detail.
     */
    public static class RecognizePhaseResult {
        private UploadRecognizeResponse detail;
        private int recognizedCount;
        private int failedCount;

        public UploadRecognizeResponse getDetail() {
            return detail;
        }

        public void setDetail(UploadRecognizeResponse detail) {
            this.detail = detail;
        }

        public int getRecognizedCount() {
            return recognizedCount;
        }

        public void setRecognizedCount(int recognizedCount) {
            this.recognizedCount = recognizedCount;
        }

        public int getFailedCount() {
            return failedCount;
        }

        public void setFailedCount(int failedCount) {
            this.failedCount = failedCount;
        }
    }

    /**
     * Mirrors the success, poolList and recognizeAttachmentsVisually fields of
     * InvoiceToPoolResultDTO but has no errorMsg, so filling it from that DTO goes field by field.
     */
    public static class PoolPhaseResult {
        /**
         * A boxed Boolean, so null is distinct from false.
         */
        private Boolean success;
        private List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList;
        private String recognizeAttachmentsVisually;

        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public List<InvoiceToPoolResultDTO.PoolInfoDTO> getPoolList() {
            return poolList;
        }

        public void setPoolList(List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList) {
            this.poolList = poolList;
        }

        public String getRecognizeAttachmentsVisually() {
            return recognizeAttachmentsVisually;
        }

        public void setRecognizeAttachmentsVisually(String recognizeAttachmentsVisually) {
            this.recognizeAttachmentsVisually = recognizeAttachmentsVisually;
        }
    }

    /**
     * Holds the reimbursement outcome: success and message, the entityId, billId and billNo, the
     * draw-apply results as a list of maps, and the submit validation and bill snapshot as maps.
     */
    public static class ReimbursePhaseResult {
        private Boolean success;
        private String message;
        private String entityId;
        private List<Map<String, Object>> drawApplyResults;
        private Long billId;
        private String billNo;
        /**
         * submitValidate and billSnapshot are string-keyed maps with no fixed keys here, so
         * readers check for each key and for null.
         */
        private Map<String, Object> submitValidate;
        private Map<String, Object> billSnapshot;

        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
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
}
