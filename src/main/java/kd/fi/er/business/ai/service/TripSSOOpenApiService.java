package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;

public class TripSSOOpenApiService {

    public Map<String, Object> getAllLoginUrls(JSONObject param) {
        throw new UnsupportedOperationException();
    }
}
