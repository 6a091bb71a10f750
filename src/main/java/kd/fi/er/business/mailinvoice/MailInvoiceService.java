package kd.fi.er.business.mailinvoice;

import java.util.List;
import java.util.Map;
import kd.fi.er.common.mailinvoice.dto.MailCandidateDTO;
import kd.fi.er.common.mailinvoice.dto.MailScanRequestDTO;

public class MailInvoiceService {

    public List<Map<String, Object>> listAuthorizedEmails() {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> listProviders() {
        throw new UnsupportedOperationException();
    }

    public Long saveOrUpdateEmailConfig(String providerType, String emailAddress, String credential) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> listProcessedRecords(Long emailConfigId, Integer minScore, boolean includeFiles, boolean includePool, List<String> statusList) {
        throw new UnsupportedOperationException();
    }

    public List<Map<String, Object>> listInvoiceFiles(Long mailRecordId, List<String> statusList) {
        throw new UnsupportedOperationException();
    }

    public void disableEmailConfig(Long configId) {
        throw new UnsupportedOperationException();
    }

    public void testConnectionByConfig(Long configId, String emailAddress) {
        throw new UnsupportedOperationException();
    }

    public List<MailCandidateDTO> scanAllMailboxes(MailScanRequestDTO request) {
        throw new UnsupportedOperationException();
    }
}
