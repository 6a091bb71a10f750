/*
 * Tests the base-data and combo open API controllers against the in-memory TestData store, which
 * setUp clears before each test. A test opens a bill form with init to get a pageId, then looks up
 * base data or combo items either through that page or through an entity id alone, and finally
 * destroys the page. Once a page is destroyed, any query or destroy that names it is expected to
 * fail. Base-data query results are maps holding "frequentlyUsed", "available" and "availableHint"
 * entries. The ids helper flattens such row lists into one comparable string.
 */
package kd.fi.er.webapi.basedata;

import static kd.fi.er.TestData.ref;
import static kd.fi.er.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DataStore;
import kd.fi.er.TestData;
import kd.fi.er.business.servicehelper.FormViewHelper;
import kd.fi.er.webapi.combodata.ComboDataOpenApiController;

class FormViewControllersTest {
    /**
     * JUnit builds a new test instance for each test method by default, so every test gets its own
     * controllers; shared records live only in TestData.
     */
    private final BaseDataOpenApiController baseData = new BaseDataOpenApiController();
    private final ComboDataOpenApiController combo = new ComboDataOpenApiController();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void initOpensABillForTheUserAndDestroyClosesIt() {
        save("bos_user", 7001L, "number", "U7001", "name", "Zhang Wei");
        // init with user 7001 opens a trip reimbursement bill whose applier is that user, and
        // hands back the pageId that the later calls use.
        String pageId = baseData.init("er_tripreimbursebill", 7001L).getData().get("pageId");
        assertEquals(7001L, FormViewHelper.getBill(pageId).getLong("applier"));
        assertEquals("[U7001]", ids(baseData.query("traveler", null, pageId, null, "Zhang", null).getData().get("available"), "number"));
        assertTrue(baseData.destroy(pageId).getStatus());
        // After destroy, a query on the same pageId fails with a message naming the page, and a
        // second destroy returns a false status.
        assertTrue(baseData.query("traveler", null, pageId, null, null, null).getMessage().contains(pageId));
        assertFalse(baseData.destroy(pageId).getStatus());
        assertFalse(baseData.init("er_nosuchbill", null).getStatus());
    }

    @Test
    void queryListsFrequentlyUsedThenExactThenPartialNumbers() {
        save("er_bizitem", 7201L, "number", "BI710", "name", "Taxi");
        save("er_bizitem", 7202L, "number", "BI711", "name", "Airfare");
        save("er_bizitem", 7203L, "number", "BI712", "name", "Hotel");
        // BI713 is disabled, so it must not appear among the results even though its number starts
        // with BI71.
        save("er_bizitem", 7204L, "number", "BI713", "name", "Old", "enable", false);
        save("er_bizitem", 7209L, "number", "BI71", "name", "Meals");
        // TestData.USER's bill uses 7202 twice and 7201 once, so frequentlyUsed is expected as
        // [7202, 7201]; bill 7302 belongs to user 7001 and its 7203 rows do not count.
        bill(7301L, TestData.USER, 7202L, 7201L, 7202L);
        bill(7302L, 7001L, 7203L, 7203L, 7203L);
        CustomApiResult<Map<String, Object>> result = baseData.query("bizitem", "er_dailyreimbursebill", null, null, null, "BI71");
        assertEquals("[7202, 7201]", ids(result.getData().get("frequentlyUsed"), "id"));
        // BI710 and BI711 already appear under frequentlyUsed and BI713 is disabled, which leaves
        // the exact number BI71 (7209) ahead of the partial match BI712 (7203).
        assertEquals("[7209, 7203]", ids(result.getData().get("available"), "id"));
        // billno is not a base-data field, so the query is refused.
        assertFalse(baseData.query("billno", "er_dailyreimbursebill", null, null, null, null).getStatus());
        for (long id = 7210L; id < 7240L; id++) {
            save("er_bizitem", id, "number", "N" + id, "name", "Item");
        }
        result = baseData.query("bizitem", "er_dailyreimbursebill", null, null, "Item", null);
        // The 30 items named "Item" are cut to 20 rows, and the hint mentions 10, which is 30 less
        // the 20 shown.
        assertEquals(20, ((List<?>) result.getData().get("available")).size());
        assertTrue(result.getData().get("availableHint").toString().contains("10"));
    }

    @Test
    void resolveFieldKeyPutsExactNamesBeforePartialOnes() {
        // The label is expected to resolve to both company and costcompany, with company first.
        assertEquals("[company, costcompany]", ids(baseData.resolveFieldKey("公司", "er_dailyapplybill").getData(), "fieldKey"));
        // For a field inside an entry, the result carries the key of its entry entity.
        assertEquals("[expenseentryentity]", ids(baseData.resolveFieldKey("业务事项", "er_dailyapplybill").getData(), "entryKey"));
        assertFalse(baseData.resolveFieldKey("无此字段", "er_dailyapplybill").getStatus());
    }

    @Test
    void comboQueryAnswersTheItemsOfAComboField() {
        // No user is passed, so the bill opens with TestData.USER as its applier.
        String pageId = combo.init("er_tripreqbill", null).getData().get("pageId");
        assertEquals(TestData.USER, FormViewHelper.getBill(pageId).getLong("applier"));
        assertEquals("A", combo.query("billstatus", null, pageId, null).getData().get(0).getValue());
        assertEquals(5, combo.query("vehicle", "er_tripreqbill", null, null).getData().size());
        // applier is not a combo field, so querying it fails.
        assertFalse(combo.query("applier", null, pageId, null).getStatus());
        assertTrue(combo.destroy(pageId).getStatus());
        assertFalse(combo.query("billstatus", null, pageId, null).getStatus());
    }

    /**
     * Saves a daily reimbursement bill with one expense entry for each biz item id given. Repeated
     * ids add repeated rows, which is how usage counts are built up.
     */
    private static void bill(long id, long applier, long... bizItems) {
        DynamicObject bill = TestData.object("er_dailyreimbursebill", id, "applier", ref("bos_user", applier));
        for (long bizItem : bizItems) {
            bill.getDynamicObjectCollection("expenseentryentity").addNew().set("bizitem", ref("er_bizitem", bizItem));
        }
        DataStore.save(bill);
    }

    /**
     * JSON.toJSON turns both DTO lists and map lists into JSONObject rows, so one helper reads
     * either kind. It returns List.toString output such as "[7202, 7201]".
     */
    private static String ids(Object rows, String key) {
        List<String> values = new ArrayList<>();
        for (Object row : (List<?>) JSON.toJSON(rows)) {
            values.add(((JSONObject) row).getString(key));
        }
        return values.toString();
    }
}
