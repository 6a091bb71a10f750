/*
 * Stand-in for the platform's OperationServiceHelper: runs a bill operation over the in-memory
 * DataStore. save stores the bill (giving it an id, a bill number and status A when empty);
 * submit, unsubmit and audit move billstatus (A or D -> B, B -> A, B -> C) and refuse a bill in
 * any other status with a message; any other operation stores the bill as the caller changed it.
 * Each operation done is kept as a record of entity bos_operationlog (billtype, billid, operation,
 * user -> bos_user, time, billstatus), which process queries load with BusinessDataServiceHelper.
 */
package kd.bos.servicehelper.operation;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;

public class OperationServiceHelper {
    private static final Map<String, String> MOVES = new HashMap<>();

    static {
        MOVES.put("submit A", "B");
        MOVES.put("submit D", "B");
        MOVES.put("unsubmit B", "A");
        MOVES.put("audit B", "C");
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : objects) {
            String status = bill.getString("billstatus");
            if (Arrays.asList("submit", "unsubmit", "audit").contains(opKey)) {
                String to = MOVES.get(opKey + " " + status);
                if (to == null) {
                    result.getMessages().add(String.format("%s: operation %s is not allowed in status %s.",
                            bill.getString("billno"), opKey, status));
                    continue;
                }
                bill.set("billstatus", to);
            } else if ("save".equals(opKey) && (status == null || status.isEmpty())) {
                bill.set("billstatus", "A");
            }
            Date now = new Date();
            Long id = DataStore.toLong(bill.getPkValue());
            if (id == null || id == 0L) {
                id = DataStore.nextId();
                bill.set("id", id);
            }
            String billNo = bill.getString("billno");
            if (billNo == null || billNo.isEmpty()) {
                bill.set("billno", "BN-" + new SimpleDateFormat("yyyyMMdd").format(now) + "-" + id);
            }
            DataStore.save(bill);
            result.getSuccessPkIds().add(id);
            DynamicObject log = new DynamicObject("bos_operationlog");
            log.set("billtype", entity);
            log.set("billid", id);
            log.set("operation", opKey);
            log.getValues().put("user", new DataStore.Ref("bos_user", RequestContext.get().getCurrUserId()));
            log.set("time", now);
            log.set("billstatus", bill.getString("billstatus"));
            DataStore.save(log);
        }
        return result;
    }
}
