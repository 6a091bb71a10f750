package kd.fi.er.formplugin.openapi;

import java.util.List;
import java.util.Map;

public class SmartReimburseHelper {

    public static Map<String, Object> smartReimburse(BillType billType, Long billId, List<String> serialNos) {
        throw new UnsupportedOperationException();
    }

    public static Map<String, Object> smartReimburseByPageId(String pageId, List<String> serialNos) {
        throw new UnsupportedOperationException();
    }

    public enum BillType {
        DAILY_REIMBURSE, TRIP_REIMBURSE;

        public static BillType resolve(String entityId, Long bizItemId) {
            throw new UnsupportedOperationException();
        }
    }
}
