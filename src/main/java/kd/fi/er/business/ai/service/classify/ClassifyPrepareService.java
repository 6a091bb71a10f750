package kd.fi.er.business.ai.service.classify;

import java.util.Map;

public class ClassifyPrepareService {

    public Map<String, Object> prepare(ClassifyPrepareRequest request) {
        throw new UnsupportedOperationException();
    }
}
