/*
 * Finds bos_org records whose name contains the trimmed text and returns their id, number, name
 * and company, if any.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.DeptDTO;

public class DeptOpenApiService {

    /**
     * 按名称查询组织：名称完全相同的在前，名称包含查询文本的在后。
     */
    public List<DeptDTO> queryOrgByName(String name, Long userId) {
        // A null name throws NullPointerException here; a blank one becomes the pattern %% and
        // matches every name.
        String text = name.trim();
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,number,name,company",
                new QFilter[]{new QFilter("name", "like", "%" + text + "%")});
        List<DeptDTO> exact = new ArrayList<>();
        List<DeptDTO> partial = new ArrayList<>();
        for (DynamicObject org : orgs) {
            DeptDTO dto = new DeptDTO();
            dto.setId(org.getLong("id"));
            dto.setNumber(org.getString("number"));
            dto.setName(org.getString("name"));
            DynamicObject company = org.getDynamicObject("company");
            if (company != null) {
                dto.setCompanyId(company.getLong("id"));
                dto.setCompanyName(company.getString("name"));
            }
            (text.equalsIgnoreCase(dto.getName()) ? exact : partial).add(dto);
        }
        exact.addAll(partial);
        return exact;
    }
}
