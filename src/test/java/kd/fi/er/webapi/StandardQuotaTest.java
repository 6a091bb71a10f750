/*
 * Checks CosmicQueryStandardController for fee standards and trip standards, both domestic and
 * global, and CosmicQuotaController for expense quotas. The domestic trip lookup is chosen by
 * exact city first, then by city level, then by a record with neither. Quota use adds up the
 * matching bill rows of status B, C or F dated inside the quota window. Before each test, setUp
 * saves currency "USD" and expense item "Phone", both with id 13001.
 */
package kd.fi.er.webapi;

import static kd.fi.er.TestData.DEPT;
import static kd.fi.er.TestData.USER;
import static kd.fi.er.TestData.ref;
import static kd.fi.er.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import com.alibaba.fastjson.util.TypeUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.fi.er.TestData;
import kd.fi.er.business.ai.service.dto.FeeStandardResultDTO;
import kd.fi.er.business.ai.service.dto.QuotaQueryReqModel;
import kd.fi.er.business.ai.service.dto.QuotaResultDTO;
import kd.fi.er.business.ai.service.dto.TripStandardQueryModel;
import kd.fi.er.business.ai.service.dto.TripStandardResultDTO;
import kd.fi.er.webapi.quota.CosmicQuotaController;
import kd.fi.er.webapi.standard.CosmicQueryStandardController;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StandardQuotaTest {
    private final CosmicQueryStandardController standards = new CosmicQueryStandardController();

    @BeforeEach
    void setUp() {
        TestData.reset();
        save("bd_currency", 13001, "number", "USD");
        save("er_expenseitem", 13001, "name", "Phone");
    }

    @Test
    void feeStandardsOfTheUsersDepartmentOnly() {
        // 13001 is tied to TestData.DEPT, while 13002 names only grade M2; just one standard comes
        // back.
        save("er_feestandard", 13001, "expenseitem", ref("er_expenseitem", 13001), "dept", ref("bos_org", DEPT),
                "amount", 200, "currency", ref("bd_currency", 13001), "period", "month");
        save("er_feestandard", 13002, "expenseitem", ref("er_expenseitem", 13001), "grade", "M2", "amount", 500);
        List<FeeStandardResultDTO> data = standards.queryMyFeeStandard().getData();
        FeeStandardResultDTO fee = data.get(0);
        assertEquals("1 Phone 200 USD month", data.size() + " " + fee.getExpenseItemName() + " " + fee.getAmount() + " "
                + fee.getCurrency() + " " + fee.getPeriod());
    }

    @Test
    void tripStandardFallsBackFromCityToLevelToDefault() {
        // Level 13001 lists Beijing. 13001 is the fallback with neither city nor level (300),
        // 13002 is the level standard (500) and 13003 is Shenzhen's (600).
        DynamicObject level = TestData.object("er_citylevel", 13001);
        level.getDynamicObjectCollection("entryentity").addNew().set("city", "Beijing");
        DataStore.save(level);
        save("er_tripstandard", 13001, "lodging", 300);
        save("er_tripstandard", 13002, "citylevel", ref("er_citylevel", 13001), "lodging", 500);
        save("er_tripstandard", 13003, "city", "Shenzhen", "lodging", 600);
        StringBuilder lodging = new StringBuilder();
        // "shenzhen" still finds Shenzhen, giving 600, and Beijing gets 500 through its level.
        // Paris and a null city both fall back to 300.
        for (String city : new String[]{"shenzhen", "Beijing", "Paris", null}) {
            lodging.append(standards.queryTripStandard(query(city)).getData().getLodging()).append(' ');
        }
        assertEquals("600 500 300 300 ", lodging.toString());
    }

    @Test
    void globalTripStandardInItsCurrency() {
        save("er_tripstandard_global", 13001, "city", "London", "lodging", 250, "currency", ref("bd_currency", 13001));
        TripStandardResultDTO data = standards.queryTripStandardGlobal(query("London")).getData();
        assertEquals("250 USD", data.getLodging() + " " + data.getCurrency());
    }

    @Test
    void quotaUsesSubmittedToPaidBillsOfTheUserInThePeriod() {
        // The quota window runs from 2026-01-01 to 2026-06-30, and the query period 2026-03-01
        // falls inside it.
        save("er_quota", 13001, "expenseitem", ref("er_expenseitem", 13001), "user", ref("bos_user", USER),
                "amount", 600, "startdate", "2026-01-01", "enddate", "2026-06-30");
        // Counted: 100 in C on the closing day and 50 in B on a trip bill, used 150, remaining 600
        // - 150 = 450. Excluded: 70 in A, 80 dated after the window and 90 for item 13009.
        bill("er_dailyreimbursebill", 13001, "C", "2026-06-30", 13001, 100);
        bill("er_tripreimbursebill", 13002, "B", "2026-02-01", 13001, 50);
        bill("er_dailyreimbursebill", 13003, "A", "2026-02-01", 13001, 70);
        bill("er_dailyreimbursebill", 13004, "F", "2026-07-01", 13001, 80);
        bill("er_dailyreimbursebill", 13005, "F", "2026-02-01", 13009, 90);
        QuotaQueryReqModel query = new QuotaQueryReqModel();
        query.setExpenseItemId(13001L);
        query.setPeriod(TypeUtils.castToDate("2026-03-01"));
        QuotaResultDTO quota = new CosmicQuotaController().queryQuota(query).getData();
        assertEquals("600 150 450", quota.getQuotaAmount() + " " + quota.getUsedAmount() + " " + quota.getRemainingAmount());
        query.setExpenseItemId(13009L);
        // Item 13009 has no quota record, so hasQuota is false.
        assertFalse(new CosmicQuotaController().queryQuota(query).getData().getHasQuota());
    }

    /**
     * Saves a bill for TestData.USER with one expense row of the given item and amount, dated by a
     * date string.
     */
    private static void bill(String entity, long id, String status, String date, long item, long amount) {
        DynamicObject bill = TestData.object(entity, id, "billstatus", status, "bizdate", date, "applier", ref("bos_user", USER));
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("expenseitem", ref("er_expenseitem", item));
        row.set("expenseamount", amount);
        DataStore.save(bill);
    }

    private static TripStandardQueryModel query(String city) {
        TripStandardQueryModel query = new TripStandardQueryModel();
        query.setCity(city);
        return query;
    }
}
