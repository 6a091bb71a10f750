package kd.fi.er.business.utils;


public class ErEntityTypeUtils {

    public static boolean isCardGridTripReimburseBill(String entityId) {
        throw new UnsupportedOperationException();
    }
}
