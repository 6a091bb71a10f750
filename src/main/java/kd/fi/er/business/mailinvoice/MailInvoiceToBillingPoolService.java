/*
 * Turns chosen mail files into billing pool entries one file at a time. Each file is recognized as
 * an invoice from its stored url and pushed to the pool with the current user as applier, and its
 * url is attached to the new pool record. One pool request, carrying the user's first department
 * and company, is reused with its item list replaced per file. Every requested file id gets a
 * result, and a file that passes the ownership check has its status, pool id and message saved
 * whether pooling succeeded or failed.
 */
package kd.fi.er.business.mailinvoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.collections4.CollectionUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.UserOpenApiService;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.ai.service.dto.UserDTO;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.common.mailinvoice.dto.MailToPoolRequestDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolResultDTO;

/** Mail files into the billing pool, each on its own: recognized, pooled, and bound to its pool record. */
public class MailInvoiceToBillingPoolService {

    public List<MailToPoolResultDTO> convertToPool(MailToPoolRequestDTO request) {
        if (request == null || CollectionUtils.isEmpty(request.getFileIds())) {
            throw new IllegalArgumentException(ResManager.loadKDString("fileIds不能为空。", "MailInvoiceToBillingPoolService_0", "fi-er-business"));
        }
        long userId = RequestContext.get().getCurrUserId();
        List<UserDTO> depts = new UserOpenApiService().queryDeptByUserId(userId);
        InvoiceToPoolReqModel pool = new InvoiceToPoolReqModel();
        pool.setApplierId(userId);
        // With no department row, the department and company stay null, and the cost company
        // copies the company.
        pool.setDeptId(depts.isEmpty() ? null : depts.get(0).getDeptId());
        pool.setCompanyId(depts.isEmpty() ? null : depts.get(0).getCompanyId());
        pool.setCostCompanyId(pool.getCompanyId());
        pool.setInvoiceFrom("mail");
        InvoiceOpenApiService invoiceService = new InvoiceOpenApiService();
        List<MailToPoolResultDTO> results = new ArrayList<>();
        // A failure of one file never stops the loop; each id's result is added before the checks,
        // so the answer keeps request order.
        for (Long fileId : request.getFileIds()) {
            MailToPoolResultDTO result = new MailToPoolResultDTO();
            result.setFileId(fileId);
            results.add(result);
            DynamicObject file = BusinessDataServiceHelper.loadSingle(fileId, MailInvoiceService.FILE);
            // Missing, foreign or already pooled (status 1) files are reported and skipped without
            // saving, so a file that failed before (status 2) can be retried.
            if (file == null || !MailInvoiceService.mine(file.getDynamicObject("mailrecord")) || "1".equals(file.getString("status"))) {
                result.setMessage(ResManager.loadKDString("邮件文件不存在或已入账单池：{0}", "MailInvoiceToBillingPoolService_1", "fi-er-business", String.valueOf(fileId)));
                continue;
            }
            try {
                String url = file.getString("url");
                JSONObject invoice = invoiceService.recognizeFile(file.getString("filename"), url, pool.getCostCompanyId()).getInvoiceJson();
                if (invoice == null) {
                    throw new KDBizException(ResManager.loadKDString("未识别到发票。", "MailInvoiceToBillingPoolService_2", "fi-er-business"));
                }
                result.setSerialNo(invoice.getString("serialNo"));
                InvoiceToPoolReqModel.InvoicePoolItem item = new InvoiceToPoolReqModel.InvoicePoolItem();
                item.setSerialNo(result.getSerialNo());
                item.setBizItemId(request.getBizItemId());
                // Replaces the previous file's item, so each pool call carries exactly one
                // invoice.
                pool.setInvoiceItems(Collections.singletonList(item));
                InvoiceToPoolResultDTO pooled = invoiceService.transformInvoiceToPool(pool);
                // Both a success flag and a non-empty pool list are required, and only the first
                // pool id is kept.
                if (!Boolean.TRUE.equals(pooled.getSuccess()) || CollectionUtils.isEmpty(pooled.getPoolList())) {
                    throw new KDBizException(pooled.getErrorMsg());
                }
                result.setPoolId(pooled.getPoolList().get(0).getPoolId());
                AttachmentUtils.uploadWithoutView("er_billingpool", result.getPoolId(), Collections.singletonList(url));
                result.setSuccess(true);
                // The mail turns to status 1 as soon as any one of its files pools.
                MailInvoiceService.save(MailInvoiceService.set(file.getDynamicObject("mailrecord"), "status", "1"));
            } catch (RuntimeException e) {
                result.setMessage(e.getMessage());
            }
            // On success the message stays null, which clears an earlier failure message on the
            // file.
            MailInvoiceService.save(MailInvoiceService.set(file, "status", result.isSuccess() ? "1" : "2",
                    "poolid", result.getPoolId(), "message", result.getMessage()));
        }
        return results;
    }

    public void bindAttachmentsToPool(Long poolId, List<String> attachmentFileUrls) {
        // Attaches the urls to the given pool record as they are; no owner of the pool record is
        // checked here.
        if (poolId == null || CollectionUtils.isEmpty(attachmentFileUrls)) {
            throw new IllegalArgumentException(ResManager.loadKDString("poolId和attachmentFileUrls不能为空。", "MailInvoiceToBillingPoolService_3", "fi-er-business"));
        }
        AttachmentUtils.uploadWithoutView("er_billingpool", poolId, attachmentFileUrls);
    }
}
