package kd.fi.er.business.servicehelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CoreBaseBillServiceHelper {

    /**
     * The defaults of a new bill for the applier: applier, org and costdept (the applier's main
     * department, DynamicObjects), company and costcompany (the department's company, Long ids),
     * currency (the local currency CNY) and bizdate (today). An unknown applier gives an empty map.
     */
    public static Map<String, Object> createNewData(Long applierId) {
        Map<String, Object> data = new HashMap<>();
        DynamicObject applier = applierId == null ? null : BusinessDataServiceHelper.loadSingle(applierId, "bos_user");
        if (applier == null) {
            return data;
        }
        data.put("applier", applier);
        for (DynamicObject row : applier.getDynamicObjectCollection("entryentity")) {
            DynamicObject dept = row.getDynamicObject("dpt");
            if (dept != null && !row.getBoolean("ispartjob")) {
                data.put("org", dept);
                data.put("costdept", dept);
                DynamicObject company = "company".equals(dept.getString("orgtype")) ? dept : dept.getDynamicObject("company");
                if (company != null) {
                    data.put("company", company.getPkValue());
                    data.put("costcompany", company.getPkValue());
                }
                break;
            }
        }
        DynamicObject[] currency = BusinessDataServiceHelper.load("bd_currency", "id",
                new QFilter[]{new QFilter("number", "=", "CNY")});
        if (currency.length > 0) {
            data.put("currency", currency[0]);
        }
        data.put("bizdate", new Date());
        return data;
    }
}
