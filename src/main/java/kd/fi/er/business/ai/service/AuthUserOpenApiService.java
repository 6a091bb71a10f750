package kd.fi.er.business.ai.service;

import kd.fi.er.business.ai.service.dto.AuthUserDTO;

public class AuthUserOpenApiService {

    public AuthUserDTO getUserInfoByCode(String code) {
        throw new UnsupportedOperationException();
    }
}
