package kd.fi.er.business.ai.service;

import kd.fi.er.business.ai.service.dto.QuotaQueryReqModel;
import kd.fi.er.business.ai.service.dto.QuotaResultDTO;

public class QuotaOpenApiService {

    public QuotaResultDTO queryQuota(QuotaQueryReqModel query) {
        throw new UnsupportedOperationException();
    }
}
