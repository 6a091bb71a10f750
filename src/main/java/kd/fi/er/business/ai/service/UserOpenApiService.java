/*
 * Lists the departments in which a user holds a job, each with its company, as UserDTOs marked as
 * main or part-time.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.UserDTO;

public class UserOpenApiService {

    /**
     * 查询用户的任职部门（主职在前）及各部门所属公司；用户不存在时返回空列表。
     */
    public List<UserDTO> queryDeptByUserId(Long userId) {
        List<UserDTO> result = new ArrayList<>();
        // A null id returns the empty list without any lookup.
        DynamicObject user = userId == null ? null : BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return result;
        }
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            DynamicObject dept = row.getDynamicObject("dpt");
            // Job rows without a department are skipped.
            if (dept == null) {
                continue;
            }
            UserDTO dto = new UserDTO();
            dto.setDeptId(dept.getLong("id"));
            dto.setDeptName(dept.getString("name"));
            DynamicObject company = dept.getDynamicObject("company");
            // The company fields stay unset when the department has no company.
            if (company != null) {
                dto.setCompanyId(company.getLong("id"));
                dto.setCompanyName(company.getString("name"));
            }
            dto.setMainDept(!row.getBoolean("ispartjob"));
            if (dto.getMainDept()) {
                // Each main job is inserted at the front, so among several main rows the last one
                // ends up first. For example, rows [main A, part B, main C] give [C, A, B].
                result.add(0, dto);
            } else {
                result.add(dto);
            }
        }
        return result;
    }
}
