/*
 * Returns the departments of the calling user as a GET result. The user id comes from the request
 * context, the service supplies the department list, and the controller turns a missing list or
 * any exception into a failure result with a matching status code.
 */
package kd.fi.er.webapi.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.UserOpenApiService;
import kd.fi.er.business.ai.service.dto.UserDTO;

@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/user")
public class UserOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(UserOpenApiController.class);

    private final UserOpenApiService service = new UserOpenApiService();

    @ApiGetMapping(value = "/queryByUserId", desc = "查询当前用户部门信息")
    public CustomApiResult<@ApiResponseBody("查询结果") Map<String, Object>> queryByUserId() {
        // The user is taken from the request context, not from a parameter, so a caller can only
        // query their own departments.
        long userId = RequestContext.get().getCurrUserId();
        logger.info("查询当前用户部门信息, userId={}", userId);
        try {
            List<UserDTO> data = service.queryDeptByUserId(userId);
            // A null list and an empty list are both reported as not found.
            if (data == null || data.isEmpty()) {
                return CustomApiResult.fail(ApiErrorCode.HTTP_NOT_FOUND.getStatusCode(),
                        "No department information found for this user");
            }
            // Sized for exactly the two keys put below.
            Map<String, Object> result = new HashMap<>(2);
            result.put("userId", userId);
            result.put("deptList", data);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("查询部门异常, userId={}", userId, e);
            // The exception message is passed back to the caller inside the failure text.
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                    "Failed to query department: " + e.getMessage());
        }
    }
}
