/*
 * Covers TripReqBillOpenApiController through its lifecycle, the changeable-bill query, and pushes
 * to change and loan bills. It also covers TripSSOOpenApiController login URLs and the callback
 * servlet, reached over HTTP through HostTest. Results are turned into JSONObject and read with
 * JSONPath, so list values can be compared as short strings.
 */
package kd.fi.er.web.openapi;

import static kd.fi.er.HostTest.http;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.HostTest;
import kd.fi.er.TestData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TripReqBillOpenApiTest {
    private final TripReqBillOpenApiController bills = new TripReqBillOpenApiController();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    private static JSONObject data(CustomApiResult<?> result) {
        // JSON.toJSON turns the result data, whether map or DTO, into a JSONObject so that
        // JSONPath can walk it.
        return (JSONObject) JSON.toJSON(result.getData());
    }

    private static String eval(CustomApiResult<?> result, String path) {
        // A comma gets a following space and double quotes are dropped, so ["save","submit"] reads
        // as [save, submit]; a comma inside a value gets a space too.
        return String.valueOf(JSONPath.eval(data(result), "$." + path)).replace(",", ", ").replace("\"", "");
    }

    private static JSONObject id(Object id) {
        // One body serves every endpoint, carrying id, sourceBillId and userId 1001; fastjson
        // accepts the unquoted keys.
        return JSONObject.parseObject("{id:" + id + ",sourceBillId:" + id + ",userId:1001}");
    }

    private static DynamicObject load(Object id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Stores request T<id> for TestData.USER with total 300 and one trip row ending on the given
     * date.
     */
    private static void request(long id, String status, String end) {
        DynamicObject bill = TestData.object("er_tripreqbill", id, "billno", "T" + id, "billstatus", status,
                "applier", TestData.ref("bos_user", TestData.USER), "totalamount", 300L);
        bill.getDynamicObjectCollection("tripentry").addNew().set("enddate", end);
        kd.bos.servicehelper.DataStore.save(bill);
    }

    @Test
    void requestGoesThroughSaveSubmitUnsubmitInvalidAndProcess() {
        String id = data(bills.submitData(JSONObject.parseObject("{head:{},tripentry:[{traveler:1001}]}"))).getString("billId");
        // Traveler 1001 is resolved to a user reference whose name is "Li Ming".
        assertEquals("Li Ming", load(id, "er_tripreqbill").getDynamicObjectCollection("tripentry").get(0).getString("traveler.name"));
        assertEquals("A", data(bills.unsubmitData(id(id))).getString("billStatus"));
        assertEquals("G", data(bills.invalidData(id(id))).getString("billStatus"));
        assertEquals("[save, submit, unsubmit, invalid]", eval(bills.queryProcessInfo(id(id)), "steps.operation"));
    }

    @Test
    void changeableRulesAndPushesOfAnApprovedRequest() {
        // 6001 is approved and ends in the future. 6002 ended in 2020, 6003 is only in B, and 6004
        // already has trip reimbursement 6005 sourced from it. That leaves only 6001 changeable.
        request(6001, "C", "2099-01-01");
        request(6002, "C", "2020-01-02");
        request(6003, "B", "2099-01-03");
        request(6004, "C", "2099-01-04");
        TestData.save("er_tripreimbursebill", 6005, "sourcebillid", 6004L, "sourcebilltype", "er_tripreqbill");
        assertEquals("[2099-01-01]", eval(bills.queryChangeableBills(id(0)), "bills.trips.enddate"));
        // After a change bill is pushed from 6001, with its single trip row, 6001 is no longer
        // listed.
        String change = data(bills.pushChangeBill(id(6001))).getString("billId");
        assertEquals(1, load(change, "er_tripchangebill").getDynamicObjectCollection("tripentry").size());
        assertEquals("[]", eval(bills.queryChangeableBills(id(0)), "bills"));
        DynamicObject loan = load(data(bills.pushLoanBill(id(6001))).get("billId"), "er_dailyloanbill");
        // The loan bill gets applier 1001 and the request's total of 300.
        assertEquals("1001 300", loan.getLong("applier") + " " + loan.getBigDecimal("totalamount"));
        // 6003 is in B, so the refusal names its bill number.
        assertEquals("Bill T6003 is not approved and cannot be pushed.", data(bills.pushLoanBill(id(6003))).get("message"));
    }

    @Test
    void loginUrlsOfEnabledSuppliersForTheUserAndBusinessType() {
        // 6101 covers plane and hotel, 6102 covers car, and 6103 is disabled and so never appears.
        TestData.save("er_tripsupplier", 6101, "enable", true, "businesstype", "plane,hotel",
                "loginurl", "https://s1/l?c=1", "userfield", "number", "userparam", "emp");
        TestData.save("er_tripsupplier", 6102, "enable", true, "businesstype", "car",
                "loginurl", "https://s2/l", "userfield", "name", "userparam", "u");
        TestData.save("er_tripsupplier", 6103, "enable", false, "businesstype", "hotel");
        TripSSOOpenApiController sso = new TripSSOOpenApiController();
        // The user parameter is joined with "&" when the URL already has a query and "?"
        // otherwise, and its value is URL-encoded ("Li Ming" becomes "Li+Ming").
        assertEquals("[https://s1/l?c=1&emp=U001, https://s2/l?u=Li+Ming]", eval(sso.getAllLoginUrls(null), "loginUrls.loginUrl"));
        // With businessType "hotel", only 6101 remains.
        assertEquals("[https://s1/l?c=1&emp=U001]", eval(sso.getAllLoginUrls(JSONObject.parseObject("{businessType:'hotel'}")), "loginUrls.loginUrl"));
    }

    @Test
    void callbackServletRecordsJsonAndMultipartNotifications() throws Exception {
        HostTest.start();
        try {
            String path = kd.bos.host.Host.SERVLET_PATH;
            // A JSON notification with a known bill number succeeds, and so does a multipart one;
            // the unknown number "NONE" fails.
            assertEquals(true, http("POST", path, "{\"billNo\":\"TRB-6001\",\"orderNo\":\"O1\"}").get("success"));
            String form = "--b\r\nContent-Disposition: form-data; name=\"orderNo\"\r\n\r\n\"O2\"\r\n"
                    + "--b\r\nContent-Disposition: form-data; name=\"supplier\"\r\n\r\n差旅\r\n--b--\r\n";
            assertEquals(true, http("POST", path, form, "multipart/form-data; boundary=b").get("success"));
            assertEquals(false, http("POST", path, "{\"billNo\":\"NONE\"}").get("success"));
            DynamicObject[] notes = BusinessDataServiceHelper.load("er_tripnotify", "id", null);
            // The first note holds order O1 and bill 6001, and the second holds O2 with its quotes
            // removed and the supplier text.
            assertEquals("O1 6001 O2 差旅", notes[0].get("orderno") + " " + notes[0].getLong("bill") + " " + notes[1].get("orderno")
                    + " " + notes[1].get("supplier"));
        } finally {
            // The host is stopped in finally so a failed assertion does not leave it running for
            // other tests.
            HostTest.stop();
        }
    }
}
