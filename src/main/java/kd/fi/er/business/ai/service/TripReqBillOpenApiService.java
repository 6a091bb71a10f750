/*
 * Passes trip request bill actions (save, submit, unsubmit, invalidate, process info and pushes)
 * to BillCardServiceHelper with this entity name. It also lists the bills a user can still change,
 * which is the only logic computed here. That listing loads the user's approved requests and turns
 * their trip rows into plain maps with dates as yyyy-MM-dd text. A bill is kept only when one of
 * its trips is still open and no live change or reimbursement bill refers to it.
 */
package kd.fi.er.business.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.BillCardServiceHelper;

/** The trip request bill (er_tripreqbill with its tripentry rows) over the shared bill steps of BillCardServiceHelper. */
public class TripReqBillOpenApiService {

    private static final String ENTITY = "er_tripreqbill";

    public Map<String, Object> updateAndSaveBill(Long id, JSONObject card) {
        // Passes the given id, unlike saveBill, which passes null to the same helper call.
        return BillCardServiceHelper.saveCard(ENTITY, id, card);
    }

    public Map<String, Object> saveBill(JSONObject card) {
        return BillCardServiceHelper.saveCard(ENTITY, null, card);
    }

    public Map<String, Object> submitBill(Long id, JSONObject card) {
        return BillCardServiceHelper.submitCard(ENTITY, id, card);
    }

    public Map<String, Object> unsubmitBill(Long id) {
        return BillCardServiceHelper.unsubmit(ENTITY, id);
    }

    public Map<String, Object> invalidBill(Long id) {
        return BillCardServiceHelper.invalid(ENTITY, id);
    }

    /**
     * The user's approved trip requests with a trip not yet ended (an end date today or later, or none),
     * that no live (not closed) trip change bill or trip reimbursement bill was made from; each with its trips.
     */
    public Map<String, Object> queryChangeableBills(Long userId) {
        // Today is truncated to midnight, so a trip ending today still counts as open at any time
        // of the day.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        List<Map<String, Object>> bills = new ArrayList<>();
        // Only bills in status C whose applier is the given user are considered.
        QFilter[] filters = {new QFilter("applier", "=", userId), new QFilter("billstatus", "=", "C")};
        // Only the listed fields are loaded; the trip rows come with tripentry.
        for (DynamicObject bill : BusinessDataServiceHelper.load(ENTITY, "id,billno,description,tripentry", filters)) {
            List<Map<String, Object>> trips = new ArrayList<>();
            boolean open = false;
            for (DynamicObject row : bill.getDynamicObjectCollection("tripentry")) {
                // A missing end date also keeps the bill open. Once open is true it stays true,
                // but the loop continues so that every trip is still listed. For example, trips
                // ending yesterday and today make the bill open.
                open = open || row.getDate("enddate") == null || !row.getDate("enddate").before(today.getTime());
                Map<String, Object> trip = new LinkedHashMap<>();
                trip.put("id", row.getPkValue());
                trip.put("from", row.getString("from"));
                trip.put("to", row.getString("to"));
                trip.put("startdate", format(row.getDate("startdate")));
                trip.put("enddate", format(row.getDate("enddate")));
                trip.put("traveler", row.getString("traveler.name"));
                trip.put("vehicle", row.getString("vehicle"));
                trips.add(trip);
            }
            // The two link queries run only for open bills, because && stops at the first false
            // condition.
            if (open && !linked("er_tripchangebill", bill) && !linked("er_tripreimbursebill", bill)) {
                Map<String, Object> item = new LinkedHashMap<>();
                // The primary key is returned in its string form.
                item.put("billId", String.valueOf(bill.getPkValue()));
                item.put("billNo", bill.getString("billno"));
                item.put("description", bill.getString("description"));
                item.put("trips", trips);
                bills.add(item);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // No failure path exists here; an empty bills list means nothing can be changed.
        result.put("success", true);
        result.put("message", "");
        result.put("bills", bills);
        return result;
    }

    public Map<String, Object> queryProcessInfo(Long id) {
        return BillCardServiceHelper.processInfo(ENTITY, id);
    }

    /** A trip change bill from an approved trip request, carrying its head and its trips. */
    public Map<String, Object> pushChangeBill(Long sourceBillId) {
        // Same field list as pushLoanBill plus tripentry, so only the change bill receives the
        // trip rows.
        return BillCardServiceHelper.push(ENTITY, sourceBillId, "er_tripchangebill", "applier", "org",
                "costdept", "company", "costcompany", "currency", "description", "totalamount", "tripentry");
    }

    /** A daily loan bill for an approved trip request's applier and amount (totalamount). */
    public Map<String, Object> pushLoanBill(Long sourceBillId) {
        return BillCardServiceHelper.push(ENTITY, sourceBillId, "er_dailyloanbill", "applier", "org",
                "costdept", "company", "costcompany", "currency", "description", "totalamount");
    }

    /**
     * A bill counts as a link when its source id and source type point at this request and its
     * status is anything but G.
     */
    private static boolean linked(String entity, DynamicObject source) {
        QFilter[] filters = {new QFilter("sourcebillid", "=", source.getPkValue()),
                new QFilter("sourcebilltype", "=", ENTITY), new QFilter("billstatus", "!=", "G")};
        return BusinessDataServiceHelper.load(entity, "id", filters).length > 0;
    }

    private static String format(Date date) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe. It
        // formats in the default time zone.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
