/*
 * execute passes each call through fixed gates in order. First come the argument checks. Then, for
 * every action except create, it needs exactly one target bill, found by id or number, in a status
 * the action accepts. Finally a two-call confirmation is kept in the cache, and only after it does
 * run map the action onto the bill service. The first call stores the action, target id, mode and
 * payload under a new UUID and returns NEED_CONFIRM with that id. The second call must repeat the
 * same action and target and carry userConfirmed, and the stored mode and payload are what run
 * uses.
 */
package kd.fi.er.business.ai.service.mutation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.ComboDataOpenApiService;
import kd.fi.er.business.ai.service.DailyApplyBillOpenApiService;
import kd.fi.er.business.ai.service.dto.ComboDataDTO;

/**
 * The expense apply bill's writes (DailyApplyBillOpenApiService), each run only once confirmed: the
 * first request keeps a pending operation in the platform cache for a short while. billType is the
 * bill's entity (er_dailyapplybill, the default); mode "submit" makes create and update also submit
 * the card, "save" (the default) only saves it.
 */
public class ExpenseApplyMutationService {

    private static final String ENTITY = "er_dailyapplybill";
    /** The actions and the bill statuses each accepts (create takes no bill). */
    private static final Map<String, List<String>> ACTIONS = new HashMap<>();
    /** The actions that take the payload as the bill's card. */
    private static final List<String> CARD_ACTIONS = Arrays.asList("create", "update");

    static {
        // A null list means the action needs no bill and the lookup is skipped; containsKey is
        // what marks an action as known, so create still passes the first check.
        ACTIONS.put("create", null);
        // Each list is matched exactly against the bill's billstatus string; a status that is not
        // listed ends in STATE_NOT_ALLOWED.
        ACTIONS.put("update", Arrays.asList("A", "D"));
        ACTIONS.put("submit", Arrays.asList("A", "D"));
        ACTIONS.put("unsubmit", Arrays.asList("B"));
        ACTIONS.put("invalid", Arrays.asList("A", "B", "D"));
        ACTIONS.put("push", Arrays.asList("C"));
    }

    private final DailyApplyBillOpenApiService bills = new DailyApplyBillOpenApiService();

    public MutationResult execute(MutationRequest request) {
        // The action is trimmed and lowercased, so " Submit " matches submit, and a null action
        // becomes "" and fails the check.
        String action = StringUtils.trimToEmpty(request.getAction()).toLowerCase();
        String mode = StringUtils.defaultIfEmpty(request.getMode(), "save");
        String billId = request.getBillId();
        // A missing billType counts as ENTITY, and a missing billId counts as "0", which passes
        // isNumeric; "12a" or "-5" fails, because isNumeric accepts digits only, and mode is not
        // lowercased, so "Submit" fails too.
        if (!ACTIONS.containsKey(action) || !ENTITY.equals(StringUtils.defaultIfEmpty(request.getBillType(), ENTITY))
                || !"save".equals(mode) && !"submit".equals(mode) || !StringUtils.isNumeric(StringUtils.defaultIfEmpty(billId, "0"))) {
            return result("INVALID_ARGUMENT", ResManager.loadKDString("action 须为 {0}；billType 为 {1}；mode 为 save 或 submit；billId 为数字。",
                    "ExpenseApplyMutationService_0", "fi-er-business", ACTIONS.keySet(), ENTITY), null, null);
        }
        DynamicObject bill = null;
        if (ACTIONS.get(action) != null) {
            List<DynamicObject> found = new ArrayList<>();
            String billNo = StringUtils.trimToEmpty(request.getBillNo());
            if (StringUtils.isNotEmpty(billId)) {
                // billId wins whenever it is non-empty, and billNo is then ignored. A digit string
                // beyond Long range, such as twenty nines, passes isNumeric but makes Long.valueOf
                // throw NumberFormatException.
                found.add(BusinessDataServiceHelper.loadSingle(Long.valueOf(billId), ENTITY));
                found.remove(null);
            } else if (!billNo.isEmpty()) {
                // the bills of that number, else those whose number contains it
                found.addAll(Arrays.asList(BusinessDataServiceHelper.load(ENTITY, "billno,billstatus",
                        new QFilter[]{new QFilter("billno", "like", "%" + billNo + "%")})));
                // Example: billNo 12 with bills 12, 123 and 312 keeps only 12, while with only 123
                // and 312 both stay and the call returns NEED_CHOICE.
                if (found.stream().anyMatch(one -> billNo.equals(one.getString("billno")))) {
                    found.removeIf(one -> !billNo.equals(one.getString("billno")));
                }
            }
            if (found.isEmpty()) {
                return result("NEED_TARGET", ResManager.loadKDString("请给出要 {0} 的单据（billId 或 billNo）。",
                        "ExpenseApplyMutationService_1", "fi-er-business", action), null, null);
            }
            if (found.size() > 1) {
                return result("NEED_CHOICE", ResManager.loadKDString("多张单据符合：{0}，请指明一张。", "ExpenseApplyMutationService_2",
                        "fi-er-business", found.stream().map(one -> one.getString("billno")).collect(Collectors.joining("、"))), null, null);
            }
            bill = found.get(0);
            if (!ACTIONS.get(action).contains(bill.getString("billstatus"))) {
                return result("STATE_NOT_ALLOWED", ResManager.loadKDString("单据此状态下不能 {0}。",
                        "ExpenseApplyMutationService_3", "fi-er-business", action), bill, null);
            }
        }
        // The id comes from the loaded bill, so looking the same bill up by billId or by billNo
        // yields the same pending target; for create it is null.
        Long targetId = bill == null ? null : bill.getLong("id");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("er_expenseapply_mutation");
        String pendingId = request.getPendingOperationId();
        // No pending id means a first call: a new operation is stored, and the checks below then
        // return NEED_CONFIRM because the request still carries no id.
        if (StringUtils.isEmpty(pendingId)) {
            // The card shape is checked only when the operation is stored; the confirming call's
            // payload is never read.
            if (CARD_ACTIONS.contains(action) && !isCard(request.getPayload())) {
                return result("INVALID_ARGUMENT", ResManager.loadKDString("{0} 的 payload 须为单据卡片：head 对象与分录行数组。",
                        "ExpenseApplyMutationService_4", "fi-er-business", action), bill, null);
            }
            JSONObject pending = new JSONObject();
            pending.put("action", action);
            pending.put("billId", targetId);
            pending.put("mode", mode);
            pending.put("payload", request.getPayload());
            pendingId = UUID.randomUUID().toString();
            // The operation is stored as JSON text for 300 seconds; a confirmation after that
            // finds nothing and gets PENDING_EXPIRED.
            cache.put(cacheKey(pendingId), pending.toJSONString(), 300, TimeUnit.SECONDS);
        }
        JSONObject pending = JSON.parseObject((String) cache.get(cacheKey(pendingId)));
        if (pending == null) {
            return result("PENDING_EXPIRED", ResManager.loadKDString("待确认操作不存在或已过期，请重新发起。",
                    "ExpenseApplyMutationService_5", "fi-er-business"), bill, null);
        }
        // Say id P was stored for submit on bill 7: a later call with id P that names invalid, or
        // names bill 8, stops here, and P stays in the cache.
        if (!action.equals(pending.getString("action")) || !Objects.equals(targetId, pending.getLong("billId"))) {
            return result("PENDING_MISMATCH", ResManager.loadKDString("待确认操作属于另一操作或单据，请重新发起。",
                    "ExpenseApplyMutationService_6", "fi-er-business"), bill, null);
        }
        // The mode comes from the stored record, so a confirming call that sends another mode does
        // not change what runs.
        boolean submit = "submit".equals(pending.getString("mode"));
        // A first call always stops here, as does any call whose userConfirmed is null. The
        // pending id goes back in the result so the caller can confirm with it.
        if (request.getUserConfirmed() == null || StringUtils.isEmpty(request.getPendingOperationId())) {
            return result("NEED_CONFIRM", ResManager.loadKDString("确认执行 {0}{1} 吗？", "ExpenseApplyMutationService_7", "fi-er-business",
                    action, submit && CARD_ACTIONS.contains(action) ? "（并提交）" : ""), bill, pendingId);
        }
        // The entry is removed before either running or cancelling, so a retry with the same id
        // after SUCCESS, FAILED or CANCELLED gets PENDING_EXPIRED.
        cache.remove(cacheKey(pendingId));
        if (!request.getUserConfirmed()) {
            return result("CANCELLED", ResManager.loadKDString("已取消，未做修改。", "ExpenseApplyMutationService_8", "fi-er-business"), bill, null);
        }
        Map<String, Object> done = run(action, targetId, submit, pending.getJSONObject("payload"));
        // When the service reports a billId, that bill is reloaded to show its new state, from
        // er_dailyreimbursebill after push. Otherwise the bill loaded earlier is used, which is
        // null for create.
        DynamicObject changed = done.get("billId") == null ? bill : BusinessDataServiceHelper.loadSingle(done.get("billId"),
                "push".equals(action) ? "er_dailyreimbursebill" : ENTITY);
        // success must be exactly Boolean TRUE. Anything else is FAILED, with the service's
        // message as text, or "null" when the message is absent.
        return Boolean.TRUE.equals(done.get("success"))
                ? result("SUCCESS", ResManager.loadKDString("{0} 已完成，单据 {1} 现为“{2}”。", "ExpenseApplyMutationService_9",
                        "fi-er-business", action, changed.getString("billno"), statusName(changed)), changed, null)
                : result("FAILED", String.valueOf(done.get("message")), changed, null);
    }

    /**
     * default is reached only by push, because execute has already checked the action against
     * ACTIONS; submit, unsubmit, invalid and push ignore the card.
     */
    private Map<String, Object> run(String action, Long billId, boolean submit, JSONObject card) {
        switch (action) {
            case "create":
                Map<String, Object> saved = bills.saveBill(card);
                // In submit mode, a create submits the new bill only after the save reports
                // success, using the billId the save returned as a string; a failed save is
                // returned as is.
                return submit && Boolean.TRUE.equals(saved.get("success"))
                        ? bills.submitBill(Long.valueOf((String) saved.get("billId")), null) : saved;
            case "update":
                // In submit mode the card goes straight to submitBill, and updateAndSaveBill is
                // not called.
                return submit ? bills.submitBill(billId, card) : bills.updateAndSaveBill(billId, card);
            case "submit":
                return bills.submitBill(billId, null);
            case "unsubmit":
                return bills.unsubmitBill(billId);
            case "invalid":
                return bills.invalidBill(billId);
            default:
                return bills.pushToReimburse(billId);
        }
    }

    /** A card: a "head" object and entry arrays of row objects. */
    private static boolean isCard(Map<String, Object> payload) {
        // Any key other than head must hold a list whose rows are all maps. An empty entry list
        // passes, and head is not required, so {"entries": []} counts as a card.
        return payload != null && !payload.isEmpty() && payload.entrySet().stream().allMatch(part -> "head".equals(part.getKey())
                ? part.getValue() instanceof Map
                : part.getValue() instanceof List && ((List<?>) part.getValue()).stream().allMatch(row -> row instanceof Map));
    }

    /** Pending operations are kept per user: another user's id reads as unknown. */
    private static String cacheKey(String pendingId) {
        // Example: user 100 with pending id abc gives the key "100:abc".
        return RequestContext.get().getCurrUserId() + ":" + pendingId;
    }

    private static String statusName(DynamicObject bill) {
        // The combo list is queried on every call, always for ENTITY, even when the bill is a
        // pushed reimbursement bill; when no item matches, the raw code is returned.
        for (ComboDataDTO item : new ComboDataOpenApiService().queryComboData("billstatus", ENTITY, null, null)) {
            if (item.getValue().equals(bill.getString("billstatus"))) {
                return item.getName();
            }
        }
        return bill.getString("billstatus");
    }

    private static MutationResult result(String status, String message, DynamicObject bill, String pendingId) {
        Map<String, Object> view = new LinkedHashMap<>();
        view.put("message", message);
        if (bill != null) {
            view.put("billNo", bill.getString("billno"));
            view.put("statusName", statusName(bill));
        }
        MutationResult result = new MutationResult();
        result.setStatus(status);
        // ok is false only for INVALID_ARGUMENT and FAILED, so NEED_CONFIRM, NEED_CHOICE,
        // CANCELLED and the rest all report ok; only NEED_CONFIRM results carry a pending id.
        result.setOk(!"INVALID_ARGUMENT".equals(status) && !"FAILED".equals(status));
        result.setPublicView(view);
        result.setPendingOperationId(pendingId);
        return result;
    }
}
