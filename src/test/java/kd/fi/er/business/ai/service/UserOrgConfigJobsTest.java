/*
 * Drives the expense open API controllers for department search, user departments, config values,
 * auth codes, applier search and reimbursement habit memory against data built through TestData.
 * Before each test, setUp resets the store and saves two departments whose names both contain
 * "Sales". It also saves user 3101, who has a part-time job in TestData.DEPT and a second,
 * unflagged job in department 3010. Each test calls a controller directly and asserts on the
 * result's data or error code.
 */
package kd.fi.er.business.ai.service;

import static kd.fi.er.TestData.ref;
import static kd.fi.er.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.fi.er.TestData;
import kd.fi.er.business.ai.service.dto.DeptDTO;
import kd.fi.er.business.ai.service.dto.UserDTO;
import kd.fi.er.web.openapi.CommonQueryOpenApiController;
import kd.fi.er.webapi.ApiAuthUser.ApiAuthUserController;
import kd.fi.er.webapi.config.ConfigOpenApiController;
import kd.fi.er.webapi.dept.DeptOpenApiController;
import kd.fi.er.webapi.reimburse.ApiHistoryReimburseController;
import kd.fi.er.webapi.user.UserOpenApiController;

class UserOrgConfigJobsTest {
    /**
     * One day in milliseconds; expiry times and bill dates are placed this far before or after the
     * current time.
     */
    private static final long DAY = 86_400_000L;

    @BeforeEach
    void setUp() {
        // Reset runs first so that records saved by an earlier test do not appear in these
        // queries.
        TestData.reset();
        // Department 3009 has no company link, while 3010 points at TestData.COMPANY; the
        // department query test checks that company through getCompanyId.
        save("bos_org", 3009, "name", "Sales Operations", "orgtype", "dept");
        save("bos_org", 3010, "name", "Sales", "orgtype", "dept", "company", ref("bos_org", TestData.COMPANY));
        DynamicObject user = TestData.object("bos_user", 3101, "number", "U3101", "name", "Wang Fang");
        // The first entry row points at TestData.DEPT and is flagged as a part-time job; the
        // second row, for 3010, carries no flag and is expected back as the main department.
        DynamicObject partJob = user.getDynamicObjectCollection("entryentity").addNew();
        partJob.set("dpt", ref("bos_org", TestData.DEPT));
        partJob.set("ispartjob", true);
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", ref("bos_org", 3010));
        DataStore.save(user);
    }

    @Test
    void deptQueryPutsExactNameFirstAndAnswers404WithoutMatch() {
        DeptOpenApiController controller = new DeptOpenApiController();
        // The lower-case "sales" matches both "Sales" and "Sales Operations", so matching ignores
        // case; the exact name 3010 must come before the partial match 3009.
        List<DeptDTO> depts = controller.queryByName("sales", 3101L).getData();
        assertEquals(3010L, depts.get(0).getId());
        assertEquals(TestData.COMPANY, depts.get(0).getCompanyId());
        assertEquals(3009L, depts.get(1).getId());
        // No department name contains "Marketing", so the result carries error code "404" rather
        // than a list.
        assertEquals("404", controller.queryByName("Marketing", 3101L).getErrorCode());
    }

    @Test
    void userDepartmentsListTheMainOneFirstWithItsCompany() {
        // queryByUserId takes no argument, so the user it reports on is the one signed in here.
        TestData.signIn(3101);
        // deptList holds one UserDTO per entry row of user 3101, hence two; the unflagged row
        // comes first, marked main and carrying its company.
        List<?> depts = (List<?>) new UserOpenApiController().queryByUserId().getData().get("deptList");
        UserDTO main = (UserDTO) depts.get(0);
        assertEquals(3010L, main.getDeptId());
        assertTrue(main.getMainDept());
        assertEquals(TestData.COMPANY, main.getCompanyId());
        assertEquals(2, depts.size());
    }

    @Test
    void configAnswersTheStoredValueOrEmpty() {
        TestData.config("er_demo_key", "42");
        ConfigOpenApiController controller = new ConfigOpenApiController();
        // The key is sent with surrounding spaces and still finds the stored "42"; an unknown key
        // gives an empty string rather than null.
        assertEquals("42", controller.query(" er_demo_key ").getData().get("value"));
        assertEquals("", controller.query("er_unknown").getData().get("value"));
    }

    @Test
    void authCodeGivesUserOnlyWhileValid() {
        long now = System.currentTimeMillis();
        // Code "ok" expires a day from now and "old" expired a day ago, both for user 3101.
        save("bos_authcode", 3201, "code", "ok", "user", ref("bos_user", 3101), "expiretime", new Date(now + DAY));
        save("bos_authcode", 3202, "code", "old", "user", ref("bos_user", 3101), "expiretime", new Date(now - DAY));
        ApiAuthUserController controller = new ApiAuthUserController();
        assertEquals("Wang Fang", controller.getUserInfo("ok").getData().getName());
        // Expired and unknown codes both give "401", while a blank code gives "400", so blank
        // input is refused before any lookup.
        assertEquals("401", controller.getUserInfo("old").getErrorCode());
        assertEquals("401", controller.getUserInfo("none").getErrorCode());
        assertEquals("400", controller.getUserInfo(" ").getErrorCode());
    }

    @Test
    void appliersMatchKeywordAndDepartment() {
        CommonQueryOpenApiController controller = new CommonQueryOpenApiController();
        // "u31" matches user number "U3101" despite the case difference; the single row reports
        // department 3010, the unflagged one.
        List<?> rows = (List<?>) controller.queryAppliers(JSON.parseObject("{\"keyword\":\"u31\"}")).getData();
        assertEquals(1, rows.size());
        assertEquals(3010L, ((Map<?, ?>) rows.get(0)).get("deptId"));
        rows = (List<?>) controller.queryAppliers(JSON.parseObject("{\"deptId\":110}")).getData();
        // Filtering by department 110 returns two appliers, and the second row reports
        // TestData.DEPT.
        assertEquals(2, rows.size());
        assertEquals(TestData.DEPT, ((Map<?, ?>) rows.get(1)).get("deptId"));
    }

    @Test
    void habitMemoryCountsOnlyLastYearsSettledBills() {
        save("er_bizitem", 3401, "name", "Client Dinner");
        save("er_bizitem", 3402, "name", "Taxi");
        long now = System.currentTimeMillis();
        // Bill 3501 (status C, yesterday) and bill 3502 (status F, 30 days ago) count. Bill 3503
        // is in status A and bill 3504 is 400 days old, so neither counts, which gives bill_count
        // 2. Client Dinner appears on two rows of 3501, so it leads the combinations with count 2,
        // and Taxi follows once.
        bill("er_dailyreimbursebill", 3501, "C", now - DAY, 3401, 3401);
        bill("er_tripreimbursebill", 3502, "F", now - 30 * DAY, 3402);
        bill("er_dailyreimbursebill", 3503, "A", now - DAY, 3402, 3402);
        bill("er_dailyreimbursebill", 3504, "C", now - 400 * DAY, 3402, 3402);
        TestData.signIn(3101);
        Map<String, Object> data = new ApiHistoryReimburseController().getUserHabitMemory(null).getData();
        List<?> combinations = (List<?>) data.get("frequent_combinations");
        assertEquals(2, combinations.size());
        Map<?, ?> first = (Map<?, ?>) combinations.get(0);
        assertEquals(3401L, first.get("biz_item_id"));
        assertEquals(2, first.get("count"));
        assertEquals(2, data.get("bill_count"));
        assertTrue(data.containsKey("ai_context"));
    }

    /**
     * Builds a bill for applier 3101 dated at the given epoch milliseconds, adding one expense row
     * per biz item id; a repeated id yields repeated rows.
     */
    private static void bill(String entity, long id, String status, long date, long... bizItems) {
        DynamicObject bill = TestData.object(entity, id, "billstatus", status, "applier", ref("bos_user", 3101),
                "bizdate", new Date(date));
        for (long bizItem : bizItems) {
            bill.getDynamicObjectCollection("expenseentryentity").addNew().set("bizitem", ref("er_bizitem", bizItem));
        }
        DataStore.save(bill);
    }
}
