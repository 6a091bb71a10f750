package kd.fi.er.business.ai.service;

import java.util.List;
import kd.fi.er.business.ai.service.dto.UserDTO;

public class UserOpenApiService {

    public List<UserDTO> queryDeptByUserId(Long userId) {
        throw new UnsupportedOperationException();
    }
}
