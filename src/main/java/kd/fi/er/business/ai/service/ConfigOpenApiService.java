/*
 * Hands the key to ErStdConfig.get and answers its value.
 */
package kd.fi.er.business.ai.service;

import kd.fi.er.business.utils.ErStdConfig;

public class ConfigOpenApiService {

    /**
     * 按键查询全局参数值（与 ErStdConfig 读同一配置表）；未配置返回 null。
     */
    public String queryByKey(String key) {
        return ErStdConfig.get(key);
    }
}
