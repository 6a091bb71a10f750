package kd.fi.er.business.utils;


public class ErEntityTypeUtils {
    /** The international trip reimbursement bill, laid out as card entries. */
    public static final String CARD_GRID_TRIP_REIMBURSE_BILL = "er_tripreimbursebill_global";

    public static boolean isCardGridTripReimburseBill(String entityId) {
        return CARD_GRID_TRIP_REIMBURSE_BILL.equals(entityId);
    }
}
