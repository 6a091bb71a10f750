package kd.fi.er.business.ai.service;

import java.util.List;
import java.util.Map;
import kd.fi.er.business.ai.service.dto.ChangeApplierReqModel;
import kd.fi.er.business.ai.service.dto.SelectableApplierDTO;
import kd.fi.er.business.ai.service.dto.SelectableApplierReqModel;

public class ChangeApplierOpenApiService {

    public Map<String, Object> changeApplier(ChangeApplierReqModel reqModel) {
        throw new UnsupportedOperationException();
    }

    public List<SelectableApplierDTO> querySelectableAppliers(SelectableApplierReqModel reqModel) {
        throw new UnsupportedOperationException();
    }
}
