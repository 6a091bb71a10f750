/*
 * Exposes the business-trip request bill operations (save, submit, unsubmit, invalidate,
 * changeable-bill query, approval-process query and two push-down actions) as POST endpoints that
 * hand off to one shared service object. Each endpoint rejects a null or empty body, reads the
 * bill or user id it needs and calls one service method, or two on the submit path. It then passes
 * the service's result map through buildResult to get the API envelope. Save, submit, unsubmit,
 * invalidate and the two queries first pass the body through unwrapCard; the two push-down
 * endpoints read the raw body directly.
 */
package kd.fi.er.web.openapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.TripReqBillOpenApiService;

/**
 * 出差申请单-费用核算 OpenAPI
 * <p>
 * 所有接口统一返回 CustomApiResult，data 字段为 Service 返回的 Map 结构：
 * <pre>
 * {
 *   "errorCode": "200",
 *   "data"     : {
 *     "success": true/false,
 *     "message": "...",
 *     ...
 *   }
 * }
 * </pre>
 * </p>
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping(value = "/reqbill")
public class TripReqBillOpenApiController {

    private static final Log logger = LogFactory.getLog(TripReqBillOpenApiController.class);
    /**
     * One service instance is created per controller instance and used by every endpoint below.
     */
    private final TripReqBillOpenApiService service = new TripReqBillOpenApiService();

    // ==================== 保存(新增/更新) ====================

    @ApiPostMapping(value = "/save")
    public CustomApiResult<Object> saveData(
            @ApiParam(value = "requestjson", required = true) JSONObject card) {
        // The empty check runs before unwrapping, so a body whose only key is requestjson passes
        // here even if that string holds an empty object.
        if (card == null || card.isEmpty()) {
            logger.info("数据保存,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }

        logger.info("数据进行保存, keys={}", card.keySet());
        // Unwrapping must come before reading head, since a wrapped body has no head key at its
        // top level.
        card = unwrapCard(card);

        JSONObject head = card.getJSONObject("head");
        // Save and submit take the bill id from head.id, while the other endpoints read a
        // top-level id; a missing head and a missing id both mean a new bill.
        Long id = head != null ? head.getLong("id") : null;

        Map<String, Object> result;
        // With an id the existing bill is updated and saved; without one a new bill is created
        // from the whole card.
        if (id != null) {
            // 更新已有单据
            result = service.updateAndSaveBill(id, card);
        } else {
            // 新增单据
            result = service.saveBill(card);
        }

        return buildResult(result);
    }

    // ==================== 提交 ====================

    @ApiPostMapping(value = "/submit")
    public CustomApiResult<Object> submitData(
            @ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("单据提交,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }

        logger.info("数据进行提交, keys={}", card.keySet());
        card = unwrapCard(card);

        JSONObject head = card.getJSONObject("head");
        Long id = head != null ? head.getLong("id") : null;

        // Without an id the bill is saved first, and a failed save is returned at once with its
        // own result map, so submitBill is never called.
        if (id == null) {
            // 先保存再提交
            Map<String, Object> saveResult = service.saveBill(card);
            if (!Boolean.TRUE.equals(saveResult.get("success"))) {
                return buildResult(saveResult);
            }
            // The new bill id is read from the save result's billId entry through its string form,
            // so a Long 1001 and a String "1001" both give 1001.
            id = Long.parseLong(String.valueOf(saveResult.get("billId")));
        }

        // The card is passed along with the id, so a freshly saved bill is submitted with the same
        // request data.
        Map<String, Object> result = service.submitBill(id, card);

        // A successful submit result is returned unchanged; only a failed one gets billId as a
        // string, e.g. "1001".
        if (!Boolean.TRUE.equals(result.get("success"))) {
            // 提交失败时补充 billId 方便排查
            result.put("billId", String.valueOf(id));
        }

        return buildResult(result);
    }

    // ==================== 撤销提交 ====================

    @ApiPostMapping(value = "/unsubmit")
    public CustomApiResult<Object> unsubmitData(
            @ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("撤销提交,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }

        logger.info("数据进行撤销提交, keys={}", card.keySet());
        card = unwrapCard(card);

        // Here the bill id is a top-level key, unlike save and submit which look inside head.
        Long id = card.getLong("id");
        if (id == null) {
            return CustomApiResult.fail("500", "bill id is required for unsubmit");
        }

        Map<String, Object> result = service.unsubmitBill(id);
        return buildResult(result);
    }

    // ==================== 作废 ====================

    @ApiPostMapping(value = "/invalid")
    public CustomApiResult<Object> invalidData(
            @ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("单据作废,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }

        logger.info("数据进行作废, keys={}", card.keySet());
        card = unwrapCard(card);

        Long id = card.getLong("id");
        if (id == null) {
            return CustomApiResult.fail("500", "bill id is required for invalid");
        }

        Map<String, Object> result = service.invalidBill(id);
        return buildResult(result);
    }

    // ==================== 查询可变更行程的出差申请单 ====================

    @ApiPostMapping(value = "/changeable")
    public CustomApiResult<Object> queryChangeableBills(
            @ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("查询可变更行程,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }

        logger.info("查询可变更行程的出差申请单, keys={}", card.keySet());
        card = unwrapCard(card);

        // The query is keyed only by userId; no other field of the card is read.
        Long userId = card.getLong("userId");
        if (userId == null) {
            return CustomApiResult.fail("500", "userId is required for changeable query");
        }

        Map<String, Object> result = service.queryChangeableBills(userId);
        return buildResult(result);
    }

    // ==================== 查询审批流程 ====================

    @ApiPostMapping(value = "/process")
    public CustomApiResult<Object> queryProcessInfo(
            @ApiParam(value = "requestjson", required = true) JSONObject card) {
        if (card == null || card.isEmpty()) {
            logger.info("查询审批流程,参数为空");
            return CustomApiResult.fail("500", "request param is null");
        }

        logger.info("查询审批流程, keys={}", card.keySet());
        card = unwrapCard(card);

        Long id = card.getLong("id");
        if (id == null) {
            return CustomApiResult.fail("500", "bill id is required for process query");
        }

        Map<String, Object> result = service.queryProcessInfo(id);
        return buildResult(result);
    }

    // ==================== 下推生成行程变更单 ====================

    @ApiPostMapping(value = "/pushChange", desc = "下推生成行程变更单")
    public CustomApiResult<Object> pushChangeBill(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        // No unwrapCard here, so a body of the form {"requestjson": "..."} has no top-level
        // sourceBillId and is rejected below.
        Long sourceBillId = param.getLong("sourceBillId");
        if (sourceBillId == null) {
            return CustomApiResult.fail("500", "sourceBillId is required");
        }
        logger.info("行程变更-下推生成变更单, sourceBillId={}", sourceBillId);
        return buildResult(service.pushChangeBill(sourceBillId));
    }

    // ==================== 下推生成日常借款单 ====================

    @ApiPostMapping(value = "/pushLoan", desc = "下推生成日常借款单")
    public CustomApiResult<Object> pushLoanBill(
            @ApiParam(value = "requestjson", required = true) JSONObject param) {
        if (param == null || param.isEmpty()) {
            return CustomApiResult.fail("500", "request param is null");
        }
        // Same rule as pushChange: sourceBillId must sit at the top level of the unwrapped body.
        Long sourceBillId = param.getLong("sourceBillId");
        if (sourceBillId == null) {
            return CustomApiResult.fail("500", "sourceBillId is required");
        }
        logger.info("下推生成借款单, sourceBillId={}", sourceBillId);
        return buildResult(service.pushLoanBill(sourceBillId));
    }

    // ==================== 工具方法 ====================

    /**
     * 解包卡片：处理 {"requestjson": "{...}"} 结构
     */
    private JSONObject unwrapCard(JSONObject card) {
        // The parsed requestjson string replaces the whole card, so any other top-level keys next
        // to requestjson are dropped.
        if (card.containsKey("requestjson")) {
            card = JSONObject.parseObject(card.getString("requestjson"));
        }
        // 将 JSON 数组字符串转换为 JSONArray 对象
        for (String key : card.keySet()) {
            Object val = card.get(key);
            // Leading whitespace is ignored, so "  [{...}]" becomes a JSONArray, while a string
            // that fails to parse stays a plain string.
            if (val instanceof String && ((String) val).trim().startsWith("[")) {
                try {
                    card.put(key, JSONArray.parseArray((String) val));
                } catch (Exception e) {
                    // 解析失败保持原值
                }
            }
        }
        return card;
    }

    /**
     * 将 Service 返回的 Map 结果统一包装为 CustomApiResult。
     * success=true  → errorCode=200, data=resultMap
     * success=false → errorCode=500, message=resultMap.message, data=resultMap
     */
    private CustomApiResult<Object> buildResult(Map<String, Object> result) {
        CustomApiResult<Object> apiResult = new CustomApiResult<>();
        // Only a Boolean true under success counts as success; "true" as a string, a missing key
        // or false all give errorCode 500.
        if (Boolean.TRUE.equals(result.get("success"))) {
            apiResult.setErrorCode("200");
            apiResult.setStatus(true);
            apiResult.setData(result);
        } else {
            apiResult.setErrorCode("500");
            apiResult.setStatus(false);
            // A missing message becomes the text "null"; the full result map is still returned as
            // data in both branches.
            apiResult.setMessage(String.valueOf(result.get("message")));
            apiResult.setData(result);
        }
        return apiResult;
    }
}
