/*
 * Holds the result of sending invoices to a pool: an overall success flag with an error message, a
 * list of PoolInfoDTO entries and a recognizeAttachmentsVisually string. Every field is set and
 * read through plain accessors, with no checks or defaults.
 * UploadAndReimburseResponse.PoolPhaseResult reuses the nested PoolInfoDTO as its own element
 * type.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;
import java.util.List;

public class InvoiceToPoolResultDTO {
    private List<PoolInfoDTO> poolList;
    /**
     * A boxed Boolean stays null until it is set, so null is distinct from false, and unboxing it
     * while null throws NullPointerException.
     */
    private Boolean success;
    private String errorMsg;
    /**
     * This is kept as a String, not a Boolean, so its values are whatever the caller stores.
     */
    private String recognizeAttachmentsVisually;

    public List<PoolInfoDTO> getPoolList() {
        return poolList;
    }

    public void setPoolList(List<PoolInfoDTO> poolList) {
        this.poolList = poolList;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getRecognizeAttachmentsVisually() {
        return recognizeAttachmentsVisually;
    }

    public void setRecognizeAttachmentsVisually(String recognizeAttachmentsVisually) {
        this.recognizeAttachmentsVisually = recognizeAttachmentsVisually;
    }

    /**
     * This type is static, so it can be built without an outer InvoiceToPoolResultDTO, as the list
     * in UploadAndReimburseResponse.PoolPhaseResult needs.
     */
    public static class PoolInfoDTO {
        private Long poolId;
        private Boolean success;
        /**
         * The amounts are BigDecimal, so compare them with compareTo: equals also weighs scale,
         * and 2.0 and 2.00 are not equal under it.
         */
        private BigDecimal totalAmount;
        private String serialNo;
        private BigDecimal oriBalanceAmount;
        private String message;
        private Long bizItemId;
        private String billStatus;

        public Long getPoolId() {
            return poolId;
        }

        public void setPoolId(Long poolId) {
            this.poolId = poolId;
        }

        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public BigDecimal getTotalAmount() {
            return totalAmount;
        }

        public void setTotalAmount(BigDecimal totalAmount) {
            this.totalAmount = totalAmount;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

        public BigDecimal getOriBalanceAmount() {
            return oriBalanceAmount;
        }

        public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
            this.oriBalanceAmount = oriBalanceAmount;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Long getBizItemId() {
            return bizItemId;
        }

        public void setBizItemId(Long bizItemId) {
            this.bizItemId = bizItemId;
        }

        public String getBillStatus() {
            return billStatus;
        }

        public void setBillStatus(String billStatus) {
            this.billStatus = billStatus;
        }
    }
}
