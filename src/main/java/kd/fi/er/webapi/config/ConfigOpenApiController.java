/*
 * Answers a single GET endpoint that looks up one global configuration value by key through
 * ConfigOpenApiService. It always returns the value inside a map under "value" when the lookup
 * succeeds. A blank key yields the bad-request status code, and a service exception yields the
 * internal-error code with the exception message appended.
 */
package kd.fi.er.webapi.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.ConfigOpenApiService;

/**
 * 全局参数配置 Open API 控制器
 * 定义 HTTP 接口，接收请求后委托 {@link ConfigOpenApiService} 处理， Controller
 * 不包含任何业务逻辑。
 * 
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/config")
public class ConfigOpenApiController implements Serializable {

	private static final Log logger = LogFactory.getLog(ConfigOpenApiController.class);

	/**
	 * 业务逻辑委托的 Service 。
	 */
	private final ConfigOpenApiService service = new ConfigOpenApiService();

	/**
	 * 查询全局参数配置。
	 * 
	 * <p>
	 * 按参数 key 查询全局参数配置值。
	 * </p>
	 *
	 * @param key 参数key（必填）
	 * @return 配置值文本
	 */
	@ApiGetMapping(value = "/query", desc = "Query Global Parameter Configuration")
	public CustomApiResult<@ApiResponseBody("查询结果") Map<String, String>> query(
			@ApiParam(value = "参数key", required = true) String key) {
		// Whitespace-only keys are rejected, and the key is trimmed before lookup, so " k " and
		// "k" query the same entry.
		if (key == null || key.trim().isEmpty()) {
			return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
					"Parameter 'key' cannot be empty");
		}

		logger.info("查询全局参数, key={}", key);

		try {
			String value = service.queryByKey(key.trim());
			// 未配置或未找到时返回空字符串
			if (value == null) {
				value = "";
			}
			// The map holds just one entry, so a capacity of 2 avoids any resize.
			Map<String, String> data = new HashMap<>(2);
			data.put("value", value);
			return CustomApiResult.success(data);
		} catch (Exception e) {
			logger.error("查询全局参数异常, key={}", key, e);
			return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
					"Failed to query config: " + e.getMessage());
		}
	}
}
