/*
 * Serves dropdown option values for a form field over three GET endpoints that share one
 * ComboDataOpenApiService instance. The init endpoint asks the service to set up a form view for
 * an entity type and returns the resulting pageId. The query endpoint reads a field's options by
 * that pageId, by an entity type, or by both. The destroy endpoint hands a pageId back to the
 * service for teardown. Validation failures return the bad-request status code, and service
 * exceptions return the internal-error code with the exception message appended.
 */
package kd.fi.er.webapi.combodata;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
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
import kd.fi.er.business.ai.service.ComboDataOpenApiService;
import kd.fi.er.business.ai.service.dto.ComboDataDTO;

/**
 * 下拉框枚举值 Open API 控制器
 * 定义 HTTP 接口，接收请求后委托 {@link ComboDataOpenApiService} 处理，
 * Controller 不包含任何业务逻辑
 * 
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/combodata")
public class ComboDataOpenApiController implements Serializable {

	private static final Log logger = LogFactory.getLog(ComboDataOpenApiController.class);

	private final ComboDataOpenApiService service = new ComboDataOpenApiService();

	/**
	 * 初始化表单视图
	 */
	@ApiGetMapping(value = "/init", desc = "初始化表单视图")
	public CustomApiResult<@ApiResponseBody("初始化结果") Map<String, String>> init(
			@ApiParam(value = "表单标识", required = true) String entityType,
			@ApiParam(value = "用户ID") Long userId) {
		// A blank or whitespace-only entityType is rejected before the service is called.
		// Otherwise only the trimmed value is passed on.
		if (entityType == null || entityType.trim().isEmpty()) {
			return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
					"Parameter 'entityType' cannot be empty");
		}
		try {
			String pageId = service.initFormView(entityType.trim(), userId);
			// A null pageId from the service is treated as a failed initialisation rather than
			// returned as data.
			if (pageId == null) {
				return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
						"Failed to initialize form view");
			}
			// The pageId is wrapped in a one-entry map under the key "pageId".
			Map<String, String> data = Collections.singletonMap("pageId", pageId);
			return CustomApiResult.success(data);
		} catch (Exception e) {
			logger.error("初始化表单视图异常, entityType={}", entityType, e);
			return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
					"Failed to initialize: " + e.getMessage());
		}
	}

	/**
	 * 销毁表单视图
	 */
	@ApiGetMapping(value = "/destroy", desc = "销毁表单视图")
	public CustomApiResult<@ApiResponseBody("销毁结果") String> destroy(
			@ApiParam(value = "页面ID", required = true) String pageId) {
		// The pageId is trimmed before use, so " p1 " tears down the same view as "p1".
		if (pageId == null || pageId.trim().isEmpty()) {
			return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
					"Parameter 'pageId' cannot be empty");
		}
		try {
			service.destroyFormView(pageId.trim());
			return CustomApiResult.success("ok");
		} catch (Exception e) {
			logger.error("销毁表单视图异常, pageId={}", pageId, e);
			return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
					"Failed to destroy: " + e.getMessage());
		}
	}

	/**
	 * 查询下拉列表枚举值
	 */
	@ApiGetMapping(value = "/query", desc = "查询下拉列表枚举值")
	public CustomApiResult<@ApiResponseBody("查询结果") List<ComboDataDTO>> query(
			@ApiParam(value = "下拉列表字段标识", required = true) String comboFieldName,
			@ApiParam(value = "表单标识") String entityType,
			@ApiParam(value = "页面ID") String pageId,
			@ApiParam(value = "用户ID") Long userId) {
		// 参数校验
		if (comboFieldName == null || comboFieldName.trim().isEmpty()) {
			return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
					"Parameter 'comboFieldName' cannot be empty");
		}
		// Whitespace-only values count as absent, and absent values reach the service as null. For
		// example, pageId="  " with entityType="er_x" calls the service with pageId null and
		// entityType "er_x". When both are present, both are forwarded.
		boolean hasPageId = pageId != null && !pageId.trim().isEmpty();
		boolean hasEntityType = entityType != null && !entityType.trim().isEmpty();
		if (!hasPageId && !hasEntityType) {
			return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
					"Either 'pageId' or 'entityType' must be provided");
		}

		// The log records the raw, untrimmed parameters.
		logger.info("查询下拉列表枚举值, comboFieldName={}, entityType={}, pageId={}, userId={}", 
				comboFieldName, entityType, pageId, userId);

		try {
			List<ComboDataDTO> data = service.queryComboData(
					comboFieldName.trim(),
					hasEntityType ? entityType.trim() : null,
					hasPageId ? pageId.trim() : null,
					userId);

			// A null or empty option list is reported as a not-found failure, so callers never
			// receive a successful empty list.
			if (data == null || data.isEmpty()) {
				return CustomApiResult.fail(ApiErrorCode.HTTP_NOT_FOUND.getStatusCode(),
						"No combo data found");
			}
			return CustomApiResult.success(data);
		} catch (Exception e) {
			logger.error("查询下拉列表枚举值异常, comboFieldName={}", comboFieldName, e);
			return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
					"Failed to query combo data: " + e.getMessage());
		}
	}
}
