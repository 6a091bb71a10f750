/*
 * Exposes travel-reimbursement bill operations (field change, save, submit, push to payment and
 * push to agent pay) as POST endpoints that delegate to a TripReimBillOpenApiService. The first
 * three address a bill either by billId or by pageId and pass the whole body through, while the
 * push endpoints take a sourceBillId. Unlike the daily-apply controller, bodies are read directly,
 * with no requestjson unwrapping. Every service map is turned into a CustomApiResult by
 * buildResult.
 */
package kd.fi.er.web.openapi;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.TripReimBillOpenApiService;

import org.apache.commons.lang3.StringUtils;

@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/reimbill")
public class TripReimBillOpenApiController {

    private static final Log logger = LogFactory.getLog(TripReimBillOpenApiController.class);

    private final TripReimBillOpenApiService service =
            new TripReimBillOpenApiService();

    /**
     * 差旅报销单字段联动
     */
    @ApiPostMapping("/fieldChange")
    public CustomApiResult<Object> fieldChange(
            @ApiParam(value = "requestjson", required = true) JSONObject changeData) {
        if (changeData == null || changeData.isEmpty()) {
            logger.info("字段联动,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }
        logger.info("字段联动, keys={}", changeData.keySet());
        Long billId = changeData.getLong("billId");
        String pageId = changeData.getString("pageId");
        // A billId of 0 counts as absent, so a request needs a non-zero billId or a non-empty
        // pageId. For example, billId 0 with pageId "" fails, while billId 0 with pageId "p1"
        // passes and both values are given to the service.
        if ((billId == null || billId == 0) && StringUtils.isEmpty(pageId)) {
            return CustomApiResult.fail("500", "billId and pageId is all null");
        }
        // The whole body, including billId and pageId, is forwarded along with the two extracted
        // values.
        Map<String, Object> result = service.triggerFieldChange(billId, pageId, changeData);
        return buildResult(result);
    }

    /**
     * 差旅报销单提交
     */
    @ApiPostMapping("/submit")
    public CustomApiResult<Object> submitData(
            @ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("报销单提交,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }
        logger.info("报销单提交, keys={}", card.keySet());
        Long billId = card.getLong("billId");
        String pageId = card.getString("pageId");
        // This uses the same rule as field change: a non-zero billId or a non-empty pageId.
        if ((billId == null || billId == 0) && StringUtils.isEmpty(pageId)) {
            return CustomApiResult.fail("500", "billId and pageId cannot both be empty");
        }
        Map<String, Object> result = service.submitBill(billId, pageId, card);
        return buildResult(result);
    }

    /**
     * 差旅报销单保存
     */
    @ApiPostMapping("/save")
    public CustomApiResult<Object> saveData(
            @ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("报销单保存,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }
        logger.info("报销单保存, keys={}", card.keySet());
        Long billId = card.getLong("billId");
        String pageId = card.getString("pageId");
        // Save uses the same billId/pageId check as submit.
        if ((billId == null || billId == 0) && StringUtils.isEmpty(pageId)) {
            return CustomApiResult.fail("500", "billId and pageId cannot both be empty");
        }
        Map<String, Object> result = service.saveBill(billId, pageId, card);
        return buildResult(result);
    }

    /**
     * A Boolean TRUE under success gives code 200. Anything else gives 500, with the message text
     * taken by String.valueOf. The full map is attached as data in both cases.
     */
    private CustomApiResult<Object> buildResult(Map<String, Object> result) {
        CustomApiResult<Object> apiResult = new CustomApiResult<>();
        if (Boolean.TRUE.equals(result.get("success"))) {
            apiResult.setErrorCode("200");
            apiResult.setStatus(true);
            apiResult.setData(result);
        } else {
            apiResult.setErrorCode("500");
            apiResult.setStatus(false);
            apiResult.setMessage(String.valueOf(result.get("message")));
            apiResult.setData(result);
        }
        return apiResult;
    }

    /**
     * 下推生成付款单
     */
    @ApiPostMapping(value = "/pushPayment", desc = "下推生成付款单")
    public CustomApiResult<Object> pushPaymentBill(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        Long sourceBillId = param.getLong("sourceBillId");
        // Only a missing sourceBillId is rejected; unlike the save and submit checks, 0 is passed
        // through to the service.
        if (sourceBillId == null) {
            return CustomApiResult.fail("500", "sourceBillId is required");
        }
        logger.info("差旅报销单下推生成付款单, sourceBillId={}", sourceBillId);
        return buildResult(service.pushPaymentBill(sourceBillId));
    }

    /**
     * 下推生成代发处理单
     */
    @ApiPostMapping(value = "/pushAgentPay", desc = "下推生成代发处理单")
    public CustomApiResult<Object> pushAgentPayBill(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        Long sourceBillId = param.getLong("sourceBillId");
        if (sourceBillId == null) {
            return CustomApiResult.fail("500", "sourceBillId is required");
        }
        logger.info("差旅报销单下推生成代发处理单, sourceBillId={}", sourceBillId);
        // This uses the same validation as pushPaymentBill and differs only in the service method
        // it calls.
        return buildResult(service.pushAgentPayBill(sourceBillId));
    }

}
