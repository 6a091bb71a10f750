/*
 * Serves five GET endpoints under /basedata that check their query parameters, pass them on to
 * BaseDataOpenApiService or ExpenseApplyConfigOpenApiService, and wrap what comes back in
 * CustomApiResult. Status codes follow one pattern: bad request for missing input, not found for
 * empty results, and internal error for exceptions or failed service results. The pageId returned
 * by init can be passed to query in place of entityType, and destroy takes the same pageId to
 * release the view. The controller keeps no page state itself, so pairing init with destroy is up
 * to the caller. A missing or zero userId falls back to the current request user in init, query
 * and expenseApplyConfig.
 */
package kd.fi.er.webapi.basedata;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.BaseDataOpenApiService;
import kd.fi.er.business.ai.service.ExpenseApplyConfigOpenApiService;

/**
 * 基础资料数据查询 REST API 控制器
 *
 * <p>提供接口：</p>
 * <ul>
 *   <li>init  — 初始化表单视图，获取 pageId</li>
 *   <li>destroy — 销毁表单视图</li>
 *   <li>query — 查询 F7 基础资料数据</li>
 *   <li>resolveFieldKey — 根据中文字段名解析 fieldKey</li>
 *   <li>expenseApplyConfig — 查询费用申请单配置</li>
 * </ul>
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/basedata")
public class BaseDataOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(BaseDataOpenApiController.class);
    /**
     * Both service instances are created once per controller instance and shared by every endpoint
     * call on it.
     */
    private final BaseDataOpenApiService service = new BaseDataOpenApiService();
    private final ExpenseApplyConfigOpenApiService configService = new ExpenseApplyConfigOpenApiService();

    /**
     * 初始化表单视图并返回 pageId
     *
     * @param entityType 表单标识
     * @param userId     用户ID（可选，默认取当前用户）
     */
    @ApiGetMapping(value = "/init", desc = "初始化表单视图")
    public CustomApiResult<@ApiResponseBody(value = "初始化结果") Map<String, String>> init(
            @ApiParam(value = "表单标识", required = true) String entityType,
            @ApiParam(value = "用户ID") Long userId) {

        // Whitespace-only input such as "  " fails this check, and only the trimmed value is
        // passed to the service below.
        if (entityType == null || entityType.trim().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "Parameter 'entityType' cannot be empty");
        }

        // Zero is treated the same as an absent id, so userId=0 resolves to the current user from
        // RequestContext.
        if (userId == null || userId == 0L) {
            userId = RequestContext.get().getCurrUserId();
        }

        try {
            String pageId = service.initFormView(entityType.trim(), userId);
            // A null pageId without an exception still counts as failure, so callers never get a
            // success result carrying a null pageId.
            if (pageId == null) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), "Failed to initialize form view");
            }

            // The success payload is a one-entry map of the form {"pageId": id}.
            Map<String, String> data = Collections.singletonMap("pageId", pageId);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            logger.error("初始化表单视图异常, entityType={}", entityType, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), "Failed to initialize: " + e.getMessage());
        }
    }

    /**
     * 销毁表单视图
     *
     * @param pageId 需要销毁的页面ID
     */
    @ApiGetMapping(value = "/destroy", desc = "销毁表单视图")
    public CustomApiResult<@ApiResponseBody(value = "销毁结果") String> destroy(
            @ApiParam(value = "页面ID", required = true) String pageId) {

        // Uses the same blank rule as init, and the trimmed id is what gets destroyed.
        if (pageId == null || pageId.trim().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "Parameter 'pageId' cannot be empty");
        }

        try {
            service.destroyFormView(pageId.trim());
            // The data is the literal "ok". Every exception from the service is reported as an
            // internal error, with no separate not-found case.
            return CustomApiResult.success("ok");
        } catch (Exception e) {
            logger.error("销毁表单视图异常, pageId={}", pageId, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), "Failed to destroy: " + e.getMessage());
        }
    }

    /**
     * 查询 F7 基础资料数据
     *
     * <p>两种入参至少提供一个：pageId（已有视图）或 entityType（表单标识）。</p>
     *
     * @param f7FieldName  F7字段标识
     * @param entityType   表单标识
     * @param pageId       已有页面ID
     * @param userId       用户ID（可选，默认取当前用户）
     * @param name         名称模糊搜索（可选）
     * @param number       编码搜索（可选，先精确后模糊）
     */
    @ApiGetMapping(value = "/query", desc = "查询基础资料数据")
    public CustomApiResult<@ApiResponseBody(value = "查询结果") Map<String, Object>> query(
            @ApiParam(value = "F7字段标识", required = true) String f7FieldName,
            @ApiParam(value = "表单标识") String entityType,
            @ApiParam(value = "页面ID") String pageId,
            @ApiParam(value = "用户ID") Long userId,
            @ApiParam(value = "名称模糊搜索") String name,
            @ApiParam(value = "编码搜索(先精确后模糊)") String number) {

        if (f7FieldName == null || f7FieldName.trim().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "Parameter 'f7FieldName' cannot be empty");
        }

        // A blank pageId or entityType counts as absent, so "  " behaves like null here.
        boolean hasPageId = pageId != null && !pageId.trim().isEmpty();
        boolean hasEntityType = entityType != null && !entityType.trim().isEmpty();

        // A request needs at least one of the two. If both are present, both trimmed values reach
        // the service, which decides between them.
        if (!hasPageId && !hasEntityType) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "Either 'pageId' or 'entityType' must be provided");
        }

        if (userId == null || userId == 0L) {
            userId = RequestContext.get().getCurrUserId();
        }

        logger.info("查询基础资料, f7FieldName={}, entityType={}, pageId={}, userId={}",
                f7FieldName, entityType, pageId, userId);

        try {
            // Only f7FieldName, entityType and pageId are trimmed. The name and number filters go
            // through as received, possibly null. An absent entityType or pageId is passed as null
            // rather than blank.
            Map<String, Object> data = service.queryBaseData(f7FieldName.trim(),
                    hasEntityType ? entityType.trim() : null,
                    hasPageId ? pageId.trim() : null,
                    userId, name, number);

            // Check if data is empty (both lists are empty and no hint)
            Object frequent = data.get("frequentlyUsed");
            Object available = data.get("available");
            boolean hasHint = data.get("availableHint") != null;

            // A key that is missing or holds a non-List value counts as empty, not as an error.
            boolean frequentEmpty = !(frequent instanceof List) || ((List) frequent).isEmpty();
            boolean availableEmpty = !(available instanceof List) || ((List) available).isEmpty();

            // Not found is returned only when there is nothing to show. For example,
            // frequentlyUsed=[], no available key and availableHint=null gives not found, while
            // the same lists with any non-null availableHint give success.
            if (frequentEmpty && availableEmpty && !hasHint) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_NOT_FOUND.getStatusCode(), "No base data found");
            }

            return CustomApiResult.success(data);
        } catch (Exception e) {
            logger.error("查询基础资料异常, f7FieldName={}", f7FieldName, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), "Failed to query base data: " + e.getMessage());
        }
    }

    /**
     * 根据中文字段名解析fieldKey
     *
     * @param fieldName 中文字段名
     * @param entityType 单据实体标识
     * @return fieldKey信息
     */
    @ApiGetMapping(value = "/resolveFieldKey", desc = "根据中文字段名解析fieldKey")
    public CustomApiResult<@ApiResponseBody(value = "解析结果") List<Map<String, Object>>> resolveFieldKey(
            @ApiParam(value = "中文字段名", required = true) String fieldName,
            @ApiParam(value = "单据实体标识", required = true) String entityType) {

        // fieldName is checked first, so a request with both parameters blank reports only the
        // fieldName error.
        if (fieldName == null || fieldName.trim().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "Parameter 'fieldName' cannot be empty");
        }
        if (entityType == null || entityType.trim().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "Parameter 'entityType' cannot be empty");
        }

        try {
            List<Map<String, Object>> results = service.resolveFieldKey(fieldName.trim(), entityType.trim());
            // A null and an empty list are both reported as not found, and the message quotes the
            // untrimmed fieldName.
            if (results == null || results.isEmpty()) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_NOT_FOUND.getStatusCode(), "Field not found: " + fieldName);
            }
            return CustomApiResult.success(results);
        } catch (Exception e) {
            logger.error("解析字段名异常, fieldName={}, entityType={}", fieldName, entityType, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), "Failed to resolve field key: " + e.getMessage());
        }
    }

    /**
     * 查询费用申请单配置
     *
     * @param userId 用户ID（可选，默认取当前用户）
     * @return 费用申请单配置信息
     */
    @ApiGetMapping(value = "/expenseApplyConfig", desc = "查询费用申请单配置")
    public CustomApiResult<@ApiResponseBody(value = "配置信息") Map<String, Object>> queryExpenseApplyConfig(
            @ApiParam(value = "用户ID") Long userId) {

        // No other parameter is checked here, so the endpoint runs even with no input, using the
        // current user.
        if (userId == null || userId == 0L) {
            userId = RequestContext.get().getCurrUserId();
        }

        try {
            Map<String, Object> config = configService.queryExpenseApplyConfig(userId);
            // The service signals failure through a "success" entry instead of an exception. If
            // that entry is absent or false, the result is an internal error using the map's
            // "message" entry, or "Failed to query config" when that key is absent.
            Boolean success = (Boolean) config.get("success");
            if (success == null || !success) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                        (String) config.getOrDefault("message", "Failed to query config"));
            }
            // On success the whole config map, including its "success" entry, is returned as data.
            return CustomApiResult.success(config);
        } catch (Exception e) {
            // The logged userId is the resolved value, so a fallback to the current user shows
            // that user's id rather than null or 0.
            logger.error("查询费用申请配置异常, userId={}", userId, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                    "Failed to query expense apply config: " + e.getMessage());
        }
    }
}
