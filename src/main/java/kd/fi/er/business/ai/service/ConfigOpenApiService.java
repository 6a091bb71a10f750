package kd.fi.er.business.ai.service;


public class ConfigOpenApiService {

    public String queryByKey(String key) {
        throw new UnsupportedOperationException();
    }
}
