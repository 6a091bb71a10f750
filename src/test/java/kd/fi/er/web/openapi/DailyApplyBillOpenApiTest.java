/*
 * Takes DailyApplyBillOpenApiController through save, submit, unsubmit, invalidate and push to a
 * daily reimbursement. It checks stored bills through BusinessDataServiceHelper and the step trail
 * through CommonQueryOpenApiController. Requests are JSON with a "head" object plus
 * "expenseentryentity" rows. Results are maps holding billId, billNo, billStatus, success and
 * message. The assertions show save giving status A, submit B, unsubmit returning to A and
 * invalidate G, while a push needs status C.
 */
package kd.fi.er.web.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.TestData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DailyApplyBillOpenApiTest {
    private final DailyApplyBillOpenApiController bills = new DailyApplyBillOpenApiController();

    @BeforeEach
    void setUp() {
        TestData.reset();
        // Currency 1 ("CNY") and biz item 4021 ("BIZ") are the records the saved bills refer to.
        TestData.save("bd_currency", 1, "number", "CNY");
        TestData.save("er_bizitem", 4021, "number", "BIZ");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Object result) {
        return (Map<String, Object>) ((kd.bos.openapi.common.result.CustomApiResult<Object>) result).getData();
    }

    private static DynamicObject bill(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void saveMapsHeadAndRowsOverDefaultsAndUpdates() {
        // The head gives no org, company or currency, so the saved bill takes TestData.DEPT,
        // TestData.COMPANY and CNY. The total is 80.25 + 19.75 = 100.00.
        Map<String, Object> saved = data(bills.saveData(JSONObject.parseObject("{\"head\":{\"description\":\"d\"},"
                + "\"expenseentryentity\":[{\"bizitem\":4021,\"expenseamount\":80.25},{\"expenseamount\":19.75}]}")));
        DynamicObject bill = bill("er_dailyapplybill", saved.get("billId"));
        assertEquals("A", saved.get("billStatus"));
        assertEquals(bill.getString("billno"), saved.get("billNo"));
        assertEquals(TestData.DEPT, bill.getLong("org"));
        assertEquals(TestData.COMPANY, bill.getLong("costcompany"));
        assertEquals("CNY", bill.getString("currency.number"));
        assertEquals("d", bill.getString("description"));
        assertEquals("BIZ", bill.getDynamicObjectCollection("expenseentryentity").get(0).getString("bizitem.number"));
        assertEquals(new BigDecimal("100.00"), bill.getBigDecimal("totalamount"));

        Object rowId = bill.getDynamicObjectCollection("expenseentryentity").get(0).getPkValue();
        // The update sends the head id and only the first row, by its id, with a new amount. The
        // unsent second row is removed, the kept row keeps its biz item, and the total becomes 50.
        data(bills.saveData(JSONObject.parseObject("{\"head\":{\"id\":" + saved.get("billId") + "},"
                + "\"expenseentryentity\":[{\"id\":" + rowId + ",\"expenseamount\":50}]}")));
        bill = bill("er_dailyapplybill", saved.get("billId"));
        assertEquals(1, bill.getDynamicObjectCollection("expenseentryentity").size());
        assertEquals(rowId, bill.getDynamicObjectCollection("expenseentryentity").get(0).getPkValue());
        assertEquals("BIZ", bill.getDynamicObjectCollection("expenseentryentity").get(0).getString("bizitem.number"));
        assertEquals(new BigDecimal("50"), bill.getBigDecimal("totalamount"));

        // An unknown currency id produces a message naming the field, the entity and the id.
        assertEquals("currency: no bd_currency with id 7.",
                data(bills.saveData(JSONObject.parseObject("{\"head\":{\"currency\":7}}"))).get("message"));
        assertEquals(false, data(bills.saveData(JSONObject.parseObject("{\"head\":{\"id\":9}}"))).get("success"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void statusRulesShowInProcessInfo() {
        // submitData with an empty head creates the bill and submits it in one call.
        Map<String, Object> submitted = data(bills.submitData(JSONObject.parseObject("{\"head\":{}}")));
        String id = (String) submitted.get("billId");
        assertEquals("B", submitted.get("billStatus"));
        // Submitting a bill already in B fails but still echoes its billId; saving it also fails.
        Map<String, Object> again = data(bills.submitData(JSONObject.parseObject("{\"head\":{\"id\":" + id + "}}")));
        assertEquals(false, again.get("success"));
        assertEquals(id, again.get("billId"));
        assertEquals(false, data(bills.saveData(JSONObject.parseObject("{\"head\":{\"id\":" + id + "}}"))).get("success"));
        JSONObject byId = JSONObject.parseObject("{\"id\":" + id + "}");
        assertEquals("A", data(bills.unsubmitData(byId)).get("billStatus"));
        // A second unsubmit fails because the bill is already back in A; invalidating from A then
        // gives G.
        assertEquals(false, data(bills.unsubmitData(byId)).get("success"));
        assertEquals("G", data(bills.invalidData(byId)).get("billStatus"));

        // queryProcessInfo needs formId to know which entity the id belongs to.
        byId.put("formId", "er_dailyapplybill");
        Map<String, Object> info = data(new CommonQueryOpenApiController().queryProcessInfo(byId));
        List<Object> operations = ((List<Map<String, Object>>) info.get("steps")).stream()
                .map(step -> step.get("operation")).collect(Collectors.toList());
        // Each controller call above leaves one step, listed in the order it ran.
        assertEquals(java.util.Arrays.asList("save", "submit", "unsubmit", "invalid"), operations);
        assertEquals("Li Ming", ((List<Map<String, Object>>) info.get("steps")).get(0).get("userName"));
        byId.put("id", 9);
        assertEquals(false, data(new CommonQueryOpenApiController().queryProcessInfo(byId)).get("success"));
    }

    @Test
    void onlyAnApprovedBillPushesAndIsNotDiscarded() {
        // An approved bill with one 12.5 row is stored directly, so the push has a source;
        // invalidating it must fail.
        DynamicObject apply = TestData.object("er_dailyapplybill", 4001, "billno", "DAB-1", "billstatus", "C",
                "applier", TestData.ref("bos_user", TestData.USER), "company", TestData.ref("bos_org", TestData.COMPANY),
                "currency", TestData.ref("bd_currency", 1));
        apply.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseamount", new BigDecimal("12.5"));
        kd.bos.servicehelper.DataStore.save(apply);
        JSONObject byId = JSONObject.parseObject("{\"id\":4001}");
        assertEquals(false, data(bills.invalidData(byId)).get("success"));

        // The push copies applier, company, currency and total from the source and records 4001 as
        // sourcebillid, and the new bill gets a bizdate.
        Map<String, Object> pushed = data(bills.pushReimburse(byId));
        DynamicObject reim = bill("er_dailyreimbursebill", pushed.get("billId"));
        assertEquals(TestData.USER, reim.getLong("applier"));
        assertEquals(TestData.COMPANY, reim.getLong("company"));
        assertEquals("CNY", reim.getString("currency.number"));
        assertEquals(new BigDecimal("12.5"), reim.getBigDecimal("totalamount"));
        assertEquals(4001L, reim.getLong("sourcebillid"));
        assertNotNull(reim.getDate("bizdate"));

        // Once the source is back in B, the same push is refused.
        apply.set("billstatus", "B");
        kd.bos.servicehelper.DataStore.save(apply);
        assertEquals(false, data(bills.pushReimburse(byId)).get("success"));
    }
}
