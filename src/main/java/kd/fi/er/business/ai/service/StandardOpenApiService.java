package kd.fi.er.business.ai.service;

import java.util.List;
import kd.fi.er.business.ai.service.dto.FeeStandardResultDTO;
import kd.fi.er.business.ai.service.dto.TripStandardResultDTO;

public class StandardOpenApiService {

    public List<FeeStandardResultDTO> queryMyFeeStandard() {
        throw new UnsupportedOperationException();
    }

    public TripStandardResultDTO queryTripStandard(String city) {
        throw new UnsupportedOperationException();
    }

    public TripStandardResultDTO queryTripStandardGlobal(String city) {
        throw new UnsupportedOperationException();
    }
}
