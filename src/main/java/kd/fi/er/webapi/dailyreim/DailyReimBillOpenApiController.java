/*
 * Exposes two POST endpoints under /dailyreimbill that each take a JSON expense-reimbursement
 * bill. A null or empty body is rejected with a 400 result. Otherwise the endpoint reads billId
 * and pageId from the body and passes them, with the whole body, to the service's save or submit
 * call. The service's result map then goes through buildResult, which turns its "success" entry
 * into the API status and error code. Submit also requires a nonzero billId or a non-empty pageId,
 * while save forwards both even when they are absent.
 */
package kd.fi.er.webapi.dailyreim;

import com.alibaba.fastjson.JSONObject;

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
import kd.fi.er.business.ai.service.DailyReimBillOpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用报销单 API
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/dailyreimbill")
public class DailyReimBillOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(DailyReimBillOpenApiController.class);

    /**
     * One service instance is created per controller and shared by both endpoints.
     */
    private final DailyReimBillOpenApiService service = new DailyReimBillOpenApiService();

    /**
     * 保存单据
     */
    @ApiPostMapping(value = "/save", desc = "费用-费用报销单-保存")
    public @ApiResponseBody("保存结果") CustomApiResult<Object> saveData(
            @ApiParam(value = "费用报销单保存请求参数", required = true)
            JSONObject billData) {
        if (billData == null || billData.isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "request param is null");
        }

        // getLong yields null when the key is absent, so save may pass a null billId and a null
        // pageId to the service.
        Long billId = billData.getLong("billId");
        String pageId = billData.getString("pageId");
        logger.info("费用报销单保存, billId={}, pageId={}", billId, pageId);

        Map<String, Object> result = service.saveBill(billId, pageId, billData);

        return buildResult(result);
    }

    /**
     * 提交单据
     */
    @ApiPostMapping(value = "/submit", desc = "费用-费用报销单-提交")
    public @ApiResponseBody("提交结果") CustomApiResult<Object> submitData(
            @ApiParam(value = "费用报销单提交请求参数", required = true)
            JSONObject billData) {
        if (billData == null || billData.isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "request param is null");
        }

        Long billId = billData.getLong("billId");
        String pageId = billData.getString("pageId");

        // A billId of 0 counts as absent. For example, {"billId":0,"pageId":""} is rejected, while
        // {"billId":0,"pageId":"p1"} goes on to the service.
        if ((billId == null || billId == 0) && StringUtils.isEmpty(pageId)) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "billId and pageId cannot both be empty");
        }

        logger.info("费用报销单提交, billId={}, pageId={}", billId, pageId);

        Map<String, Object> result = service.submitBill(billId, pageId, billData);

        return buildResult(result);
    }

    /**
     * Only a Boolean TRUE under "success" gives status true with HTTP_OK. A missing key, false, or
     * the string "true" all take the failure branch with HTTP_INTERNAL_ERROR. Both branches return
     * the full map as data, so callers still see every entry the service put in it.
     */
    private CustomApiResult<Object> buildResult(Map<String, Object> result) {
        CustomApiResult<Object> apiResult = new CustomApiResult<>();
        if (Boolean.TRUE.equals(result.get("success"))) {
            apiResult.setErrorCode(ApiErrorCode.HTTP_OK.getStatusCode());
            apiResult.setStatus(true);
            apiResult.setData(result);
        } else {
            apiResult.setErrorCode(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode());
            apiResult.setStatus(false);
            // String.valueOf turns a missing "message" entry into the text "null" rather than an
            // empty message.
            apiResult.setMessage(String.valueOf(result.get("message")));
            apiResult.setData(result);
        }
        return apiResult;
    }
}
