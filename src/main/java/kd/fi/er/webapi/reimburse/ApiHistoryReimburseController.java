/*
 * Serves the current user's historical business-item memory. The GET endpoint takes the logged-in
 * user from the request context and asks HistoryReimburseBizitemService for that user's habit
 * data. It then adds an ai_context block that describes the data scope and the suggested next
 * action. Failures are logged and returned as error code er.500001, with a localized message that
 * embeds the exception text.
 */
package kd.fi.er.webapi.reimburse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.HistoryReimburseBizitemService;

/**
 * 费用核算
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping("/service")
public class ApiHistoryReimburseController {

    private static final Log logger = LogFactory.getLog(ApiHistoryReimburseController.class);

    private final HistoryReimburseBizitemService service;

    /**
     * The default constructor creates its own service, and the second constructor lets a caller
     * supply one instead.
     */
    public ApiHistoryReimburseController() {
        this(new HistoryReimburseBizitemService());
    }

    /**
     * @param service the service instance to use
     */
    public ApiHistoryReimburseController(HistoryReimburseBizitemService service) {
        this.service = service;
    }

    /**
     * 历史业务事项查询
     * 实际查询的是当前登录用户，传入的userId仅用于日志。
     *
     * @param userId 用户ID
     * @return 业务事项记忆数据
     */
    @ApiGetMapping(value = "/getUserHabitMemory", desc = "历史业务事项查询")
    public CustomApiResult<Map<String, Object>> getUserHabitMemory(
            @ApiParam("用户ID") Long userId) {
        logger.info("历史业务事项查询, userId={}", userId);
        try {
            // The session user replaces the supplied userId here, so the parameter only shows up
            // in the first log line. If this call throws, the catch block logs the original value
            // instead.
            userId = RequestContext.get().getCurrUserId();
            Map<String, Object> result = this.service.queryUserHabitMemory(userId);
            appendAiContext(result);
            logger.info("历史业务事项查询成功, userId={}", userId);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("历史业务事项查询异常, userId={}", userId, e);
            return CustomApiResult.fail("er.500001",
                    String.format(ResManager.loadKDString(
                            "历史业务事项查询异常：%1$s。", "ER-D-784657",
                            "fi-er-webapi"), e.getMessage()));
        }
    }

    /**
     * Writes into the service's map in place under the key ai_context and overwrites any entry
     * already there. LinkedHashMap keeps insertion order, so action_completed, data_scope and
     * next_actions appear in that order. next_actions holds one entry, select_biz_item, which
     * points at frequent_combinations in the returned statistics.
     */
    private void appendAiContext(Map<String, Object> result) {
        Map<String, Object> aiContext = new LinkedHashMap<>();
        aiContext.put("action_completed", "query");
        aiContext.put("data_scope", ResManager.loadKDString(
                "近一年已审核通过、等待付款、已付款、关闭的费用报销单和差旅报销单。",
                "ER-D-575135", "fi-er-webapi"));

        List<Map<String, Object>> nextActions = new ArrayList<>();
        Map<String, Object> selectBizItem = new LinkedHashMap<>();
        selectBizItem.put("action", "select_biz_item");
        selectBizItem.put("description", ResManager.loadKDString(
                "根据统计数据中的frequent_combinations，为用户选择合适的业务事项。",
                "ER-D-817467", "fi-er-webapi"));
        nextActions.add(selectBizItem);
        aiContext.put("next_actions", nextActions);

        result.put("ai_context", aiContext);
    }

}
