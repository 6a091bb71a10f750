package kd.fi.er.business.ai.service;

import java.util.List;
import java.util.Map;

public class OutlookMailOpenApiService {

    public List<Map<String, Object>> searchMails(String keyword, Integer scanCount) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> readMails(int count) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> readMailContent(String keyword, Integer scanCount) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> collectAndRecognizeInvoices(String keyword, Integer scanCount, Long costCompanyId, Long companyId, Long costDeptId, Long deptId, Long applierId) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> batchDownloadAndUpload(List<String> urls) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> batchDownloadAndUploadWithName(List<Map<String, Object>> files) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> requestDeviceCode() {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> pollForToken(String deviceCode, Integer interval) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> refreshToken() {
        throw new UnsupportedOperationException();
    }
}
