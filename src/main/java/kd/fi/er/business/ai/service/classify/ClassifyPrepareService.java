/*
 * Groups a batch of invoices by the business item each should be reimbursed under, for a daily or
 * a trip reimbursement bill. prepare fetches the invoices by serial number and asks chooseBizItems
 * for one er_bizitem per serial number. It then folds each invoice into a group keyed by that
 * item, or into one shared trip group for every trip item, summing the amounts. Serial numbers
 * lacking an invoice or an item go into the unmatched list instead.
 */
package kd.fi.er.business.ai.service.classify;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemResultDTO;
import kd.fi.er.business.ai.service.dto.MappingItemResult;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 发票分类聚合准备: the invoices of the serialNos grouped by the business item each maps to (the one the
 * expense hint names when several map), the trip invoices together under the trip business item.
 */
public class ClassifyPrepareService {

    public static final String DAILY_ENTITY = "er_dailyreimbursebill";
    public static final String TRIP_ENTITY = "er_tripreimbursebill";

    /**
     * One shared instance serves every call to prepare and chooseBizItems.
     */
    private static final InvoiceOpenApiService invoiceService = new InvoiceOpenApiService();

    /** {groups: [{bizItemId, bizItemNumber, bizItemName, entityId, amount, serialNos, invoices}], unmatched: [{serialNo, message}]}. */
    public Map<String, Object> prepare(ClassifyPrepareRequest request) {
        List<String> serialNos = request.getSerialNos();
        if (serialNos == null || serialNos.isEmpty()) {
            throw new KDBizException("serialNos is required");
        }
        Long applierId = NumberUtils.createLong(StringUtils.defaultIfBlank(request.getApplierId(), request.getUserId()));
        Map<String, JSONObject> invoices = invoiceService.invoicesBySerialNo(serialNos, NumberUtils.createLong(request.getCostCompanyId()));
        // Passing null for trip leaves the bill kind out of the scoring here.
        Map<String, DynamicObject> items = chooseBizItems(serialNos, applierId == null ? RequestContext.get().getCurrUserId() : applierId,
                NumberUtils.createLong(request.getCompanyId()), request.getExpenseHint(), null);
        Map<Object, JSONObject> groups = new LinkedHashMap<>();
        JSONArray unmatched = new JSONArray();
        // LinkedHashSet drops repeated serial numbers while keeping first-seen order, so an
        // invoice is never added twice.
        for (String serialNo : new LinkedHashSet<>(serialNos)) {
            JSONObject invoice = invoices.get(serialNo);
            DynamicObject item = items.get(serialNo);
            // A missing invoice is reported first, so when both the invoice and the item are
            // missing the message is "Invoice not found".
            if (item == null || invoice == null) {
                unmatched.add(new JSONObject(true).fluentPut("serialNo", serialNo).fluentPut("message", invoice == null
                        ? "Invoice not found" : "No business item takes invoice type " + invoice.getString("invoiceType")));
                continue;
            }
            boolean trip = isTrip(item);
            // Trip invoices are shown under the default trip business item. If that item cannot be
            // loaded, the invoice's own item is used instead.
            DynamicObject suggested = !trip ? item : ObjectUtils.defaultIfNull(
                    BusinessDataServiceHelper.loadSingle(InvoiceOpenApiService.DEFAULT_STANDARD_TYPE_TRIP, "er_bizitem"), item);
            // The key "trip" collects every trip item into one group; other items are grouped by
            // primary key. The first invoice of a group sets its head fields. For example, A (item
            // X), B (trip T1), C (item X) and D (trip T2) give two groups: X with A and C, and
            // trip with B and D.
            JSONObject group = groups.computeIfAbsent(trip ? "trip" : item.getPkValue(), key -> new JSONObject(true)
                    .fluentPut("bizItemId", suggested.getPkValue()).fluentPut("bizItemNumber", suggested.getString("number"))
                    .fluentPut("bizItemName", suggested.getString("name")).fluentPut("entityId", trip ? TRIP_ENTITY : DAILY_ENTITY)
                    .fluentPut("amount", BigDecimal.ZERO).fluentPut("serialNos", new JSONArray()).fluentPut("invoices", new JSONArray()));
            // A missing totalAmount adds zero, so the sum never fails.
            group.put("amount", group.getBigDecimal("amount").add(ObjectUtils.defaultIfNull(invoice.getBigDecimal("totalAmount"), BigDecimal.ZERO)));
            group.getJSONArray("serialNos").add(serialNo);
            group.getJSONArray("invoices").add(invoice);
        }
        // Groups come out in the order their first invoice appeared.
        return new JSONObject(true).fluentPut("groups", groups.values()).fluentPut("unmatched", unmatched);
    }

    /** Each mapped serialNo's er_bizitem: the one the hint names (name or expense item), else of the kind asked (trip or not), else the first. */
    public static Map<String, DynamicObject> chooseBizItems(List<String> serialNos, Long applierId, Long companyId, String hint, Boolean trip) {
        InvoiceMappingItemQueryModel query = new InvoiceMappingItemQueryModel();
        query.setSerialNos(serialNos);
        query.setApplierId(applierId);
        query.setCompanyId(companyId);
        MappingItemResult mapped = invoiceService.queryMappingItems(query);
        // An error from the mapping service stops the whole batch, not just one serial number.
        if (mapped.getExtServiceErrorMsg() != null) {
            throw new KDBizException(mapped.getExtServiceErrorMsg());
        }
        Map<String, DynamicObject> chosen = new HashMap<>();
        for (InvoiceMappingItemResultDTO row : mapped.getResultList()) {
            // best is reset for each serial number, so each choice is made independently.
            int best = -1;
            for (BizItemDTO dto : row.getBizItems()) {
                DynamicObject item = BusinessDataServiceHelper.loadSingle(dto.getBizItemId(), "er_bizitem");
                // A hint match on the item name or its expense item name adds 2, and a matching
                // kind adds 1, so the hint outweighs the kind. For example, with items [Taxi,
                // Travel (trip)], hint "travel" and trip true, Taxi scores 0 and Travel scores 3.
                // The comparison is strict, so on equal scores the first item wins.
                int score = (names(hint, item.getString("name")) || names(hint, item.getString("expenseitem.name")) ? 2 : 0)
                        + (trip != null && trip == isTrip(item) ? 1 : 0);
                if (score > best) {
                    best = score;
                    // Serial numbers with no candidate items get no entry, and prepare reports
                    // them as unmatched.
                    chosen.put(row.getSerialNo(), item);
                }
            }
        }
        return chosen;
    }

    private static boolean names(String hint, String text) {
        // Either text may contain the other, ignoring case. So hint "taxi fare" matches name
        // "Taxi", and hint "taxi" matches "Taxi fare". A blank hint or text never matches.
        return StringUtils.isNoneBlank(hint, text) && (StringUtils.containsIgnoreCase(hint, text) || StringUtils.containsIgnoreCase(text, hint));
    }

    public static boolean isTrip(DynamicObject bizItem) {
        // Only a specialbill value of exactly "trip" marks a trip item; a null value is not a
        // trip.
        return "trip".equals(bizItem.getString("specialbill"));
    }
}
