/*
 * Generates a reimbursement bill from billing pool records through BillingPoolReimburseHelper and
 * writes the outcome into the caller's CustomApiResult. Duplicate protection applies only to new
 * bills. A cooldown check may end the call early; otherwise the target entity is marked in flight
 * before the helper runs and cleared afterwards, and results of slow runs are handed to the dedup
 * helper for caching.
 */
package kd.fi.er.webapi.invoice.orchestration;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.BillSnapshotHelper;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.openapi.BillingPoolReimburseHelper;

/**
 * 从账单池一键生成报销单编排器。
 * <p>
 * 委托 {@link BillingPoolReimburseHelper} 生成报销单；新建单据时按目标实体做去重（冷却期 / 在途标记），
 * 耗时过长的结果由 {@link ReimburseDedupHelper} 缓存。
 */
public class BillingPoolReimburseOrchestrator implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(BillingPoolReimburseOrchestrator.class);

    private final ReimburseDedupHelper dedupHelper = new ReimburseDedupHelper();

    public void execute(BillingPoolReimburseReqModel reqModel,
                        CustomApiResult<BillingPoolReimburseResultDTO> result) {
        // A null request, a null billId or any billId at or below zero counts as new; for example,
        // billId 0 gets dedup, while billId 42 skips it entirely.
        boolean isNewBill = reqModel == null || reqModel.getBillId() == null || reqModel.getBillId() <= 0L;
        String entityNumber = reqModel == null ? "" : reqModel.getTargetEntityId();
        long startTime = System.currentTimeMillis();
        // When the cooldown check returns true, the method ends here without calling the helper,
        // leaving the result as that check left it.
        if (isNewBill && dedupHelper.checkAndMarkCooldown(entityNumber, result)) {
            return;
        }
        if (isNewBill) {
            dedupHelper.markInflight(entityNumber);
        }
        try {
            BillingPoolReimburseResultDTO dto =
                    BillingPoolReimburseHelper.reimburseFromBillingPool(reqModel);
            // 成功且开关开启 → 附带完整表单快照。
            if (Boolean.TRUE.equals(dto.getSuccess()) && ErStdConfig.getBoolean("poolintoreimburse.savesnapshot")) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(dto.getBillId(), dto.getEntityId());
                if (bill != null) {
                    dto.setBillSnapshot(BillSnapshotHelper.buildSnapshot(bill));
                }
            }
            result.setData(dto);
            result.setErrorCode(Boolean.TRUE.equals(dto.getSuccess()) ? "0000" : "9999");
            result.setStatus(Boolean.TRUE.equals(dto.getSuccess()));
            result.setMessage(Boolean.TRUE.equals(dto.getSuccess()) ? "success" : dto.getMessage());
        } finally {
            // The nested finally clears the in-flight mark even if caching throws or the helper
            // threw. A helper exception still propagates, since nothing here catches it.
            if (isNewBill) {
                try {
                    // Only results that have data and took longer than
                    // SLOW_EXECUTION_THRESHOLD_MS, timed from before the cooldown check, are
                    // cached.
                    if (result.getData() != null
                            && (System.currentTimeMillis() - startTime) > ReimburseDedupHelper.SLOW_EXECUTION_THRESHOLD_MS) {
                        dedupHelper.cacheSlowResult(entityNumber, result.getData());
                    }
                } finally {
                    dedupHelper.clearInflight(entityNumber);
                }
            }
        }
    }

    /**
     * Returns the orchestrator's own helper instance, so callers see and change the same dedup
     * state.
     */
    public ReimburseDedupHelper getDedupHelper() {
        return dedupHelper;
    }
}
