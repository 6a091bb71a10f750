/*
 * Exposes one POST endpoint that turns a JSON body into a MutationRequest, passes it to
 * ExpenseApplyMutationService.execute, and reduces the MutationResult to a small map for an
 * external model. That map always holds handled, decision, executed, next and message, and may add
 * pendingOperationId, billNo and statusName. Any exception, including one raised while parsing, is
 * logged and answered as a successful API result carrying a FAILED/STOP map. Callers must
 * therefore read decision rather than the API status. The next field tells the model what to do
 * and depends on decision alone.
 */
package kd.fi.er.webapi.mutation;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.mutation.ExpenseApplyMutationService;
import kd.fi.er.business.ai.service.mutation.MutationRequest;
import kd.fi.er.business.ai.service.mutation.MutationResult;

/**
 * 费用申请单写操作统一入口。
 *
 * <p>请求以 action 语义提交意图，交由 {@link ExpenseApplyMutationService} 执行，
 * 结果投影为面向外部模型的白名单字段。</p>
 */
@ApiController(value = "fi-er", desc = "费用核算")
@ApiMapping(value = "/mutation")
public class ExpenseApplyMutationController implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(ExpenseApplyMutationController.class);

    /**
     * Set by one of the two constructors; the no-argument constructor creates its own service
     * instance.
     */
    private final ExpenseApplyMutationService mutationService;

    public ExpenseApplyMutationController() {
        this.mutationService = new ExpenseApplyMutationService();
    }

    /**
     * 使用指定服务的构造函数。
     */
    public ExpenseApplyMutationController(ExpenseApplyMutationService mutationService) {
        this.mutationService = mutationService;
    }

    /**
     * 费用申请单写操作统一入口。
     *
     * @param param        请求参数
     * @return 操作结果
     */
    @ApiPostMapping(value = "/expenseApplyMutation",
            desc = "费用申请单写操作统一入口")
    public CustomApiResult<@ApiResponseBody(value = "操作结果") Map<String, Object>> expenseApplyMutation(
            @ApiParam(value = "请求参数", required = true) JSONObject param) {
        try {
            // 解析请求
            MutationRequest request = parseRequest(param);

            // 执行写操作
            MutationResult result = mutationService.execute(request);

            // 投影为外部模型认知面（白名单输出）
            Map<String, Object> modelFacing = projectForModel(result);

            // The outcome, including NEED_* and failure decisions, travels inside the map, so the
            // API result is always success.
            return CustomApiResult.success(modelFacing);
        } catch (Exception e) {
            logger.error(ResManager.loadKDString("费用申请单写操作处理异常",
                    "ExpenseApplyMutation_ProcessError", "fi-er-business"), e);
            // The error map carries the same five always-present keys as projectForModel, with
            // handled false and a localized retry message.
            Map<String, Object> errorResult = new HashMap<>(6);
            errorResult.put("handled", false);
            errorResult.put("decision", "FAILED");
            errorResult.put("executed", false);
            errorResult.put("next", "STOP");
            errorResult.put("message", ResManager.loadKDString("操作处理失败，请稍后重试",
                    "ExpenseApplyMutation_RetryLater", "fi-er-business"));
            return CustomApiResult.success(errorResult);
        }
    }

    /**
     * 将 MutationResult 投影为外部模型白名单。
     * 只输出允许外部模型认知的字段。
     */
    private Map<String, Object> projectForModel(MutationResult result) {
        Map<String, Object> projected = new HashMap<>(10);

        // handled：INVALID_ARGUMENT 且未成功时视为未接管，其余均视为已接管
        String decision = result.getStatus();
        // handled is false only when the status is INVALID_ARGUMENT and isOk is false. A null
        // status, or INVALID_ARGUMENT together with isOk true, yields true.
        boolean handled = !"INVALID_ARGUMENT".equals(decision) || result.isOk();
        projected.put("handled", handled);

        // decision = status（SUCCESS/NEED_CONFIRM/NEED_TARGET/NEED_CHOICE 等）
        projected.put("decision", decision);

        // executed：仅执行成功（SUCCESS）才为 true
        projected.put("executed", result.isOk() && "SUCCESS".equals(decision));

        // next：映射为 LLM 应做的下一步动作（只依据 decision）
        projected.put("next", mapNextAction(decision));

        // message：读取 publicView 顶层 message
        String message = null;
        // The message key is always present and holds null when publicView or its "message" entry
        // is missing; other values are converted with toString.
        if (result.getPublicView() != null) {
            Object msg = result.getPublicView().get("message");
            if (msg != null) {
                message = msg.toString();
            }
        }
        projected.put("message", message);

        // pendingOperationId — 待确认操作ID
        if (result.getPendingOperationId() != null) {
            // Added only when the service produced a pending operation, which the caller echoes
            // back in a later request.
            projected.put("pendingOperationId", result.getPendingOperationId());
        }

        // billNo — 可复用业务键，存在时原样输出
        if (result.getPublicView() != null && result.getPublicView().get("billNo") != null) {
            // Any non-null billNo is output as its string form.
            projected.put("billNo", result.getPublicView().get("billNo").toString());
        }

        // statusName — 业务状态名（仅非 SUCCESS 时输出）
        if (!"SUCCESS".equals(decision)
                && result.getPublicView() != null
                && result.getPublicView().get("statusName") != null) {
            // statusName is left out only for SUCCESS, so a null decision still outputs it when
            // publicView has one.
            projected.put("statusName", result.getPublicView().get("statusName").toString());
        }

        return projected;
    }

    /**
     * 将终态 decision 映射为 LLM 应做的下一步动作。
     *
     * <p>不认识的 decision 落到 STOP。</p>
     *
     * @param decision 归一后的业务结论（终态）
     * @return next 动作标识
     */
    private String mapNextAction(String decision) {
        // Checked before the switch because switching on a null String throws
        // NullPointerException.
        if (decision == null) {
            return "STOP";
        }
        switch (decision) {
            case "NEED_TARGET":
                return "ASK_USER_TARGET";
            case "NEED_CHOICE":
                return "ASK_USER_CHOICE";
            case "NEED_CONFIRM":
                return "ASK_USER_CONFIRMATION";
            // Both expired and mismatched pending operations ask the user to start the operation
            // over.
            case "PENDING_EXPIRED":
            case "PENDING_MISMATCH":
                return "ASK_USER_RESTART";
            case "SUCCESS":
            case "FAILED":
            case "CANCELLED":
            case "STATE_NOT_ALLOWED":
            // Terminal decisions and any unrecognized value all end in STOP.
            case "INVALID_ARGUMENT":
            default:
                return "STOP";
        }
    }

    /**
     * 解析请求参数。
     */
    private MutationRequest parseRequest(JSONObject param) {
        MutationRequest request = new MutationRequest();
        // A null body yields an empty request with every field unset, leaving validation to the
        // service.
        if (param == null) {
            return request;
        }

        // 基础字段
        request.setMode(param.getString("mode"));
        request.setAction(param.getString("action"));
        request.setBillType(param.getString("billType"));
        request.setBillNo(param.getString("billNo"));
        request.setBillId(param.getString("billId"));
        request.setPendingOperationId(param.getString("pendingOperationId"));
        request.setUserConfirmed(param.getBoolean("userConfirmed"));

        // payload
        JSONObject payloadJson = param.getJSONObject("payload");
        if (payloadJson != null) {
            // The payload is passed as the JSONObject's underlying map; when payload is absent,
            // the request's payload is never set.
            Map<String, Object> payloadMap = payloadJson.getInnerMap();
            request.setPayload(payloadMap);
        }

        return request;
    }

}
