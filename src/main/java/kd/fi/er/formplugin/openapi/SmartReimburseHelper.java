/*
 * Both public entry points get a bill, either by entity and id or from the page's open view, and
 * pass it to addInvoices; any KDBizException becomes a map with success false. addInvoices accepts
 * only an editable daily or trip reimbursement bill and drops repeated serial numbers. It refuses
 * the whole batch if any number is unknown or already on an expense row, and otherwise appends one
 * row per number and saves. BillType links the two reimbursement entities to business items.
 */
package kd.fi.er.formplugin.openapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.classify.ClassifyPrepareService;
import kd.fi.er.business.servicehelper.BillCardServiceHelper;
import kd.fi.er.business.servicehelper.FormViewHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能报销: the serialNos' invoices added to a reimbursement bill as expense entries (the business item
 * each maps to, its expense item, amount and tax), then the bill saved.
 */
public class SmartReimburseHelper {

    /** On the saved bill of the bill type's entity. */
    public static Map<String, Object> smartReimburse(BillType billType, Long billId, List<String> serialNos) {
        try {
            // A null type is thrown and then caught just below, so the caller still gets a failure
            // map.
            if (billType == null) {
                throw new KDBizException(ResManager.loadKDString("无法确定报销单类型。", "SmartReimburseHelper_0", "fi-er-formplugin"));
            }
            return addInvoices(BillCardServiceHelper.load(billType.entityId, billId), serialNos);
        } catch (KDBizException e) {
            return failure(e.getMessage());
        }
    }

    /** On the bill open in the view of the pageId. */
    public static Map<String, Object> smartReimburseByPageId(String pageId, List<String> serialNos) {
        try {
            return addInvoices(FormViewHelper.getBill(pageId), serialNos);
        } catch (KDBizException e) {
            return failure(e.getMessage());
        }
    }

    private static Map<String, Object> addInvoices(DynamicObject bill, List<String> serialNos) {
        BillType type = BillType.of(bill.getDataEntityType().getName());
        if (type == null || !BillCardServiceHelper.isEditable(bill)) {
            throw new KDBizException(ResManager.loadKDString("单据 {0} 不是可修改的报销单。", "SmartReimburseHelper_1", "fi-er-formplugin",
                    StringUtils.defaultIfEmpty(bill.getString("billno"), String.valueOf(bill.getPkValue()))));
        }
        // Duplicates are dropped while first-seen order is kept; for example, [A, B, A] becomes
        // [A, B].
        List<String> wanted = new ArrayList<>(new LinkedHashSet<>(serialNos));
        Map<String, JSONObject> invoices = new InvoiceOpenApiService().invoicesBySerialNo(wanted, null);
        // The target bill plus every stored bill of both entities, loaded with only their expense
        // entries, supply the numbers already used. A number already on this same bill therefore
        // counts as used too.
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(bill));
        for (BillType each : BillType.values()) {
            bills.addAll(Arrays.asList(BusinessDataServiceHelper.load(each.entityId, "expenseentryentity", null)));
        }
        Set<String> used = new HashSet<>();
        for (DynamicObject each : bills) {
            for (DynamicObject row : each.getDynamicObjectCollection("expenseentryentity")) {
                used.add(row.getString("serialno"));
            }
        }
        // Every bad number is listed, and "already on a bill" wins over "unknown"; for example,
        // the message reads "A (already on a bill), C (unknown)".
        List<String> refused = new ArrayList<>();
        for (String serialNo : wanted) {
            if (used.contains(serialNo) || !invoices.containsKey(serialNo)) {
                refused.add(serialNo + (used.contains(serialNo) ? " (already on a bill)" : " (unknown)"));
            }
        }
        // Nothing has been added to the bill yet, so a refusal leaves it unchanged.
        if (!refused.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("发票不能报销：{0}", "SmartReimburseHelper_2", "fi-er-formplugin", String.join(", ", refused)));
        }
        Map<String, DynamicObject> items = ClassifyPrepareService.chooseBizItems(wanted, bill.getLong("applier"), bill.getLong("company"),
                null, type == BillType.TRIP_REIMBURSE);
        List<JSONObject> entries = new ArrayList<>();
        for (String serialNo : wanted) {
            // A number with no chosen business item still gets a row, with null business and
            // expense items.
            DynamicObject item = items.get(serialNo);
            DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
            row.set("bizitem", item);
            row.set("expenseitem", item == null ? null : item.get("expenseitem"));
            row.set("expenseamount", invoices.get(serialNo).getBigDecimal("totalAmount"));
            row.set("taxamount", invoices.get(serialNo).getBigDecimal("taxAmount"));
            row.set("serialno", serialNo);
            // JSONObject(true) keeps insertion order, so each entry echoes the row's values in a
            // fixed key order.
            entries.add(new JSONObject(true).fluentPut("serialNo", serialNo).fluentPut("bizItemId", row.getLong("bizitem"))
                    .fluentPut("expenseItemId", row.getLong("expenseitem")).fluentPut("expenseAmount", row.get("expenseamount"))
                    .fluentPut("taxAmount", row.get("taxamount")));
        }
        Map<String, Object> result = BillCardServiceHelper.save(bill);
        // The entries are added to whatever map the save returns, whether or not it reports
        // success.
        result.put("entries", entries);
        return result;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        result.put("message", message);
        return result;
    }

    /**
     * Each constant is paired with the entity id that both of and resolve compare against.
     */
    public enum BillType {
        DAILY_REIMBURSE(ClassifyPrepareService.DAILY_ENTITY), TRIP_REIMBURSE(ClassifyPrepareService.TRIP_ENTITY);

        private final String entityId;

        BillType(String entityId) {
            this.entityId = entityId;
        }

        /** The type of the reimbursement entity, null for any other. */
        public static BillType of(String entityId) {
            for (BillType type : values()) {
                if (type.entityId.equals(entityId)) {
                    return type;
                }
            }
            return null;
        }

        /** By the entity and the business item (trip item: trip, another: daily); null when the entity is no reimbursement bill or the two disagree. */
        public static BillType resolve(String entityId, Long bizItemId) {
            // For example, a daily entity with a trip item gives null, and an empty entity with a
            // trip item gives TRIP_REIMBURSE. A null or unknown item id falls back to
            // of(entityId), which is null when the entity is empty too.
            DynamicObject item = bizItemId == null ? null : BusinessDataServiceHelper.loadSingle(bizItemId, "er_bizitem");
            BillType byItem = item == null ? null : ClassifyPrepareService.isTrip(item) ? TRIP_REIMBURSE : DAILY_REIMBURSE;
            if (entityId == null || entityId.isEmpty()) {
                return byItem;
            }
            return byItem == null || byItem == of(entityId) ? of(entityId) : null;
        }
    }
}
