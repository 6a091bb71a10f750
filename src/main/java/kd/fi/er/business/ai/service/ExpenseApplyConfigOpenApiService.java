/*
 * Gathers what a new expense apply bill needs for one user. It checks that the user exists, then
 * turns each createNewData default into plain data: ids become loaded records, records become
 * refMap maps and dates become text. It adds three choice lists from
 * BaseDataOpenApiService.queryBaseData for the apply bill entity.
 */
package kd.fi.er.business.ai.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.BillCardServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

public class ExpenseApplyConfigOpenApiService {

    private static final String ENTITY = "er_dailyapplybill";

    /**
     * What a new expense apply bill needs for the user: the defaults of createNewData (base data as
     * id, number and name) and the business items, expense items and currencies to choose from
     * (BaseDataOpenApiService.queryBaseData: the user's most used first).
     */
    public Map<String, Object> queryExpenseApplyConfig(Long userId) {
        Map<String, Object> result = new LinkedHashMap<>();
        // An unknown or null user gives a failure map rather than an exception.
        if (userId == null || BusinessDataServiceHelper.loadSingle(userId, "bos_user") == null) {
            result.put("success", false);
            result.put("message", ResManager.loadKDString("用户 {0} 不存在。", "ExpenseApplyConfigOpenApiService_0", "fi-er-business", String.valueOf(userId)));
            return result;
        }
        // The TreeMap orders the defaults by key.
        Map<String, Object> defaults = new TreeMap<>();
        for (Map.Entry<String, Object> value : CoreBaseBillServiceHelper.createNewData(userId).entrySet()) {
            Object data = value.getValue();
            // A Long default is taken as the id of the base data that REFERENCES maps its key to;
            // if no record is found, the value becomes null.
            if (data instanceof Long) {
                data = BusinessDataServiceHelper.loadSingle(data, BillCardServiceHelper.REFERENCES.get(value.getKey()));
            }
            if (data instanceof DynamicObject) {
                data = BillCardServiceHelper.refMap((DynamicObject) data);
            }
            // Dates are reduced to the day.
            defaults.put(value.getKey(), data instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(data) : data);
        }
        BaseDataOpenApiService baseData = new BaseDataOpenApiService();
        result.put("success", true);
        result.put("message", "");
        result.put("defaults", defaults);
        // With no pageId, name or number, each list covers all enabled records of the field,
        // ranked by the user's own use.
        result.put("bizItems", baseData.queryBaseData("bizitem", ENTITY, null, userId, null, null));
        result.put("expenseItems", baseData.queryBaseData("expenseitem", ENTITY, null, userId, null, null));
        result.put("currencies", baseData.queryBaseData("currency", ENTITY, null, userId, null, null));
        return result;
    }
}
