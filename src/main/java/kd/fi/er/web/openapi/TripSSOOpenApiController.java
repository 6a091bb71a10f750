/*
 * Returns trip SSO login URLs through a single POST endpoint that forwards an optional request
 * object to the SSO service. The body may be absent, plain, or wrapped as a requestjson string,
 * which unwrapParam expands before the call. A success flag in the service's result map selects
 * errorCode 200 or 500, and any exception becomes a failure carrying its message.
 */
package kd.fi.er.web.openapi;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.TripSSOOpenApiService;

/**
 * 行程 SSO 登录 OpenAPI。
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping(value = "/trip")
public class TripSSOOpenApiController {

    private static final Log logger = LogFactory.getLog(TripSSOOpenApiController.class);
    private final TripSSOOpenApiService service = new TripSSOOpenApiService();

    /**
     * 获取全部登录 URL。
     * <p>
     * 请求参数可选，可包含 {@code businessType}。
     */
    @ApiPostMapping("/sso/allLoginUrls")
    public CustomApiResult<Object> getAllLoginUrls(
            @ApiParam(value = "requestjson", required = false) JSONObject param) {
        // A missing body becomes an empty object, so unwrapParam and the service always get a
        // non-null parameter.
        if (param == null) {
            param = new JSONObject();
        }
        // The try also covers unwrapParam, so a requestjson string that fails to parse is returned
        // as a 500 with the parser's message.
        try {
            param = unwrapParam(param);
            logger.info("getAllLoginUrls, businessType={}", param.getString("businessType"));
            Map<String, Object> result = service.getAllLoginUrls(param);
            CustomApiResult<Object> apiResult = new CustomApiResult<>();
            // Only a Boolean true under success gives 200; otherwise message is copied as text,
            // "null" when absent, and the map is still returned as data.
            if (Boolean.TRUE.equals(result.get("success"))) {
                apiResult.setErrorCode("200");
                apiResult.setStatus(true);
                apiResult.setData(result);
            } else {
                apiResult.setErrorCode("500");
                apiResult.setStatus(false);
                apiResult.setMessage(String.valueOf(result.get("message")));
                apiResult.setData(result);
            }
            return apiResult;
        } catch (Exception e) {
            logger.error("getAllLoginUrls error", e);
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    private JSONObject unwrapParam(JSONObject param) {
        // Unlike the bill controller's unwrapping, array-like strings inside the parsed object are
        // left as strings.
        if (param.containsKey("requestjson")) {
            return JSONObject.parseObject(param.getString("requestjson"));
        }
        return param;
    }
}
