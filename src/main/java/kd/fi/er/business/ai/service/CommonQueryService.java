/*
 * Lists users as applier candidates with one department each, filtered by an optional keyword and
 * department, and passes process lookups through to BillCardServiceHelper.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.UserDTO;
import kd.fi.er.business.servicehelper.BillCardServiceHelper;

public class CommonQueryService {

    public List<Map<String, Object>> queryAppliers(String keyword, String billtype, Long deptId) {
        QFilter filter = null;
        if (StringUtils.isNotBlank(keyword)) {
            // The keyword is used untrimmed and may match either name or number; a blank keyword
            // leaves the filter null.
            filter = new QFilter("name", "like", "%" + keyword + "%").or(new QFilter("number", "like", "%" + keyword + "%"));
        }
        UserOpenApiService userService = new UserOpenApiService();
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,number,name", new QFilter[]{filter})) {
            UserDTO dept = null;
            for (UserDTO d : userService.queryDeptByUserId(user.getLong("id"))) {
                // Without deptId, the first department returned is kept; with deptId, a department
                // with that id is kept, the last one if it repeats.
                if (deptId == null ? dept == null : deptId.equals(d.getDeptId())) {
                    dept = d;
                }
            }
            // Without deptId, a user with no department is still listed, with null deptId and
            // deptName.
            if (deptId != null && dept == null) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", user.getLong("id"));
            row.put("number", user.getString("number"));
            row.put("name", user.getString("name"));
            row.put("deptId", dept == null ? null : dept.getDeptId());
            row.put("deptName", dept == null ? null : dept.getDeptName());
            result.add(row);
        }
        return result;
    }

    public Map<String, Object> queryProcessInfo(String formId, Long id) {
        return BillCardServiceHelper.processInfo(formId, id);
    }
}
