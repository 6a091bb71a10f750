/*
 * Pairs a list of InvoiceMappingItemResultDTO results with an extServiceErrorMsg string; both stay
 * null until set. The same element type is used for UploadAndReimburseResponse's mappingResult.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;

public class MappingItemResult {
    private List<InvoiceMappingItemResultDTO> resultList;
    private String extServiceErrorMsg;

    public List<InvoiceMappingItemResultDTO> getResultList() {
        return resultList;
    }

    public void setResultList(List<InvoiceMappingItemResultDTO> resultList) {
        this.resultList = resultList;
    }

    public String getExtServiceErrorMsg() {
        return extServiceErrorMsg;
    }

    public void setExtServiceErrorMsg(String extServiceErrorMsg) {
        this.extServiceErrorMsg = extServiceErrorMsg;
    }
}
