package kd.fi.er.business.mailinvoice;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.common.mailinvoice.dto.MailToPoolRequestDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolResultDTO;

public class MailInvoiceToBillingPoolService {

    public List<MailToPoolResultDTO> convertToPool(MailToPoolRequestDTO request) {
        throw new UnsupportedOperationException();
    }

    public void bindAttachmentsToPool(Long poolId, List<String> attachmentFileUrls) {
        if (poolId == null || CollectionUtils.isEmpty(attachmentFileUrls)) {
            throw new IllegalArgumentException(ResManager.loadKDString("poolId和attachmentFileUrls不能为空。", "MailInvoiceToBillingPoolService_0", "fi-er-business"));
        }
        if (BusinessDataServiceHelper.loadSingle(poolId, "er_billingpool") == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("账单池记录不存在：{0}", "MailInvoiceToBillingPoolService_1", "fi-er-business", String.valueOf(poolId)));
        }
        AttachmentUtils.uploadWithoutView("er_billingpool", poolId, attachmentFileUrls);
    }
}
