/*
 * Handles a supplier notification by trimming its parameters and looking up any billNo among trip
 * request bills. It then returns either a refusal, or the acknowledgement for a saved
 * er_tripnotify record, as ordered JSON. The stored content is the whole parameter map serialized
 * as JSON.
 */
package kd.fi.er.business.trip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A supplier's notification names its order (orderNo) or a trip request bill (billNo), or both; it is kept as
 * an er_tripnotify record (supplier, notifytype, orderno, billno, bill, content, time). A billNo that names no
 * trip request bill, or neither name, is refused in the acknowledgement.
 */
public class TripServiceImpl implements ITripService {

    private static final Log logger = LogFactory.getLog(TripServiceImpl.class);

    @Override
    public String syncNotify(Map<String, Object> params) {
        // text turns blank or whitespace-only values into null, so an orderNo of " " counts as
        // absent.
        String orderNo = text(params.get("orderNo"));
        String billNo = text(params.get("billNo"));
        // The true argument keeps insertion order, so the JSON lists success, then message, then
        // notifyId.
        JSONObject ack = new JSONObject(true);
        DynamicObject bill = null;
        if (billNo != null) {
            DynamicObject[] bills = BusinessDataServiceHelper.load("er_tripreqbill", "id",
                    new QFilter[]{new QFilter("billno", "=", billNo)});
            // When several bills share the number, only the first loaded one is kept.
            bill = bills.length > 0 ? bills[0] : null;
        }
        // Refuses two cases: neither name given, e.g. orderNo " " and no billNo; or a billNo with
        // no bill, e.g. "T1" not found, even if orderNo "O1" is present. An orderNo alone is
        // accepted without any lookup.
        if (orderNo == null && billNo == null || billNo != null && bill == null) {
            ack.put("success", false);
            // A null billNo here can only mean the first case, so the message says neither was
            // named; otherwise it names the missing bill.
            ack.put("message", billNo == null
                    ? ResManager.loadKDString("The notification names no order or bill.", "TripServiceImpl_0", "fi-er-business")
                    : String.format(ResManager.loadKDString("No trip request bill %s.", "TripServiceImpl_1", "fi-er-business"), billNo));
            return ack.toJSONString();
        }
        DynamicObject notify = BusinessDataServiceHelper.newDynamicObject("er_tripnotify");
        notify.set("supplier", text(params.get("supplier")));
        notify.set("notifytype", text(params.get("notifyType")));
        notify.set("orderno", orderNo);
        notify.set("billno", billNo);
        notify.set("bill", bill);
        notify.set("content", JSON.toJSONString(params));
        notify.set("time", new Date());
        // Saved before the pk is read for the log line and notifyId.
        SaveServiceHelper.save(new DynamicObject[]{notify});
        logger.info("trip notification {} recorded for order {} bill {}", notify.getPkValue(), orderNo, billNo);
        ack.put("success", true);
        ack.put("message", ResManager.loadKDString("Notification received.", "TripServiceImpl_2", "fi-er-business"));
        ack.put("notifyId", String.valueOf(notify.getPkValue()));
        return ack.toJSONString();
    }

    private static String text(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty() ? null : String.valueOf(value).trim();
    }
}
