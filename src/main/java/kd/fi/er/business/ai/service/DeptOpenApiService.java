package kd.fi.er.business.ai.service;

import java.util.List;
import kd.fi.er.business.ai.service.dto.DeptDTO;

public class DeptOpenApiService {

    public List<DeptDTO> queryOrgByName(String name, Long userId) {
        throw new UnsupportedOperationException();
    }
}
