/*
 * Exposes POST endpoints under /file that upload and delete attachments in batches. Each endpoint
 * passes the request's list unchanged to the file service and wraps the FileDTO list it returns.
 * Both endpoints report status true, error code "0000" and message "success" no matter what the
 * returned list contains, so callers must inspect each entry to learn the outcome for each file.
 * The input list is used as received, with no checks in this controller.
 */
package kd.fi.er.webapi.invoice;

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
import kd.fi.er.business.ai.service.FileOpenApiService;
import kd.fi.er.business.ai.service.dto.FileDTO;
import kd.fi.er.business.ai.service.dto.FileDeleteModel;
import kd.fi.er.business.ai.service.dto.FileUploadModel;

/**
 * 附件上传与删除
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/file")
public class FileOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(FileOpenApiController.class);

    private final FileOpenApiService fileOpenApiService = new FileOpenApiService();


    /**
    * 附件上传
    */
    @ApiPostMapping(value = "/upload", desc = "附件上传")
    public CustomApiResult<@ApiResponseBody("采集识别结果") List<FileDTO>> upload(
            @ApiParam(value = "文件列表", required = true) List<FileUploadModel> fileList) {
        // Only the number of files is logged, not their Base64 contents.
        logger.info("文件Base64编码列表大小: {}", fileList.size());
        List<FileDTO> resultList = fileOpenApiService.uploadFiles(fileList);

        CustomApiResult<List<FileDTO>> customApiResult = new CustomApiResult<>();
        // "0000" is a fixed literal here, unlike the ApiErrorCode status codes the other
        // controllers use, so callers of these endpoints see a different success code.
        customApiResult.setErrorCode("0000");
        customApiResult.setStatus(true);
        customApiResult.setMessage("success");
        customApiResult.setData(resultList);
        return customApiResult;
    }


    /**
     * 附件删除
     */
    @ApiPostMapping(value = "/delete", desc = "附件删除")
    public CustomApiResult<@ApiResponseBody("删除结果") List<FileDTO>> delete(
            @ApiParam(value = "文件列表", required = true) List<FileDeleteModel> fileList) {
        logger.info("待删除文件列表大小: {}", fileList.size());
        // The service's list is returned as given. Its length and order depend on the service, not
        // on this method.
        List<FileDTO> resultList = fileOpenApiService.deleteFiles(fileList);

        CustomApiResult<List<FileDTO>> customApiResult = new CustomApiResult<>();
        customApiResult.setErrorCode("0000");
        customApiResult.setStatus(true);
        customApiResult.setMessage("success");
        customApiResult.setData(resultList);
        return customApiResult;
    }
}
