/*
 * Creates or extends a reimbursement bill from billing-pool records in one call, and checks all it
 * can before it writes anything. The call first loads and checks the records, then picks and fills
 * the bill, and works out the apply-bill draws against a running remainder. Only after the bill
 * saves does it persist the pool balances and the apply-bill drawn amounts and copy the pool
 * attachments. Each failure it detects, and any KDBizException, returns a result with success
 * false and a message. submitValidate then reports, without blocking, whether the saved bill could
 * be submitted.
 */
package kd.fi.er.formplugin.openapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.servicehelper.BillCardServiceHelper;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A reimbursement bill from billing-pool records: a new bill of the target entity (by default the
 * trip reimbursement bill when every record's business item is a trip one, else the daily one) for
 * the first record's applier, or the editable bill billId names. Each record becomes an expense
 * entry row for its balance, which is then used up, and its attachments follow onto the bill; the
 * approved apply bills of applyBillRefs ({billId, entityId}) are drawn up to the sum of the rows added.
 */
public class BillingPoolReimburseHelper {

    private static final Log logger = LogFactory.getLog(BillingPoolReimburseHelper.class);

    public static BillingPoolReimburseResultDTO reimburseFromBillingPool(BillingPoolReimburseReqModel reqModel) {
        BillingPoolReimburseResultDTO dto = new BillingPoolReimburseResultDTO();
        // The result starts as a failure, so each early return only needs to set a message.
        dto.setSuccess(false);
        try {
            List<DynamicObject> pools = new ArrayList<>();
            boolean allTrip = true;
            // A null id list counts as empty and ends in the no-records message. The first missing
            // or zero-balance record stops the call before any bill is created or saved.
            for (Long poolId : CollectionUtils.emptyIfNull(reqModel.getBillingPoolIds())) {
                DynamicObject pool = BusinessDataServiceHelper.loadSingle(poolId, InvoiceOpenApiService.POOL_ENTITY);
                if (pool == null || pool.getBigDecimal("balanceamount").signum() <= 0) {
                    dto.setMessage(pool == null ? "No billing pool record " + poolId + "."
                            : "Billing pool record " + poolId + " (" + pool.getString("serialno") + ") has no balance left.");
                    return dto;
                }
                // allTrip stays true only while every record's business item is a trip one. For
                // example, items trip, trip, daily give false, so the daily reimbursement entity
                // is chosen unless a target entity is given.
                allTrip = allTrip && "trip".equals(pool.getString("bizitem.specialbill"));
                pools.add(pool);
            }
            if (pools.isEmpty()) {
                dto.setMessage("No billing pool records given.");
                return dto;
            }
            String entity = StringUtils.isNotBlank(reqModel.getTargetEntityId()) ? reqModel.getTargetEntityId()
                    : allTrip ? "er_tripreimbursebill" : "er_dailyreimbursebill";
            // A billId that is null, zero or negative means a new bill for the first record's
            // applier. For example, billId 0 creates a bill, and billId 42 loads bill 42 of the
            // chosen entity.
            boolean isNew = reqModel.getBillId() == null || reqModel.getBillId() <= 0L;
            DynamicObject bill = isNew ? BillCardServiceHelper.newBill(entity, ErCommonUtils.getPk(pools.get(0).get("applier")))
                    : BillCardServiceHelper.load(entity, reqModel.getBillId());
            // Both new and loaded bills pass this check, so a loaded bill that is already
            // submitted or approved is refused.
            if (!BillCardServiceHelper.isEditable(bill)) {
                dto.setMessage("Bill " + bill.getString("billno") + " in status " + bill.getString("billstatus") + " can no longer be edited.");
                return dto;
            }
            // Only a new bill takes the first record's cost company; an existing bill keeps its
            // own.
            if (isNew && pools.get(0).get("costcompany") != null) {
                bill.set("costcompany", pools.get(0).get("costcompany"));
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("expenseentryentity");
            // left sums the balances of all rows added and caps the total drawn from the apply
            // bills. For example, balances 300 and 200 give left 500.
            BigDecimal left = BigDecimal.ZERO;
            for (DynamicObject pool : pools) {
                left = left.add(pool.getBigDecimal("balanceamount"));
                DynamicObject row = rows.addNew();
                row.set("bizitem", pool.get("bizitem"));
                row.set("expenseitem", pool.get("bizitem.expenseitem"));
                // A row carries the record's remaining balance, not its original amount, which
                // matches the balance being set to zero after saving.
                row.set("expenseamount", pool.getBigDecimal("balanceamount"));
                row.set("taxamount", pool.get("taxamount"));
                row.set("serialno", pool.getString("serialno"));
            }
            // Called once all new rows are in place and before the bill is saved.
            BillCardServiceHelper.sumTotal(bill);
            List<Map<String, Object>> draws = new ArrayList<>();
            List<DynamicObject> drawn = new ArrayList<>();
            for (Map<String, Object> ref : CollectionUtils.emptyIfNull(reqModel.getApplyBillRefs())) {
                Long applyId = ErCommonUtils.getPk(ref.get("billId"));
                String applyEntity = ref.get("entityId") == null ? "er_dailyapplybill" : String.valueOf(ref.get("entityId"));
                DynamicObject apply = applyId == null ? null : BusinessDataServiceHelper.loadSingle(applyId, applyEntity);
                // Each draw is the apply bill's undrawn part, capped by what is left. With left
                // 500, an apply bill with total 800 and drawn 500 gives 300. The next, with total
                // 1000 and drawn 0, gives 200. A third gives 0 and is reported as having nothing
                // to draw.
                BigDecimal amount = apply == null ? BigDecimal.ZERO
                        : apply.getBigDecimal("totalamount").subtract(apply.getBigDecimal("drawnamount")).min(left);
                // Checks run in this order: missing bill, then status not "C", then nothing to
                // draw. A failing reference is only recorded in draws; it does not stop the call
                // or change left.
                String problem = apply == null ? "No apply bill " + applyId + " of " + applyEntity + "."
                        : !"C".equals(apply.getString("billstatus")) ? "Apply bill " + apply.getString("billno") + " is not approved."
                        : amount.signum() <= 0 ? "Nothing to draw from apply bill " + apply.getString("billno") + "." : null;
                Map<String, Object> draw = new LinkedHashMap<>();
                draw.put("billId", applyId);
                draw.put("entityId", applyEntity);
                draw.put("success", problem == null);
                draw.put("message", problem == null ? "success" : problem);
                if (problem == null) {
                    draw.put("billNo", apply.getString("billno"));
                    draw.put("drawAmount", amount);
                    // The drawn amount changes only in memory here; it is persisted after the bill
                    // saves.
                    apply.set("drawnamount", apply.getBigDecimal("drawnamount").add(amount));
                    left = left.subtract(amount);
                    drawn.add(apply);
                    // The first successful draw becomes the bill's source. Later draws, or a bill
                    // that already has a source, leave it unchanged.
                    if (bill.get("sourcebillid") == null) {
                        bill.set("sourcebillid", applyId);
                        bill.set("sourcebilltype", applyEntity);
                    }
                }
                draws.add(draw);
            }
            // If this save fails, the zeroed balances and new drawn amounts below are never
            // written.
            Map<String, Object> saved = BillCardServiceHelper.save(bill);
            if (!Boolean.TRUE.equals(saved.get("success"))) {
                dto.setMessage(String.valueOf(saved.get("message")));
                return dto;
            }
            List<Object> poolIds = new ArrayList<>();
            for (DynamicObject pool : pools) {
                // The whole balance went onto the bill, so every record is emptied.
                pool.set("balanceamount", BigDecimal.ZERO);
                poolIds.add(pool.getPkValue());
            }
            SaveServiceHelper.save(pools.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(drawn.toArray(new DynamicObject[0]));
            List<String> urls = new ArrayList<>();
            // This finds attachments held by any of the pool records and copies their urls onto
            // the saved bill by its new primary key.
            for (DynamicObject attachment : BusinessDataServiceHelper.load(AttachmentUtils.ATTACHMENT_ENTITY, "url", new QFilter[]{
                    new QFilter("entity", "=", InvoiceOpenApiService.POOL_ENTITY), new QFilter("billid", "in", poolIds)})) {
                urls.add(attachment.getString("url"));
            }
            if (!urls.isEmpty()) {
                AttachmentUtils.uploadWithoutView(entity, (Long) bill.getPkValue(), urls);
            }
            dto.setSuccess(true);
            dto.setMessage("success");
            dto.setBillId((Long) bill.getPkValue());
            dto.setBillNo(bill.getString("billno"));
            dto.setEntityId(entity);
            dto.setDrawApplyResults(draws);
            // The submit check runs on the saved bill and is only reported; it never turns success
            // back to false.
            dto.setSubmitValidate(submitValidate(bill));
        } catch (KDBizException e) {
            logger.warn("账单池生成报销单失败: {}", e.getMessage());
            dto.setMessage(e.getMessage());
        }
        return dto;
    }

    /** Whether the saved bill would pass submission: its status allows it, the head fields are filled, each entry row has a business item and a positive amount. */
    private static Map<String, Object> submitValidate(DynamicObject bill) {
        // All problems are collected instead of stopping at the first, so the message lists every
        // one.
        List<String> problems = new ArrayList<>();
        if (!BillCardServiceHelper.isEditable(bill)) {
            problems.add("Status " + bill.getString("billstatus") + " cannot be submitted.");
        }
        for (String key : new String[]{"applier", "org", "company", "costcompany", "currency"}) {
            if (bill.get(key) == null) {
                problems.add("Head field " + key + " is empty.");
            }
        }
        // The counter is 1-based for the messages and also shows whether the bill has any rows.
        // For example, a second row with amount 0 gives "Expense entry 2 needs ...".
        int line = 0;
        for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
            line++;
            if (row.get("bizitem") == null || row.getBigDecimal("expenseamount").signum() <= 0) {
                problems.add("Expense entry " + line + " needs a business item and a positive amount.");
            }
        }
        if (line == 0) {
            problems.add("The bill has no expense entries.");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", problems.isEmpty());
        result.put("message", problems.isEmpty() ? "The bill can be submitted." : String.join(" ", problems));
        return result;
    }
}
