/*
 * Exercises the trip and daily reimbursement controllers, with page sessions opened by
 * BaseDataOpenApiController.init and read back through FormViewHelper. Field changes made on a
 * page derive org, company and total. Saving or submitting by pageId writes that page's bill,
 * while a billId acts on the stored record. Before each test, setUp saves company 8000 ("C02"),
 * department 8010 under it, and user 8101 with one department row.
 */
package kd.fi.er.web.openapi;

import static kd.fi.er.TestData.ref;
import static kd.fi.er.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.fi.er.TestData;
import kd.fi.er.business.servicehelper.FormViewHelper;
import kd.fi.er.webapi.basedata.BaseDataOpenApiController;
import kd.fi.er.webapi.dailyreim.DailyReimBillOpenApiController;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReimbursementBillsTest {
    private final TripReimBillOpenApiController trip = new TripReimBillOpenApiController();
    private final DailyReimBillOpenApiController daily = new DailyReimBillOpenApiController();

    @BeforeEach
    void setUp() {
        TestData.reset();
        save("bos_org", 8000, "number", "C02", "orgtype", "company");
        save("bos_org", 8010, "number", "C02-MKT", "orgtype", "dept", "company", ref("bos_org", 8000));
        DynamicObject user = TestData.object("bos_user", 8101, "name", "Chen Jing");
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", ref("bos_org", 8010));
        DataStore.save(user);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(CustomApiResult<Object> result) {
        return (Map<String, Object>) result.getData();
    }

    private static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    private static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void fieldChangeLinkageAndPageIdVersusBillId() {
        // init opens a trip reimbursement page and returns its pageId; later calls with that
        // pageId work on the page's bill.
        String pageId = new BaseDataOpenApiController().init("er_tripreimbursebill", null).getData().get("pageId");
        // Applier 8101 derives org 8010 from the user's department row, and company and
        // costcompany 8000 from that department. The total is 300 + 20.5 = 320.5. Only derived
        // fields appear in "derived", as id/number pairs, while costdept 110 is set on the page
        // bill.
        Map<String, Object> change = data(trip.fieldChange(json("{\"pageId\":\"" + pageId + "\",\"head\":{\"applier\":8101,"
                + "\"costdept\":110},\"expenseentryentity\":[{\"expenseamount\":300},{\"expenseamount\":20.5}]}")));
        assertEquals("{\"org\":{\"id\":8010,\"number\":\"C02-MKT\"},\"company\":{\"id\":8000,\"number\":\"C02\"},"
                + "\"costcompany\":{\"id\":8000,\"number\":\"C02\"},\"totalamount\":320.5}", JSON.toJSONString(change.get("derived")));
        assertEquals(110L, FormViewHelper.getBill(pageId).getLong("costdept"));

        // Saving by pageId gives the page's bill the stored id that saveData returns.
        String id = (String) data(trip.saveData(json("{\"pageId\":\"" + pageId + "\",\"head\":{\"description\":\"d\"}}"))).get("billId");
        assertEquals(id, String.valueOf(FormViewHelper.getBill(pageId).getPkValue()));
        // Submitting needs only the pageId; the stored bill keeps the derived company, the
        // description and the total.
        assertEquals("B", data(trip.submitData(json("{\"pageId\":\"" + pageId + "\"}"))).get("billStatus"));
        DynamicObject stored = load("er_tripreimbursebill", id);
        assertEquals(8000L, stored.getLong("company"));
        assertEquals("d", stored.getString("description"));
        assertEquals(new BigDecimal("320.5"), stored.getBigDecimal("totalamount"));
        // A field change by billId on the submitted bill fails.
        assertEquals(false, data(trip.fieldChange(json("{\"billId\":" + id + ",\"head\":{}}"))).get("success"));

        save("er_tripreimbursebill", 8202, "billstatus", "A");
        // With billId and no pageId, the change goes to stored bill 8202, which is in A, and the
        // total is recomputed from its single row to 7.
        trip.fieldChange(json("{\"billId\":8202,\"expenseentryentity\":[{\"expenseamount\":7}]}"));
        assertEquals(new BigDecimal("7"), load("er_tripreimbursebill", 8202).getBigDecimal("totalamount"));
    }

    @Test
    void approvedTripBillPushesToPaymentAndAgentPay() {
        // The same approved source is pushed to both targets; payee comes from applier 8101 and
        // payableamount from the source total 99.5.
        DynamicObject source = save("er_tripreimbursebill", 8201, "billstatus", "C",
                "applier", ref("bos_user", 8101), "totalamount", new BigDecimal("99.5"));
        JSONObject byId = json("{\"sourceBillId\":8201}");
        for (String target : new String[]{"er_paybill", "er_agentpaybill"}) {
            Map<String, Object> pushed = data("er_paybill".equals(target) ? trip.pushPaymentBill(byId) : trip.pushAgentPayBill(byId));
            DynamicObject bill = load(target, pushed.get("billId"));
            assertEquals(bill.getString("billno"), pushed.get("billNo"));
            assertEquals(8101L, bill.getLong("payee"));
            assertEquals(new BigDecimal("99.5"), bill.getBigDecimal("payableamount"));
            assertEquals(8201L, bill.getLong("sourcebillid"));
        }
        // Moving the source back to B makes the payment push fail.
        source.set("billstatus", "B");
        DataStore.save(source);
        assertEquals(false, data(trip.pushPaymentBill(byId)).get("success"));
    }

    @Test
    void dailyReimSavesNewSubmitsByBillIdAndByPageId() {
        Map<String, Object> saved = data(daily.saveData(json("{\"head\":{}}")));
        assertEquals("A", saved.get("billStatus"));
        assertEquals("B", data(daily.submitData(json("{\"billId\":" + saved.get("billId") + "}"))).get("billStatus"));
        // An unknown billId shows up as a false result status, not as data.
        assertEquals(false, daily.submitData(json("{\"billId\":99999}")).getStatus());

        String pageId = new BaseDataOpenApiController().init("er_dailyreimbursebill", null).getData().get("pageId");
        // Submitting by pageId with head fields saves those fields before submitting.
        Map<String, Object> submitted = data(daily.submitData(json("{\"pageId\":\"" + pageId + "\",\"head\":{\"description\":\"p\"}}")));
        assertEquals("B", submitted.get("billStatus"));
        assertEquals("p", load("er_dailyreimbursebill", submitted.get("billId")).getString("description"));
    }
}
