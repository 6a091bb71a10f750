package kd.fi.er.business.servicehelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The steps the bill OpenAPI services share, for a bill of any entity: a card
 * {"head": {field: value}, "entry key": [{field: value}, ...]} (base data by id) applied to a bill,
 * save, submit, unsubmit, discard (billstatus G), push to another bill and the process info.
 * Each step answers a map with success and message, and billId, billNo and billStatus of the bill.
 */
public class BillCardServiceHelper {

    private static final Log logger = LogFactory.getLog(BillCardServiceHelper.class);

    /** Reference fields of the bills' heads and entry rows, and the base data they hold. */
    public static final Map<String, String> REFERENCES = new HashMap<>();

    /** The fields of an entry's rows that a push carries. */
    public static final Map<String, List<String>> ENTRY_FIELDS = new HashMap<>();

    static {
        for (String org : new String[]{"org", "company", "costcompany", "costdept"}) {
            REFERENCES.put(org, "bos_org");
        }
        REFERENCES.put("applier", "bos_user");
        REFERENCES.put("traveler", "bos_user");
        REFERENCES.put("currency", "bd_currency");
        REFERENCES.put("bizitem", "er_bizitem");
        REFERENCES.put("expenseitem", "er_expenseitem");
        ENTRY_FIELDS.put("expenseentryentity",
                Arrays.asList("bizitem", "expenseitem", "expenseamount", "taxamount", "serialno", "remark"));
        ENTRY_FIELDS.put("tripentry", Arrays.asList("from", "to", "startdate", "enddate", "traveler", "vehicle"));
    }

    /** Sets a field; a reference field given an id takes the base data of that id. */
    public static void setValue(DynamicObject obj, String key, Object value) {
        String refEntity = REFERENCES.get(key);
        if (refEntity != null && (value instanceof Number || value instanceof String)) {
            DynamicObject ref = "".equals(value) ? null : BusinessDataServiceHelper.loadSingle(value, refEntity);
            if (ref == null && !"".equals(value)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s: no %2$s with id %3$s.",
                        "BillCardServiceHelper_0", "fi-er-business"), key, refEntity, value));
            }
            value = ref;
        }
        obj.set(key, value instanceof Integer ? Long.valueOf((Integer) value) : value);
    }

    /** Applies the card's head fields (not id or billstatus) and entry rows; a row with an existing row's id updates it. */
    public static void applyCard(DynamicObject bill, JSONObject card) {
        for (Map.Entry<String, Object> part : card.entrySet()) {
            if ("head".equals(part.getKey()) && part.getValue() instanceof JSONObject) {
                for (Map.Entry<String, Object> field : ((JSONObject) part.getValue()).entrySet()) {
                    if (!"id".equals(field.getKey()) && !"billstatus".equals(field.getKey())) {
                        setValue(bill, field.getKey(), field.getValue());
                    }
                }
            } else if (part.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(part.getKey());
                List<DynamicObject> old = new ArrayList<>(rows);
                rows.clear();
                for (Object item : (JSONArray) part.getValue()) {
                    JSONObject cardRow = (JSONObject) item;
                    Long rowId = cardRow.getLong("id");
                    DynamicObject row = null;
                    for (DynamicObject oldRow : old) {
                        row = rowId != null && rowId.equals(oldRow.getPkValue()) ? oldRow : row;
                    }
                    if (row == null) {
                        row = rows.addNew();
                    } else {
                        rows.add(row);
                    }
                    for (Map.Entry<String, Object> field : cardRow.entrySet()) {
                        if (!"id".equals(field.getKey())) {
                            setValue(row, field.getKey(), field.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the card; a new applier (head.applier) brings that applier's department and company
     * (CoreBaseBillServiceHelper.createNewData) where the card sets none, and the expense entry
     * sums into totalamount. Answers the changed values and the derived ones.
     */
    public static Map<String, Object> applyChange(DynamicObject bill, JSONObject card) {
        applyCard(bill, card);
        JSONObject head = card.getJSONObject("head");
        Map<String, Object> changed = new LinkedHashMap<>();
        Map<String, Object> derived = new LinkedHashMap<>();
        if (head != null) {
            for (String key : head.keySet()) {
                changed.put(key, valueOf(bill.get(key)));
            }
            if (head.get("applier") != null) {
                Map<String, Object> defaults = CoreBaseBillServiceHelper.createNewData(head.getLong("applier"));
                for (String key : new String[]{"org", "costdept", "company", "costcompany"}) {
                    if (!head.containsKey(key)) {
                        setValue(bill, key, defaults.get(key));
                        derived.put(key, valueOf(bill.get(key)));
                    }
                }
            }
        }
        for (Map.Entry<String, Object> part : card.entrySet()) {
            if (part.getValue() instanceof JSONArray) {
                JSONArray cardRows = (JSONArray) part.getValue();
                DynamicObjectCollection billRows = bill.getDynamicObjectCollection(part.getKey());
                List<Map<String, Object>> rows = new ArrayList<>();
                for (int i = 0; i < cardRows.size(); i++) {
                    Map<String, Object> values = new LinkedHashMap<>();
                    for (String key : cardRows.getJSONObject(i).keySet()) {
                        values.put(key, valueOf(billRows.get(i).get(key)));
                    }
                    rows.add(values);
                }
                changed.put(part.getKey(), rows);
            }
        }
        if (sumTotal(bill)) {
            derived.put("totalamount", bill.getBigDecimal("totalamount"));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("changed", changed);
        result.put("derived", derived);
        return result;
    }

    /** A field's value as answered: base data as its id, number and name. */
    private static Object valueOf(Object value) {
        return value instanceof DynamicObject ? refMap((DynamicObject) value) : value;
    }

    /** Base data as answered: its id, number and name. */
    public static Map<String, Object> refMap(DynamicObject ref) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("id", ref.getPkValue());
        values.put("number", ref.getString("number"));
        values.put("name", ref.getString("name"));
        return values;
    }

    /**
     * The bill a request addresses: the bill open in the view of the pageId (the view's own model)
     * when a pageId is given, else the stored bill of billId.
     */
    public static DynamicObject resolve(String entity, Long billId, String pageId) {
        if (StringUtils.isEmpty(pageId)) {
            return load(entity, billId);
        }
        DynamicObject bill = FormViewHelper.getBill(pageId);
        if (!entity.equals(bill.getDataEntityType().getName())) {
            throw new KDBizException(String.format(ResManager.loadKDString("Page %1$s holds no bill of %2$s.",
                    "BillCardServiceHelper_6", "fi-er-business"), pageId, entity));
        }
        return bill;
    }

    /** Applies the card to the bill of the billId or pageId (see resolve) and, for a stored bill, saves it. */
    public static Map<String, Object> changeFields(String entity, Long billId, String pageId, JSONObject card) {
        return run(() -> {
            DynamicObject bill = resolve(entity, billId, pageId);
            if (!isEditable(bill)) {
                return save(bill);
            }
            Map<String, Object> change = applyChange(bill, card);
            Map<String, Object> result = StringUtils.isEmpty(pageId) ? save(bill)
                    : billResult(bill, true, ResManager.loadKDString("Fields changed.", "BillCardServiceHelper_7", "fi-er-business"));
            result.putAll(change);
            return result;
        });
    }

    /** A new bill of the entity with the applier's defaults (CoreBaseBillServiceHelper.createNewData). */
    public static DynamicObject newBill(String entity, Long applierId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        for (Map.Entry<String, Object> e : CoreBaseBillServiceHelper.createNewData(applierId).entrySet()) {
            setValue(bill, e.getKey(), e.getValue());
        }
        return bill;
    }

    /** The stored bill; an unknown id fails with a message. */
    public static DynamicObject load(String entity, Long id) {
        DynamicObject bill = id == null ? null : BusinessDataServiceHelper.loadSingle(id, entity);
        if (bill == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("No bill %1$s of %2$s.",
                    "BillCardServiceHelper_1", "fi-er-business"), id, entity));
        }
        return bill;
    }

    /** Saved (A), rejected (D) and not yet saved bills can be edited. */
    public static boolean isEditable(DynamicObject bill) {
        String status = bill.getString("billstatus");
        return status == null || status.isEmpty() || "A".equals(status) || "D".equals(status);
    }

    /** Saves an editable bill. */
    public static Map<String, Object> save(DynamicObject bill) {
        if (!isEditable(bill)) {
            return fail(bill, String.format(ResManager.loadKDString("Bill %1$s in status %2$s can no longer be edited.",
                    "BillCardServiceHelper_2", "fi-er-business"), bill.getString("billno"), bill.getString("billstatus")));
        }
        return operate("save", bill);
    }

    /** Submits the bill (storing its changes); a bill never saved is saved first. */
    public static Map<String, Object> submit(DynamicObject bill) {
        if (StringUtils.isEmpty(bill.getString("billstatus"))) {
            Map<String, Object> saved = save(bill);
            if (!Boolean.TRUE.equals(saved.get("success"))) {
                return saved;
            }
        }
        return operate("submit", bill);
    }

    /** Runs the platform operation on the bill, after summing the expense entry amounts into totalamount. */
    public static Map<String, Object> operate(String opKey, DynamicObject bill) {
        sumTotal(bill);
        OperationResult op = OperationServiceHelper.executeOperate(opKey, bill.getDataEntityType().getName(),
                new DynamicObject[]{bill}, OperateOption.create());
        if (!op.isSuccess()) {
            return fail(bill, op.getMessage());
        }
        Map<String, Object> result = billResult(bill, true, String.format(ResManager.loadKDString(
                "Operation %s succeeded.", "BillCardServiceHelper_3", "fi-er-business"), opKey));
        result.put("billId", String.valueOf(op.getSuccessPkIds().get(0)));
        return result;
    }

    /** Sums the expense entry's amounts into totalamount; false when the bill has no expense entry. */
    public static boolean sumTotal(DynamicObject bill) {
        if (!bill.containsProperty("expenseentryentity")) {
            return false;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
            total = total.add(row.getBigDecimal("expenseamount"));
        }
        bill.set("totalamount", total);
        return true;
    }

    public static Map<String, Object> saveCard(String entity, Long id, JSONObject card) {
        return saveCard(entity, id, null, card);
    }

    /**
     * Saves the card onto the bill of the billId or pageId (see resolve; a view keeps its bill), or
     * with neither (billId null or 0) as a new bill (applier from head.applier, else the current user).
     */
    public static Map<String, Object> saveCard(String entity, Long billId, String pageId, JSONObject card) {
        return run(() -> {
            JSONObject head = card.getJSONObject("head");
            Long applierId = head == null ? null : head.getLong("applier");
            DynamicObject bill = (billId == null || billId == 0L) && StringUtils.isEmpty(pageId)
                    ? newBill(entity, applierId != null ? applierId : RequestContext.get().getCurrUserId())
                    : resolve(entity, billId, pageId);
            if (isEditable(bill)) {
                applyChange(bill, card);
            }
            return save(bill);
        });
    }

    public static Map<String, Object> submitCard(String entity, Long id, JSONObject card) {
        return submitCard(entity, id, null, card);
    }

    /** Applies the card (when given and the bill is editable) to the bill of the billId or pageId and submits it. */
    public static Map<String, Object> submitCard(String entity, Long billId, String pageId, JSONObject card) {
        return run(() -> {
            DynamicObject bill = resolve(entity, billId, pageId);
            if (card != null && isEditable(bill)) {
                applyChange(bill, card);
            }
            return submit(bill);
        });
    }

    public static Map<String, Object> unsubmit(String entity, Long id) {
        return run(() -> operate("unsubmit", load(entity, id)));
    }

    /** Discards a bill never approved (status A, B or D): it takes billstatus G (closed). */
    public static Map<String, Object> invalid(String entity, Long id) {
        return run(() -> {
            DynamicObject bill = load(entity, id);
            if (!Arrays.asList("A", "B", "D").contains(bill.getString("billstatus"))) {
                return fail(bill, String.format(ResManager.loadKDString("Bill %1$s in status %2$s cannot be discarded.",
                        "BillCardServiceHelper_4", "fi-er-business"), bill.getString("billno"), bill.getString("billstatus")));
            }
            bill.set("billstatus", "G");
            return operate("invalid", bill);
        });
    }

    /**
     * From an approved source bill, a new saved bill of the target entity carrying the given head
     * fields and entry rows (ENTRY_FIELDS), linked by sourcebillid and sourcebilltype. A head field
     * given as "target=source" takes the source's field under the target's name.
     */
    public static Map<String, Object> push(String sourceEntity, Long id, String targetEntity, String... carried) {
        return run(() -> {
            DynamicObject source = load(sourceEntity, id);
            if (!"C".equals(source.getString("billstatus"))) {
                return fail(null, String.format(ResManager.loadKDString("Bill %s is not approved and cannot be pushed.",
                        "BillCardServiceHelper_5", "fi-er-business"), source.getString("billno")));
            }
            DynamicObject target = newBill(targetEntity, source.getLong("applier"));
            for (String key : carried) {
                if (ENTRY_FIELDS.containsKey(key)) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                    for (DynamicObject sourceRow : source.getDynamicObjectCollection(key)) {
                        DynamicObject row = rows.addNew();
                        for (String field : ENTRY_FIELDS.get(key)) {
                            row.set(field, sourceRow.get(field));
                        }
                    }
                } else {
                    String[] names = key.split("=");
                    target.set(names[0], source.get(names[names.length - 1]));
                }
            }
            target.set("sourcebillid", source.getPkValue());
            target.set("sourcebilltype", sourceEntity);
            return save(target);
        });
    }

    /** The bill's number and status, the operations done on it (operation, user, time) and the operation it waits for. */
    public static Map<String, Object> processInfo(String entity, Long id) {
        return run(() -> {
            DynamicObject bill = load(entity, id);
            List<Map<String, Object>> steps = new ArrayList<>();
            QFilter[] filters = {new QFilter("billtype", "=", entity), new QFilter("billid", "=", id)};
            for (DynamicObject log : BusinessDataServiceHelper.load("bos_operationlog", "operation,user,time", filters)) {
                Map<String, Object> step = new LinkedHashMap<>();
                step.put("operation", log.getString("operation"));
                step.put("userId", log.getLong("user"));
                step.put("userName", log.getString("user.name"));
                step.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(log.getDate("time")));
                steps.add(step);
            }
            Map<String, Object> result = billResult(bill, true, "");
            result.put("steps", steps);
            result.put("waitingFor", "B".equals(bill.getString("billstatus")) ? "audit" : isEditable(bill) ? "submit" : null);
            return result;
        });
    }

    private static Map<String, Object> run(Supplier<Map<String, Object>> step) {
        try {
            return step.get();
        } catch (KDBizException e) {
            return billResult(null, false, e.getMessage());
        } catch (RuntimeException e) {
            logger.error("bill step failed", e);
            return billResult(null, false, e.getMessage());
        }
    }

    private static Map<String, Object> fail(DynamicObject bill, String message) {
        return billResult(bill, false, message);
    }

    private static Map<String, Object> billResult(DynamicObject bill, boolean success, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("message", message);
        if (bill != null && bill.getPkValue() != null) {
            result.put("billId", String.valueOf(bill.getPkValue()));
            result.put("billNo", bill.getString("billno"));
            result.put("billStatus", bill.getString("billstatus"));
        }
        return result;
    }
}
