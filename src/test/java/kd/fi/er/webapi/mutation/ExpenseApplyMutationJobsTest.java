/*
 * Exercises the expense-apply mutation controller, the base-data config query and the
 * applier-change controller on fresh data. The data holds company 5001, department 5002 under it,
 * user 5101 posted to that department, user 5102 without one, a business item, and two apply bills
 * of user 1001: DAB-5201 in status A and DAB-5202 in status B. Mutations take two calls: the first
 * answers NEED_CONFIRM with a pendingOperationId, and a second call carrying userConfirmed and
 * that id runs or cancels the operation. statuses() sums up every apply bill's status to show what
 * a step changed.
 */
package kd.fi.er.webapi.mutation;

import static kd.fi.er.TestData.ref;
import static kd.fi.er.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.fi.er.TestData;
import kd.fi.er.business.ai.service.dto.ChangeApplierReqModel;
import kd.fi.er.business.ai.service.dto.SelectableApplierReqModel;
import kd.fi.er.business.servicehelper.FormViewHelper;
import kd.fi.er.webapi.basedata.BaseDataOpenApiController;
import kd.fi.er.webapi.bill.ChangeApplierOpenApiController;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExpenseApplyMutationJobsTest {
    private final ChangeApplierOpenApiController appliers = new ChangeApplierOpenApiController();

    @BeforeEach
    void setUp() {
        TestData.reset();
        save("bos_org", 5001, "name", "North Company", "orgtype", "company");
        save("bos_org", 5002, "company", ref("bos_org", 5001));
        DynamicObject user = TestData.object("bos_user", 5101, "number", "U5101");
        // The department goes on the user's entry row, so the user is saved only after the row is
        // filled.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", ref("bos_org", 5002));
        DataStore.save(user);
        save("bos_user", 5102, "number", "U5102");
        save("er_bizitem", 5301, "name", "Taxi");
        save("er_dailyapplybill", 5201, "billno", "DAB-5201", "billstatus", "A", "applier", ref("bos_user", 1001));
        save("er_dailyapplybill", 5202, "billno", "DAB-5202", "billstatus", "B", "applier", ref("bos_user", 1001));
    }

    private static Map<String, Object> call(String json) {
        return new ExpenseApplyMutationController().expenseApplyMutation(JSONObject.parseObject(json)).getData();
    }

    private static Object confirm(String json, Object pendingId, boolean yes) {
        // Every closing brace is replaced, so only flat request JSON is passed here; the decision
        // is returned.
        return call(json.replace("}", ",userConfirmed:" + yes + ",pendingOperationId:'" + pendingId + "'}")).get("decision");
    }

    private static String statuses() {
        // Sorted so the result does not depend on store order: bills in A and B give "AB".
        return DataStore.all("er_dailyapplybill").stream().map(bill -> bill.getString("billstatus")).sorted().collect(Collectors.joining());
    }

    @Test
    void submitWaitsForConfirmationAndChecksThePendingOperation() {
        // Looked up by bill number, the request is not run but answered with the bill and its
        // status name for the user to confirm.
        Map<String, Object> ask = call("{action:'submit',billNo:'DAB-5201'}");
        assertEquals("NEED_CONFIRM DAB-5201 暂存", ask.get("decision") + " " + ask.get("billNo") + " " + ask.get("statusName"));
        Object pending = ask.get("pendingOperationId");
        String submit = "{action:'submit',billId:'5201'}";
        String unsubmit = submit.replace("submit", "unsubmit");
        // Confirming with a different action than the pending one is refused, and the pending id
        // still works for the matching submit right after.
        assertEquals("PENDING_MISMATCH", confirm("{action:'invalid',billId:'5201'}", pending, true));
        // Submit moves 5201 from A to B, so both bills are now B.
        assertEquals("SUCCESS", confirm(submit, pending, true));
        assertEquals("BB", statuses());
        // Reusing the id gives STATE_NOT_ALLOWED for submit, since 5201 is already B, and
        // PENDING_EXPIRED for unsubmit.
        assertEquals("STATE_NOT_ALLOWED", confirm(submit, pending, true));
        assertEquals("PENDING_EXPIRED", confirm(unsubmit, pending, true));
        // A fresh unsubmit asks again; declining gives CANCELLED and leaves both statuses as they
        // were.
        pending = call(unsubmit).get("pendingOperationId");
        assertEquals("CANCELLED", confirm(unsubmit, pending, false));
        assertEquals("BB", statuses());
    }

    @Test
    void targetArgumentsAndFailuresAreAnswered() {
        assertEquals("NEED_TARGET", call("{action:'submit'}").get("decision"));
        // DAB-520 is a prefix of both bill numbers, so the target is ambiguous and a choice is
        // asked for.
        assertEquals("NEED_CHOICE", call("{action:'submit',billNo:'DAB-520'}").get("decision"));
        // A head that is a number instead of an object is refused before any confirmation.
        assertEquals("INVALID_ARGUMENT", call("{action:'create',payload:{head:1}}").get("decision"));
        String create = "{action:'create',mode:'submit',payload:{head:{currency:%s}}}";
        // The confirming call carries only the action, so the payload is taken from the pending
        // operation: currency 7 fails, an empty currency succeeds and adds a third bill, submitted
        // to B, giving "ABB".
        assertEquals("FAILED", confirm("{action:'create'}", call(String.format(create, 7)).get("pendingOperationId"), true));
        assertEquals("SUCCESS", confirm("{action:'create'}", call(String.format(create, "''")).get("pendingOperationId"), true));
        assertEquals("ABB", statuses());
    }

    @Test
    void configGivesTheUsersDefaultsAndChoices() {
        BaseDataOpenApiController baseData = new BaseDataOpenApiController();
        // User 5101's default company is reached through the department 5002 on the user's entry,
        // and the only business item is offered; the unknown user 5999 gets status false.
        Map<String, Object> config = baseData.queryExpenseApplyConfig(5101L).getData();
        assertEquals("North Company", JSONPath.eval(config, "$.defaults.company.name"));
        assertEquals("Taxi", JSONPath.eval(config, "$.bizItems.available[0].name"));
        assertFalse(baseData.queryExpenseApplyConfig(5999L).getStatus());
    }

    @Test
    void anEditableBillTakesAnotherApplierWithADepartment() {
        // Only U5101 is expected back, although U5102 also matches "U"; in this data U5102 is the
        // user without a department.
        String bill5201 = "{billId:5201,formId:'er_dailyapplybill',applierNumber:'U',newApplierId:5101}";
        Object found = appliers.selectableAppliers(JSON.parseObject(bill5201, SelectableApplierReqModel.class)).getData();
        assertEquals("[\"U5101\"][\"North Company\"]", "" + JSONPath.eval(found, "$.number") + JSONPath.eval(found, "$.companyName"));
        // Bill 5202 is in status B and refuses the change, while 5201 in A accepts it.
        assertFalse(appliers.changeApplier(JSON.parseObject(bill5201.replace("5201", "5202"), ChangeApplierReqModel.class)).getStatus());
        assertEquals("success", appliers.changeApplier(JSON.parseObject(bill5201, ChangeApplierReqModel.class)).getMessage());
        DynamicObject bill = ref("er_dailyapplybill", 5201);
        // After the change the bill's applier, org and company follow the new user: department
        // 5002 and its company 5001.
        assertEquals("5101 5002 5001", bill.getLong("applier") + " " + bill.getLong("org") + " " + bill.getLong("company"));
        // A bill open in a form view, given by pageId instead of billId, also takes the new
        // applier, and the view's model gets org 5002.
        String pageId = FormViewHelper.openNewBill("er_dailyreimbursebill", 1001L);
        assertTrue(appliers.changeApplier(JSON.parseObject("{pageId:'" + pageId + "',newApplierId:5101}", ChangeApplierReqModel.class)).getStatus());
        assertEquals(5002L, FormViewHelper.getBill(pageId).getLong("org"));
    }
}
