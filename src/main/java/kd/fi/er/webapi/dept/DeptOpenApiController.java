/*
 * Exposes a GET endpoint under /dept that looks up organizations by name on behalf of a given
 * user. A blank name or a missing userId is rejected with 400 before the service is called. A null
 * or empty result list is reported as 404 rather than as a success with no data. Any exception
 * from the service is logged and turned into a 500 result whose message carries the exception
 * text.
 */
package kd.fi.er.webapi.dept;

import java.io.Serializable;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.DeptOpenApiService;
import kd.fi.er.business.ai.service.dto.DeptDTO;

/**
 * 组织查询 API
 *
 * 按组织名称查询组织信息
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/dept")
public class DeptOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(DeptOpenApiController.class);

    private final DeptOpenApiService service = new DeptOpenApiService();

    /**
     * 根据组织名称查询组织信息
     */
    @ApiGetMapping(value = "/query", desc = "根据名称查询组织信息")
    public CustomApiResult<@ApiResponseBody("查询结果") List<DeptDTO>> queryByName(
            @ApiParam(value = "组织名称", required = true) String name,
            @ApiParam(value = "用户ID", required = true) Long userId) {
        // Because of trim, a name made only of spaces, such as "  ", is rejected like an empty
        // one. The untrimmed name is what reaches the service.
        if (name == null || name.trim().isEmpty()) {
            logger.info("组织查询, 参数name为空");
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "Parameter 'name' cannot be empty");
        }

        if (userId == null) {
            logger.info("组织查询, 参数userId为空");
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "Parameter 'userId' cannot be empty");
        }

        logger.info("根据名称查询组织, name={}, userId={}", name, userId);

        try {
            List<DeptDTO> data = service.queryOrgByName(name, userId);
            // Null and an empty list are treated the same way, both as no matching organization.
            if (data == null || data.isEmpty()) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_NOT_FOUND.getStatusCode(),
                        "No matching organization found");
            }
            return CustomApiResult.success(data);
        } catch (Exception e) {
            // The exception is logged with the same name and userId as the request log, so the two
            // entries can be matched.
            logger.error("查询组织异常, name={}, userId={}", name, userId, e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                    "Failed to query organization: " + e.getMessage());
        }
    }
}
