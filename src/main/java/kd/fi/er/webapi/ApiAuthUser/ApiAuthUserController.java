/*
 * Exchanges an authorization code for user information over one GET endpoint, delegating the
 * lookup to the auth-user service. A null result from the service is answered as unauthorized, an
 * IllegalArgumentException as bad request and any other exception as an internal error. A found
 * user is returned as the success payload.
 */
package kd.fi.er.webapi.ApiAuthUser;

import javax.validation.constraints.NotNull;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.AuthUserOpenApiService;
import kd.fi.er.business.ai.service.dto.AuthUserDTO;

/**
 * 获取用户信息接口
 */
@ApiController(value = "authen", desc = "auth")
@ApiMapping(value = "/authen")
public class ApiAuthUserController {

    private static final Log logger = LogFactory.getLog(kd.bos.login.kapi.ApiAuthUserController.class);

    private final AuthUserOpenApiService service = new AuthUserOpenApiService();

    /**
     * 根据授权码获取用户信息
     *
     * @param code 授权码
     * @return AuthUserDTO 用户信息实体
     */
    @ApiGetMapping(value = "/getUserInfo", desc = "根据授权码获取用户信息")
    public CustomApiResult<AuthUserDTO> getUserInfo(
            @NotNull @ApiParam("授权码") String code) {
        logger.info("获取用户信息");
        // The service decides validity; this method only maps its outcomes to status codes.
        try {
            AuthUserDTO authUser = service.getUserInfoByCode(code);
            // A null user means the code matched no user, so 401 is returned, not 400.
            if (authUser == null) {
                logger.info("授权码无效或已过期");
                return CustomApiResult.fail(ApiErrorCode.HTTP_UNAUTHORIZED.getStatusCode(), "invalid code");
            }
            logger.info("获取用户信息成功, userId={}", authUser.getUserId());
            return CustomApiResult.success(authUser);
        } catch (IllegalArgumentException e) {
            logger.info("授权码为空");
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "code is null");
        } catch (Exception e) {
            logger.error("获取用户信息异常", e);
            // The exception message is appended to the response text, e.g. "Failed to get user
            // info: timeout" for a message of "timeout".
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(),
                    "Failed to get user info: " + e.getMessage());
        }
    }
}
