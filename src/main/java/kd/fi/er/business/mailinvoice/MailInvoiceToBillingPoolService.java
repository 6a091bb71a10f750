package kd.fi.er.business.mailinvoice;

import java.util.List;
import kd.fi.er.common.mailinvoice.dto.MailToPoolRequestDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolResultDTO;

public class MailInvoiceToBillingPoolService {

    public List<MailToPoolResultDTO> convertToPool(MailToPoolRequestDTO request) {
        throw new UnsupportedOperationException();
    }

    public void bindAttachmentsToPool(Long poolId, List<String> attachmentFileUrls) {
        throw new UnsupportedOperationException();
    }
}
