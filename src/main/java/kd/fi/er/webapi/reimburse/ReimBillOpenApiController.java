/*
 * Checks a smart reimbursement request and routes it to SmartReimburseHelper, either for an
 * existing bill named by billId or for a page named by pageId. It then maps the helper's result
 * map to an API status code. A missing identifier or missing serial numbers end the call with
 * HTTP_BAD_REQUEST before the helper is called.
 */
package kd.fi.er.webapi.reimburse;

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
import kd.fi.er.business.ai.service.dto.SmartReimburseModel;
import kd.fi.er.formplugin.openapi.SmartReimburseHelper;

/**
 * 费用核算
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/reimburse")
public class ReimBillOpenApiController implements Serializable {

    private static final Log logger = LogFactory.getLog(ReimBillOpenApiController.class);

    /**
     * 智能报销入口
     *
     * @param reimburseParam 智能报销请求参数；billId与pageId必须至少提供其中之一，serialNos不能为空。
     * @return 智能报销结果，参数缺失为HTTP_BAD_REQUEST，成功为HTTP_OK，失败为HTTP_INTERNAL_ERROR。
     */
    @ApiPostMapping(value = "/smartReimburse", desc = "智能报销")
    public @ApiResponseBody("智能报销结果") CustomApiResult<Object> smartReimburse(
            @ApiParam(value = "智能报销请求参数", required = true) SmartReimburseModel reimburseParam) {
        // The checks run in order, identifiers first and then serialNos, so a request that lacks
        // both reports only the identifier error.
        if (reimburseParam.getBillId() == null && reimburseParam.getPageId() == null) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "billId and pageId cannot both be empty");
        }
        if (reimburseParam.getSerialNos() == null || reimburseParam.getSerialNos().isEmpty()) {
            return CustomApiResult.fail(ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode(),
                    "serialNos is required");
        }
        Map<String, Object> result;
        // When both billId and pageId are present, billId wins and pageId is ignored. The bill
        // type comes from entityId and bizItemId. A null type is logged as the text null and is
        // still passed to the helper.
        if (reimburseParam.getBillId() != null) {
            SmartReimburseHelper.BillType billType = SmartReimburseHelper.BillType.resolve(
                    reimburseParam.getEntityId(), reimburseParam.getBizItemId());
            logger.info("智能报销, billType={}, billId={}, bizItemId={}",
                    billType != null ? billType.name() : "null",
                    reimburseParam.getBillId(), reimburseParam.getBizItemId());
            result = SmartReimburseHelper.smartReimburse(
                    billType,
                    reimburseParam.getBillId(),
                    reimburseParam.getSerialNos());
        } else {
            logger.info("智能报销, pageId={}", reimburseParam.getPageId());
            result = SmartReimburseHelper.smartReimburseByPageId(
                    reimburseParam.getPageId(),
                    reimburseParam.getSerialNos());
        }
        return buildResult(result);
    }

    /**
     * 将helper返回的智能报销结果转换为CustomApiResult，根据success字段映射API层状态码。
     */
    private CustomApiResult<Object> buildResult(Map<String, Object> result) {
        CustomApiResult<Object> apiResult = new CustomApiResult<>();
        // Only a Boolean TRUE under the key success counts as success. A missing key, false, or
        // the string "true" all take the failure branch.
        if (Boolean.TRUE.equals(result.get("success"))) {
            apiResult.setErrorCode(ApiErrorCode.HTTP_OK.getStatusCode());
            apiResult.setStatus(true);
            apiResult.setData(result);
        } else {
            apiResult.setErrorCode(ApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode());
            apiResult.setStatus(false);
            // String.valueOf turns a missing message into the text null. The full helper map is
            // returned as data in both branches, so callers can inspect it either way.
            apiResult.setMessage(String.valueOf(result.get("message")));
            apiResult.setData(result);
        }
        return apiResult;
    }

}
