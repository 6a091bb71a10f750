package kd.fi.er.webapi.attachment;

import java.io.Serializable;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.AttachmentOcrOpenApiService;
import kd.fi.er.business.ai.service.dto.AttachmentBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingResultDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.BaseAttachmentOcrDto;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;

/**
 * 附件 OCR 识别与绑定 REST API 控制器
 *
 * <p>提供 4 个接口：</p>
 * <ul>
 *   <li>recognizeAttachments — 提交 OCR 识别，返回 taskId</li>
 *   <li>queryClassifyResult — 根据 taskId 查询识别结果</li>
 *   <li>bindAttachments — 将识别的附件绑定到单据</li>
 *   <li>directBindAttachments — 不经 OCR，直接将附件文件绑定到单据</li>
 * </ul>
 *
 * <p>URL 映射前缀: {@code @ApiMapping("/attachmentocr")}，方法级映射: {@code @ApiPostMapping("/recognize")} 等。</p>
 *
 * <ul>
 *   <li>统一使用 {@link CustomApiResult} 返回结果</li>
 *   <li>错误响应使用 {@code CustomApiResult.fail("9999", message)}</li>
 *   <li>系统异常记录到服务端日志（{@code logger.error}）</li>
 * </ul>
 */
@ApiController(value = "fi-er", desc = "Expense Reimbursement")
@ApiMapping("/attachmentocr")
public class AttachmentOcrOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(AttachmentOcrOpenApiController.class);
    private final AttachmentOcrOpenApiService attachmentOcrOpenApiService = new AttachmentOcrOpenApiService();

    /**
     * 提交附件 OCR 识别
     *
     * <p>将附件文件列表提交给 OCR 服务进行识别，返回 taskId 用于后续查询。
     * 调用方可通过 {@link #queryClassifyResultApi} 获取识别结果。</p>
     *
     * @param fileList 附件文件列表
     * @return 成功时 data=taskId，异常时 code=9999 且 message=错误描述
     * @see AttachmentOcrOpenApiService#recognizeAttachments(List) 服务层方法
     */
    @ApiPostMapping(value = "/recognize", desc = "Submit attachments for OCR recognition")
    public CustomApiResult<@ApiResponseBody(value = "OCR task ID") String> recognizeAttachments(
            @ApiParam(value = "Attachment file list", required = true) List<InvoiceFileModel> fileList) {
        try {
            String taskId = attachmentOcrOpenApiService.recognizeAttachments(fileList);
            return CustomApiResult.success(taskId);
        } catch (Exception e) {
            logger.error("Attachment OCR recognition failed", e);
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }

    /**
     * 查询 OCR 识别结果
     *
     * <p>根据 {@link #recognizeAttachments} 返回的 taskId 获取识别的分类结果。</p>
     *
     * @param taskId OCR 任务 ID，通过 {@link #recognizeAttachments} 获取
     * @return data 为 {@link BaseAttachmentOcrDto} 列表；异常时 code=9999 且 message=错误描述
     * @see AttachmentOcrOpenApiService#queryClassifyResult(String) 服务层方法
     */
    @ApiPostMapping(value = "/queryClassifyResult", desc = "Query OCR classification result by task ID")
    public CustomApiResult<@ApiResponseBody(value = "OCR classification result list") List<BaseAttachmentOcrDto>> queryClassifyResultApi(
            @ApiParam(value = "OCR task ID", required = true) String taskId) {
        try {
            List<BaseAttachmentOcrDto> list = attachmentOcrOpenApiService.queryClassifyResult(taskId);
            return CustomApiResult.success(list);
        } catch (Exception e) {
            logger.error("Query OCR classification result failed, taskId: {}", taskId, e);
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }

    /**
     * 将附件绑定到单据
     *
     * <p>将 OCR 识别完成的附件绑定到指定单据。
     * 每个 {@link AttachmentBindingLinkDTO} 对应一条附件绑定关系。</p>
     *
     * @param request 绑定请求参数，对象属性校验:
     *                taskIds — 非空列表, links — 非空列表,
     *                每条 {@link AttachmentBindingLinkDTO} 的 attachmentId, entityId, billId 为非空;
     *                只要存在一条校验失败，整体请求被拒绝
     * @return request请求为空时返回 code=9999、message="request cannot be empty";
     *         taskIds 为空列表时返回 code=9999、message="taskIds cannot be empty";
     *         links 为空列表时返回 code=9999、message="links cannot be empty";
     *         某条 link 的 attachmentId 为空时返回 code=9999、message="attachmentId in links cannot be empty";
     *         某条 link 的 entityId 为空时返回 code=9999、message="entityId in links cannot be empty";
     *         某条 link 的 billId 为 null 时返回 code=9999、message="billId in links cannot be empty";
     *         data 字段返回 {@link AttachmentBindingResultDTO} 列表
     * @see AttachmentOcrOpenApiService#bindAttachmentsToBills(AttachmentBindingDTO) 服务层方法
     */
    @ApiPostMapping(value = "/bindAttachments", desc = "Bind recognized attachments to bills")
    public CustomApiResult<@ApiResponseBody(value = "Binding result") List<AttachmentBindingResultDTO>> bindAttachments(
            @ApiParam(value = "Attachment binding request", required = true) AttachmentBindingDTO request) {

        if (request == null) {
            return CustomApiResult.fail("9999", "request cannot be empty");
        }
        if (request.getTaskIds() == null || request.getTaskIds().isEmpty()) {
            return CustomApiResult.fail("9999", "taskIds cannot be empty");
        }
        if (request.getLinks() == null || request.getLinks().isEmpty()) {
            return CustomApiResult.fail("9999", "links cannot be empty");
        }

        for (AttachmentBindingLinkDTO link : request.getLinks()) {
            if (link.getAttachmentId() == null || link.getAttachmentId().isEmpty()) {
                return CustomApiResult.fail("9999", "attachmentId in links cannot be empty");
            }
            if (link.getEntityId() == null || link.getEntityId().isEmpty()) {
                return CustomApiResult.fail("9999", "entityId in links cannot be empty");
            }
            if (link.getBillId() == null) {
                return CustomApiResult.fail("9999", "billId in links cannot be empty");
            }
        }
        try {
            List<AttachmentBindingResultDTO> result = attachmentOcrOpenApiService.bindAttachmentsToBills(request);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("Bind attachments to bills failed", e);
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }

    /**
     * 将附件文件直接绑定到指定单据（无 OCR）。
     *
     * @param request 绑定请求参数
     *                links — 非空列表,
     *                每条 {@link AttachmentDirectBindingLinkDTO} 的 fileUrl、entityId 不为空, billId 不为 null;
     *                只要存在一条校验失败，整体请求被拒绝
     * @return request请求为空时返回 code=9999、message="request cannot be empty";
     *         links 为空列表时返回 code=9999、message="links cannot be empty";
     *         某条 link 的 fileUrl 为空时返回 code=9999、message="fileUrl in links cannot be empty";
     *         某条 link 的 entityId 为空时返回 code=9999、message="entityId in links cannot be empty";
     *         某条 link 的 billId 为 null 时返回 code=9999、message="billId in links cannot be empty";
     *         data 字段返回 {@link AttachmentBindingResultDTO} 列表
     * @see AttachmentOcrOpenApiService#directBindAttachmentsToBills(AttachmentDirectBindingDTO) 服务层方法
     */
    @ApiPostMapping(value = "/directBindAttachments", desc = "Directly bind attachment files to bills without OCR")
    public CustomApiResult<@ApiResponseBody(value = "Binding result") List<AttachmentBindingResultDTO>> directBindAttachments(
            @ApiParam(value = "Direct attachment binding request", required = true) AttachmentDirectBindingDTO request) {

        if (request == null) {
            return CustomApiResult.fail("9999", "request cannot be empty");
        }
        if (request.getLinks() == null || request.getLinks().isEmpty()) {
            return CustomApiResult.fail("9999", "links cannot be empty");
        }

        for (AttachmentDirectBindingLinkDTO link : request.getLinks()) {
            if (link.getFileUrl() == null || link.getFileUrl().isEmpty()) {
                return CustomApiResult.fail("9999", "fileUrl in links cannot be empty");
            }
            if (link.getEntityId() == null || link.getEntityId().isEmpty()) {
                return CustomApiResult.fail("9999", "entityId in links cannot be empty");
            }
            if (link.getBillId() == null) {
                return CustomApiResult.fail("9999", "billId in links cannot be empty");
            }
        }
        try {
            List<AttachmentBindingResultDTO> result = attachmentOcrOpenApiService.directBindAttachmentsToBills(request);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("Direct bind attachments to bills failed", e);
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }
}
