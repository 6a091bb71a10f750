/*
 * Exposes Outlook mail, file transfer and OAuth2 operations as POST endpoints under /outlook. Each
 * endpoint checks any required input, logs the call, delegates to the shared
 * OutlookMailOpenApiService and wraps the service's return value in a CustomApiResult. Success is
 * always reported as errorCode "0000", status true and message "success"; a validation miss or any
 * caught exception yields "9999", status false and a message. Authorization is a device-code
 * sequence: /auth returns data from requestDeviceCode, /authComplete needs the deviceCode from
 * that step and polls for a token, and /refreshToken asks the service to refresh.
 */
package kd.fi.er.webapi.invoice;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.OutlookMailOpenApiService;
import kd.fi.er.business.ai.service.dto.OutlookAuthCompleteModel;
import kd.fi.er.business.ai.service.dto.OutlookDownloadModel;
import kd.fi.er.business.ai.service.dto.OutlookFileDownloadModel;
import kd.fi.er.business.ai.service.dto.OutlookFileUploadModel;
import kd.fi.er.business.ai.service.dto.OutlookMailReadModel;
import kd.fi.er.business.ai.service.dto.OutlookMailSearchModel;

@ApiController(value = "fi-er", desc = "fi-er")
@ApiMapping("/outlook")
public class OutlookOpenApiController implements Serializable {

    /**
     * Shared by all endpoints; each failure is logged here with its stack trace, while the client
     * gets only the text chosen by safeErrorMsg.
     */
    private static final Log logger = LogFactory.getLog(OutlookOpenApiController.class);

    /**
     * Created once per controller instance and used by every endpoint, so any state the service
     * keeps is shared across calls made through this instance.
     */
    private final OutlookMailOpenApiService outlookService = new OutlookMailOpenApiService();

    /**
     * Picks the text returned to the client: the exception's own message for
     * IllegalArgumentException or KDBizException (subclasses included, by instanceof), otherwise a
     * fixed generic line. For example, a NullPointerException from the service becomes "Internal
     * server error, please check server logs". If a matching exception carries no message, the
     * result message is null.
     */
    private static String safeErrorMsg(Exception e) {
        if (e instanceof IllegalArgumentException || e instanceof KDBizException) {
            return e.getMessage();
        }
        return "Internal server error, please check server logs";
    }

    /**
     * Keyword search; scanCount is passed to the service unchanged, so any default or bound for it
     * is applied there, not here.
     */
    @ApiPostMapping(value = "/searchMail", desc = "Search Outlook unread mail")
    public CustomApiResult<@ApiResponseBody("search result") List<Map<String, Object>>> searchMail(
            @ApiParam(value = "search params", required = true) OutlookMailSearchModel model) {
        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            // Rejects a missing body, a null keyword or an empty string, while a keyword of only
            // spaces passes. This returns before the log line and the service call.
            if (model == null || model.getKeyword() == null || model.getKeyword().isEmpty()) {
                // Validation failures share code "9999" with the exceptions caught below, so a
                // client can tell them apart only by the message.
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("keyword is required");
                return result;
            }
            logger.info("Search Outlook mail: keyword={}, scanCount={}",
                    model.getKeyword(), model.getScanCount());
            // The list is placed in the result exactly as returned, so a null or empty list is
            // still reported as success.
            List<Map<String, Object>> data = outlookService.searchMails(
                    model.getKeyword(), model.getScanCount());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Search Outlook mail failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Has no required field: a missing body falls back to reading 10 mails.
     */
    @ApiPostMapping(value = "/readMails", desc = "Read recent Outlook mails")
    public CustomApiResult<@ApiResponseBody("mail list") List<Map<String, Object>>> readMails(
            @ApiParam(value = "read params", required = true) OutlookMailReadModel model) {
        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            // A present model's count goes to the service as is, with no range check here; for
            // example, a body with count 3 reads 3, and no body reads 10.
            int count = model != null ? model.getCount() : 10;
            logger.info("Read Outlook mail: count={}", count);
            List<Map<String, Object>> data = outlookService.readMails(count);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Read Outlook mail failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Takes the same search model and performs the same keyword check as searchMail, but returns
     * mail body content from readMailContent.
     */
    @ApiPostMapping(value = "/readMailContent", desc = "Read Outlook mail body content")
    public CustomApiResult<@ApiResponseBody("mail content") List<Map<String, Object>>> readMailContent(
            @ApiParam(value = "search params", required = true) OutlookMailSearchModel model) {
        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            if (model == null || model.getKeyword() == null || model.getKeyword().isEmpty()) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("keyword is required");
                return result;
            }
            logger.info("Read Outlook mail content: keyword={}, scanCount={}",
                    model.getKeyword(), model.getScanCount());
            List<Map<String, Object>> data = outlookService.readMailContent(
                    model.getKeyword(), model.getScanCount());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Read Outlook mail content failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Only the keyword is checked; the company, department and applier IDs may be absent and are
     * passed through for the service to handle.
     */
    @ApiPostMapping(value = "/collectAndRecognize", desc = "Collect and recognize Outlook mail invoices")
    public CustomApiResult<@ApiResponseBody("recognition result") List<Map<String, Object>>> collectAndRecognizeInvoices(
            @ApiParam(value = "collect params", required = true) OutlookDownloadModel model) {
        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            if (model == null || model.getKeyword() == null || model.getKeyword().isEmpty()) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("keyword is required");
                return result;
            }
            logger.info("Collect and recognize Outlook invoices: keyword={}, scanCount={}",
                    model.getKeyword(), model.getScanCount());
            // Arguments are positional: cost company, company, cost department, department, then
            // applier. Swapping a pair would go unnoticed at compile time if their types match.
            List<Map<String, Object>> data = outlookService.collectAndRecognizeInvoices(
                    model.getKeyword(), model.getScanCount(),
                    model.getCostCompanyId(), model.getCompanyId(),
                    model.getCostDeptId(), model.getDeptId(), model.getApplierId());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Collect and recognize Outlook invoices failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Requires a non-null, non-empty URL list, which is handed whole to batchDownloadAndUpload in
     * one call.
     */
    @ApiPostMapping(value = "/downloadFileByUrl", desc = "Batch download files by URL and upload to file server")
    public CustomApiResult<@ApiResponseBody("upload result") List<Map<String, Object>>> downloadAndUploadFiles(
            @ApiParam(value = "download params", required = true) OutlookFileDownloadModel model) {
        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            if (model == null || model.getUrls() == null || model.getUrls().isEmpty()) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("urls is required");
                return result;
            }
            // Logs only the number of URLs, not the URLs themselves.
            logger.info("Batch download and upload files: count={}", model.getUrls().size());
            List<Map<String, Object>> data = outlookService.batchDownloadAndUpload(model.getUrls());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Batch download and upload failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Requires a non-null, non-empty files list, which is handed whole to
     * batchDownloadAndUploadWithName.
     */
    @ApiPostMapping(value = "/uploadFileByUrl", desc = "Batch download files by URL with specified file name and upload to file server")
    public CustomApiResult<@ApiResponseBody("upload result") List<Map<String, Object>>> uploadFileByUrl(
            @ApiParam(value = "upload params", required = true) OutlookFileUploadModel model) {
        CustomApiResult<List<Map<String, Object>>> result = new CustomApiResult<>();
        try {
            if (model == null || model.getFiles() == null || model.getFiles().isEmpty()) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("files is required");
                return result;
            }
            logger.info("Batch upload files by url with name: count={}", model.getFiles().size());
            List<Map<String, Object>> data = outlookService.batchDownloadAndUploadWithName(model.getFiles());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Batch upload files by url failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * First step of device-code authorization; it takes no input and returns the service's
     * device-code data to the client.
     */
    @ApiPostMapping(value = "/auth", desc = "Outlook OAuth2 device code auth")
    public CustomApiResult<@ApiResponseBody("auth info") Map<String, Object>> outlookAuth() {
        CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();
        try {
            logger.info("Outlook OAuth2 device code auth request");
            Map<String, Object> data = outlookService.requestDeviceCode();
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Outlook OAuth2 auth request failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Second step: needs the deviceCode obtained from /auth. The interval is passed unchanged to
     * pollForToken, which decides how it is used.
     */
    @ApiPostMapping(value = "/authComplete", desc = "Complete Outlook OAuth2 auth")
    public CustomApiResult<@ApiResponseBody("auth result") Map<String, Object>> outlookAuthComplete(
            @ApiParam(value = "auth complete params", required = true) OutlookAuthCompleteModel model) {
        CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();
        try {
            if (model == null || model.getDeviceCode() == null || model.getDeviceCode().isEmpty()) {
                result.setErrorCode("9999");
                result.setStatus(false);
                result.setMessage("deviceCode is required, call /auth first");
                return result;
            }
            // Logs only the interval, keeping the device code out of the log.
            logger.info("Outlook OAuth2 auth complete, interval={}", model.getInterval());
            Map<String, Object> data = outlookService.pollForToken(model.getDeviceCode(), model.getInterval());
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Outlook OAuth2 auth complete failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }

    /**
     * Takes no input; which token is refreshed, and where it comes from, is decided by the
     * service.
     */
    @ApiPostMapping(value = "/refreshToken", desc = "Refresh Outlook OAuth2 token")
    public CustomApiResult<@ApiResponseBody("refresh result") Map<String, Object>> refreshToken() {
        CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();
        try {
            logger.info("Refresh Outlook OAuth2 token");
            Map<String, Object> data = outlookService.refreshToken();
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("Refresh Outlook OAuth2 token failed", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(safeErrorMsg(e));
        }
        return result;
    }
}
