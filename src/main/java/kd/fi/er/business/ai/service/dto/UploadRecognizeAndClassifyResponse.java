/*
 * Pairs an UploadRecognizeResponse with a classification result held as an untyped string-keyed
 * map, so its keys are fixed by whatever fills it, not by this type.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.Map;

public class UploadRecognizeAndClassifyResponse {
    private UploadRecognizeResponse uploadResult;
    private Map<String, Object> classifyResult;

    public UploadRecognizeResponse getUploadResult() {
        return uploadResult;
    }

    public void setUploadResult(UploadRecognizeResponse uploadResult) {
        this.uploadResult = uploadResult;
    }

    public Map<String, Object> getClassifyResult() {
        return classifyResult;
    }

    public void setClassifyResult(Map<String, Object> classifyResult) {
        this.classifyResult = classifyResult;
    }
}
