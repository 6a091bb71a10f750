/*
 * Sends invoice items to the billing pool through the injected InvoiceOpenApiService and binds
 * request attachments to one resulting pool record. When immediateReim is true, it then generates
 * a reimbursement bill from the new pool IDs via BillingPoolReimburseHelper. execute runs that
 * whole flow in doCreatePoolAndReimburse, then derives overall success and the message from the
 * per-step flags in the returned DTO. The reimbursement step runs only after a successful pool
 * step, and attachment binding failures are logged without changing either step's outcome.
 */
package kd.fi.er.webapi.invoice.orchestration;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.BillSnapshotHelper;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolAndReimburseReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolAndReimburseResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.openapi.BillingPoolReimburseHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票一键入池并生成报销单编排器。
 */
public class CreatePoolAndReimburseOrchestrator implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(CreatePoolAndReimburseOrchestrator.class);

    private final InvoiceOpenApiService invoiceOpenApiService;

    /**
     * The service is supplied by the caller and used for the pool step only.
     */
    public CreatePoolAndReimburseOrchestrator(InvoiceOpenApiService invoiceOpenApiService) {
        this.invoiceOpenApiService = invoiceOpenApiService;
    }

    public void execute(InvoiceToPoolAndReimburseReqModel reqModel,
                        CustomApiResult<InvoiceToPoolAndReimburseResultDTO> result) {
        InvoiceToPoolAndReimburseResultDTO dto = doCreatePoolAndReimburse(reqModel);
        boolean overallSuccess;
        // A null immediateReim counts as false. For example, pool success with a failed
        // reimbursement gives "9999" and the reimbursement's error message.
        if (Boolean.TRUE.equals(reqModel.getImmediateReim())) {
            // 两步成功才算整体成功
            overallSuccess = Boolean.TRUE.equals(dto.getPoolSuccess())
                    && Boolean.TRUE.equals(dto.getReimburseSuccess());
        } else {
            // 仅入池，入池成功即成功
            overallSuccess = Boolean.TRUE.equals(dto.getPoolSuccess());
        }
        result.setData(dto);
        result.setErrorCode(overallSuccess ? "0000" : "9999");
        result.setStatus(overallSuccess);
        result.setMessage(overallSuccess ? "success" : buildCombinedErrorMessage(dto));
    }

    /**
     * 落账单池 + 入池成功后附件绑定到最大金额账单池 + 可选即刻一键生成报销单。
     */
    private InvoiceToPoolAndReimburseResultDTO doCreatePoolAndReimburse(
            InvoiceToPoolAndReimburseReqModel reqModel) {
        InvoiceToPoolAndReimburseResultDTO dto = new InvoiceToPoolAndReimburseResultDTO();

        // 第一步：发票转入账单池
        InvoiceToPoolReqModel poolReqModel = new InvoiceToPoolReqModel();
        poolReqModel.setInvoiceItems(reqModel.getInvoiceItems());
        poolReqModel.setInvoiceFrom(reqModel.getInvoiceFrom());
        InvoiceToPoolResultDTO poolResult = invoiceOpenApiService.transformInvoiceToPool(poolReqModel);
        // The EnableCvpOcr setting is copied as text: null or empty becomes "false", and any other
        // value, such as "true", is passed through unchanged.
        String enableCvpOcr = ErStdConfig.get("EnableCvpOcr");
        dto.setRecognizeAttachmentsVisually(StringUtils.isEmpty(enableCvpOcr) ? "false" : enableCvpOcr);
        // Pool fields are copied whether or not the pool step succeeded, so a failed pool still
        // reports its list and error.
        dto.setPoolList(poolResult.getPoolList());
        dto.setPoolSuccess(poolResult.getSuccess());
        dto.setPoolErrorMsg(poolResult.getErrorMsg());

        // 入池成功后，附件绑定到账单池金额最大的那条
        if (Boolean.TRUE.equals(poolResult.getSuccess())) {
            // Binding runs before the reimbursement step and before any poolList clearing below.
            bindAttachmentsToMaxAmountPool(reqModel, poolResult);
        }

        // 第二步：按需即刻生成报销单（依赖第一步落库的账单池 ID）
        if (Boolean.TRUE.equals(poolResult.getSuccess())
                && Boolean.TRUE.equals(reqModel.getImmediateReim())) {

            // 从第一步结果提取所有 poolId
            List<Long> poolIds = poolResult.getPoolList().stream()
                    .map(InvoiceToPoolResultDTO.PoolInfoDTO::getPoolId)
                    .collect(Collectors.toList());

            BillingPoolReimburseReqModel reimburseReq = new BillingPoolReimburseReqModel();
            reimburseReq.setBillingPoolIds(poolIds);
            reimburseReq.setTargetEntityId(reqModel.getTargetEntityId());
            reimburseReq.setBillId(reqModel.getBillId());
            reimburseReq.setApplyBillRefs(reqModel.getApplyBillRefs());

            // 账单池一键生成报销单
            BillingPoolReimburseResultDTO reimburseResult =
                    BillingPoolReimburseHelper.reimburseFromBillingPool(reimburseReq);

            dto.setReimburseSuccess(reimburseResult.getSuccess());
            // On success the error message is null; otherwise it is the helper's message, which
            // buildCombinedErrorMessage returns after a successful pool step.
            dto.setReimburseErrorMsg(Boolean.TRUE.equals(reimburseResult.getSuccess())
                    ? null : reimburseResult.getMessage());

            // 回填报销单信息
            dto.setBillId(reimburseResult.getBillId());
            dto.setBillNo(reimburseResult.getBillNo());
            dto.setEntityId(reimburseResult.getEntityId());
            dto.setDrawApplyResults(reimburseResult.getDrawApplyResults());
            if(Boolean.TRUE.equals(reimburseResult.getSuccess())) {
                // On success the pool list is dropped from the response, which then carries the
                // bill and its submit validation instead.
                dto.setPoolList(null);
                dto.setSubmitValidate(reimburseResult.getSubmitValidate());
                // 成功且开关开启 → 附带完整表单快照。
                if (ErStdConfig.getBoolean("poolintoreimburse.savesnapshot")) {
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(
                            reimburseResult.getBillId(), reimburseResult.getEntityId());
                    if (bill != null) {
                        dto.setBillSnapshot(BillSnapshotHelper.buildSnapshot(bill));
                    }
                }
            }
            // 失败时保留 poolList
        }

        return dto;
    }

    /**
     * Pool failure wins, so if both steps failed only the pool error is returned. Otherwise the
     * reimbursement error is returned.
     */
    private String buildCombinedErrorMessage(InvoiceToPoolAndReimburseResultDTO dto) {
        if (!Boolean.TRUE.equals(dto.getPoolSuccess())) {
            return dto.getPoolErrorMsg();
        }
        return dto.getReimburseErrorMsg();
    }

    /**
     * 入池成功后，将入参附件绑定到账单池金额最大的那条。
     * 目标 = poolList 中成功且有 poolId 的最大 totalAmount（并列取较早的）；金额为空的让位于有金额的。
     */
    private void bindAttachmentsToMaxAmountPool(InvoiceToPoolAndReimburseReqModel reqModel,
                                              InvoiceToPoolResultDTO poolResult) {
        List<String> attachmentFileUrls = reqModel.getAttachmentFileUrls();
        // With no attachment URLs or no pool entries there is nothing to bind, and the method
        // returns without logging.
        if (attachmentFileUrls == null || attachmentFileUrls.isEmpty()) {
            return;
        }
        List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList = poolResult.getPoolList();
        if (poolList == null || poolList.isEmpty()) {
            return;
        }
        // The try also covers the selection loop, so an exception there is logged and swallowed
        // like an upload failure.
        try {
            // 找 totalAmount 最大的那条账单池（并列取较早的）
            InvoiceToPoolResultDTO.PoolInfoDTO maxPool = null;
            for (InvoiceToPoolResultDTO.PoolInfoDTO pool : poolList) {
                // Entries that did not succeed or have no poolId are never chosen.
                if (!Boolean.TRUE.equals(pool.getSuccess()) || pool.getPoolId() == null) {
                    continue;
                }
                if (maxPool == null) {
                    maxPool = pool;
                } else if (pool.getTotalAmount() != null && (maxPool.getTotalAmount() == null
                        || pool.getTotalAmount().compareTo(maxPool.getTotalAmount()) > 0)) {
                    maxPool = pool;
                }
            }
            if (maxPool == null) {
                logger.info("附件绑定：未找到成功的账单池，跳过");
                return;
            }

            logger.info("附件绑定：目标账单池poolId={}, totalAmount={}, 附件数={}",
                    maxPool.getPoolId(), maxPool.getTotalAmount(), attachmentFileUrls.size());

            // All attachment URLs go to the er_billingpool record with the chosen poolId.
            AttachmentUtils.uploadWithoutView("er_billingpool", maxPool.getPoolId(), attachmentFileUrls);
        } catch (Exception e) {
            // 附件绑定失败不影响主流程，仅记录告警
            logger.warn("附件绑定失败，不影响主流程", e);
        }
    }
}
