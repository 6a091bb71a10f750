/*
 * Exposes expense-application bill operations (save, submit, push to reimbursement, unsubmit,
 * invalidate) as POST endpoints that delegate to a DailyApplyBillOpenApiService. Each accepts a
 * JSON body that may be wrapped in requestjson. Save and submit read the bill id from head.id,
 * while the other operations read a top-level id. Every service result is a map with a success
 * flag, and buildResult converts it into a CustomApiResult.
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
import kd.fi.er.business.ai.service.DailyApplyBillOpenApiService;

@ApiController(value="fi-er", desc="费用核算")
@ApiMapping("/dailyapply")
public class DailyApplyBillOpenApiController {

    private static final Log logger = LogFactory.getLog(DailyApplyBillOpenApiController.class);

    private final DailyApplyBillOpenApiService service =
            new DailyApplyBillOpenApiService();

    /**
     * 费用申请单保存
     */
    @ApiPostMapping("/save")
    public CustomApiResult<Object> saveData(
            @ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("费用申请单保存,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }
        // Keys are logged before unwrapping, so a wrapped request logs only requestjson.
        logger.info("费用申请单保存, keys={}", card.keySet());
        card = unwrapCard(card);
        JSONObject head = card.getJSONObject("head");
        // A missing head object is treated the same as a missing id.
        Long id = head != null ? head.getLong("id") : null;
        Map<String, Object> result;
        if (id != null) {
            // 有ID，更新并保存
            result = service.updateAndSaveBill(id, card);
        } else {
            // 无ID，新建保存
            result = service.saveBill(card);
        }
        return buildResult(result);
    }

    /**
     * 费用申请单提交
     */
    @ApiPostMapping("/submit")
    public CustomApiResult<Object> submitData(
            @ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("费用申请单提交,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }
        logger.info("费用申请单提交, keys={}", card.keySet());
        card = unwrapCard(card);
        JSONObject head = card.getJSONObject("head");
        Long id = head != null ? head.getLong("id") : null;
        // Without an id, submit takes two steps. The bill is saved first, and a failed save is
        // returned as-is, so submitBill never runs on an unsaved bill.
        if (id == null) {
            // 无id，先保存后提交
            Map<String, Object> saveResult = service.saveBill(card);
            if (!Boolean.TRUE.equals(saveResult.get("success"))) {
                return buildResult(saveResult);
            }
            // The new id comes from the save result's billId and is converted through its string
            // form, so either a Long or a String value parses.
            id = Long.parseLong(String.valueOf(saveResult.get("billId")));
        }
        // 提交
        Map<String, Object> result = service.submitBill(id, card);
        // 提交失败时补充billId
        if (!Boolean.TRUE.equals(result.get("success"))) {
            // The id is written as a string and replaces any billId the service returned. A caller
            // can then reach the bill that was just saved even though the submit failed.
            result.put("billId", String.valueOf(id));
        }
        return buildResult(result);
    }

    /**
     * 下推生成费用报销单
     */
    @ApiPostMapping(value = "/pushReimburse", desc = "下推生成费用报销单")
    public CustomApiResult<Object> pushReimburse(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        param = unwrapCard(param);
        // Unlike save and submit, the id is read from the top level of the body, not from head.
        Long id = param.getLong("id");
        if (id == null) {
            return CustomApiResult.fail("500", "id is required for pushReimburse");
        }
        logger.info("费用申请单下推报销单, id={}", id);
        return buildResult(service.pushToReimburse(id));
    }

    /**
     * 撤销提交
     */
    @ApiPostMapping(value = "/unsubmit", desc = "撤销提交")
    public CustomApiResult<Object> unsubmitData(
            @ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        card = unwrapCard(card);
        // Unsubmit and invalid both require only the top-level id, and the rest of the body is not
        // passed to the service.
        Long id = card.getLong("id");
        if (id == null) {
            return CustomApiResult.fail("500", "bill id is required for unsubmit");
        }
        logger.info("费用申请单撤销提交, id={}", id);
        return buildResult(service.unsubmitBill(id));
    }

    /**
     * 废弃
     */
    @ApiPostMapping(value = "/invalid", desc = "废弃")
    public CustomApiResult<Object> invalidData(
            @ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        card = unwrapCard(card);
        Long id = card.getLong("id");
        if (id == null) {
            return CustomApiResult.fail("500", "bill id is required for invalid");
        }
        logger.info("费用申请单废弃, id={}", id);
        return buildResult(service.invalidBill(id));
    }

    /**
     * 解包card中可能存在的requestjson嵌套
     * 兼容 {"requestjson":{...}} 格式和直接 {...} 格式
     */
    private JSONObject unwrapCard(JSONObject card) {
        if (card.containsKey("requestjson")) {
            return JSONObject.parseObject(card.getString("requestjson"));
        }
        return card;
    }

    /**
     * A Boolean TRUE under success gives code 200. Anything else gives 500, with the message
     * copied via String.valueOf, so an absent message becomes the text null. The whole map is
     * returned as data in both cases.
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
}
