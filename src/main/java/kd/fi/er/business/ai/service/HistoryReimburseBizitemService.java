/*
 * Counts how often one user has paired each business item with an expense item on daily and travel
 * reimbursement bills whose business date falls within the last year. Both bill entities are
 * loaded with the same applier and status filters. The date window is applied per bill in memory.
 * Each expense entry row raises a counter in one shared map keyed by the pair, and the map's
 * values are then sorted by count to form the result.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HistoryReimburseBizitemService {

    /**
     * 统计用户近一年已审核(C)、等待付款(E)、已付款(F)、关闭(G)的费用报销单和差旅报销单中
     * 业务事项与费用项目组合的使用次数，按次数从多到少。
     */
    public Map<String, Object> queryUserHabitMemory(Long userId) {
        // The cutoff is this moment one year ago, so a bill counts only if its business date is at
        // or after the same day and time a year back; this window is not part of the query
        // filters.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.YEAR, -1);
        QFilter[] filters = {new QFilter("applier", "=", userId),
                new QFilter("billstatus", "in", Arrays.asList("C", "E", "F", "G"))};
        Map<String, Map<String, Object>> combinations = new LinkedHashMap<>();
        int billCount = 0;
        for (String entity : new String[]{"er_dailyreimbursebill", "er_tripreimbursebill"}) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id,bizdate,expenseentryentity", filters)) {
                Date bizDate = bill.getDate("bizdate");
                // A bill with no business date, or one dated before the cutoff, counts neither as
                // a bill nor toward any pair.
                if (bizDate == null || bizDate.before(from.getTime())) {
                    continue;
                }
                billCount++;
                for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
                    DynamicObject bizItem = row.getDynamicObject("bizitem");
                    DynamicObject expenseItem = row.getDynamicObject("expenseitem");
                    // Rows without a business item are skipped. A missing expense item still
                    // counts, under a key ending in "/": business item 5 alone gives "5/", while
                    // with expense item 7 it gives "5/7".
                    if (bizItem == null) {
                        continue;
                    }
                    // The first row seen for a pair supplies its ids and names; later rows only
                    // raise its count.
                    Map<String, Object> combination = combinations.computeIfAbsent(
                            bizItem.getPkValue() + "/" + (expenseItem == null ? "" : expenseItem.getPkValue()), k -> {
                                Map<String, Object> c = new LinkedHashMap<>();
                                c.put("biz_item_id", bizItem.getPkValue());
                                c.put("biz_item_name", bizItem.getString("name"));
                                c.put("expense_item_id", expenseItem == null ? null : expenseItem.getPkValue());
                                c.put("expense_item_name", expenseItem == null ? null : expenseItem.getString("name"));
                                c.put("count", 0);
                                return c;
                            });
                    combination.put("count", (Integer) combination.get("count") + 1);
                }
            }
        }
        List<Map<String, Object>> frequent = new ArrayList<>(combinations.values());
        // Sorts by count, highest first. The list sort is stable, so equal counts keep the order
        // in which pairs were first met, with daily bills before travel bills.
        frequent.sort((a, b) -> (Integer) b.get("count") - (Integer) a.get("count"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("user_id", userId);
        result.put("bill_count", billCount);
        result.put("frequent_combinations", frequent);
        return result;
    }
}
