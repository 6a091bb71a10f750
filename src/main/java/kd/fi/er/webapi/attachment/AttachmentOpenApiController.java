package kd.fi.er.webapi.attachment;

import java.io.Serializable;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.FileOpenApiService;
import kd.fi.er.business.ai.service.dto.AttachmentUploadAndBindRequest;

/**
 * 附件上传与绑定 REST API 控制器
 *
 * <p>提供接口：</p>
 * <ul>
 *   <li>uploadAndBind — 上传附件并绑定到附件面板</li>
 * </ul>
 *
 * <p>URL 映射前缀: {@code @ApiMapping("/attachment")}，方法级映射: {@code @ApiPostMapping("/uploadAndBind")}。</p>
 *
 * <ul>
 *   <li>统一使用 {@link CustomApiResult} 返回结果</li>
 *   <li>错误响应使用 {@code CustomApiResult.fail(code, message)}</li>
 * </ul>
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/attachment")
public class AttachmentOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(AttachmentOpenApiController.class);
    private final FileOpenApiService fileOpenApiService = new FileOpenApiService();

    /**
     * 上传附件并绑定到单据附件面板
     *
     * <p>接收请求体中的附件文件 Base64 数据，将文件绑定到目标单据的附件面板。</p>
     *
     * @param request 上传绑定请求参数，对象属性校验:
     *                entityNumber — 必填, billId — 必填, attachmentPanelKey — 必填,
     *                fileName — 必填, fileBase64 — 必填;
     *                服务层抛出 {@link IllegalArgumentException} 时返回 HTTP_NOT_FOUND
     * @return 请求为空 request param cannot be empty;
     *         entityNumber 为空 entityNumber cannot be empty;
     *         billId 为空 billId cannot be empty;
     *         attachmentPanelKey 为空 attachmentPanelKey cannot be empty;
     *         fileName 为空 fileName cannot be empty;
     *         fileBase64 为空 fileBase64 cannot be empty;
     *         其他异常返回 HTTP_INTERNAL_ERROR 与 "uploadAndBind failed: ..."
     * @see FileOpenApiService#uploadAndBindAttachment(AttachmentUploadAndBindRequest) 服务层方法
     */
    @ApiPostMapping(value = "/uploadAndBind", desc = "上传附件并绑定到单据附件面板")
    public CustomApiResult<@ApiResponseBody(value = "上传绑定结果") Map<String, Object>> uploadAndBind(
            @ApiParam(value = "上传绑定请求参数", required = true) AttachmentUploadAndBindRequest request) {

        if (request == null) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "request param cannot be empty");
        }
        //校验值是否为空
        if (request.getEntityNumber() == null || request.getEntityNumber().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "entityNumber cannot be empty");
        }
        if (request.getBillId() == null) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "billId cannot be empty");
        }
        if (request.getAttachmentPanelKey() == null || request.getAttachmentPanelKey().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "attachmentPanelKey cannot be empty");
        }
        if (request.getFileName() == null || request.getFileName().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "fileName cannot be empty");
        }
        if (request.getFileBase64() == null || request.getFileBase64().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(), "fileBase64 cannot be empty");
        }

        try {
            logger.info("上传并绑定附件: entityNumber={}, billId={}, panelKey={}, fileName={}",
                    request.getEntityNumber(), request.getBillId(),
                    request.getAttachmentPanelKey(), request.getFileName());

            Map<String, Object> result = fileOpenApiService.uploadAndBindAttachment(request);
            return CustomApiResult.success(result);
        } catch (IllegalArgumentException e) {
            logger.warn("上传绑定参数校验失败: {}", e.getMessage());
            return CustomApiResult.fail(ApiErrorCode.HTTP_NOT_FOUND.getStatusCode(), e.getMessage());
        } catch (Exception e) {
            logger.error("上传并绑定附件失败", e);
            return CustomApiResult.fail(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode(), "uploadAndBind failed: " + e.getMessage());
        }
    }

}
