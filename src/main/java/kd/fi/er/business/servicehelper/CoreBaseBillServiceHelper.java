package kd.fi.er.business.servicehelper;

import java.util.Map;

public class CoreBaseBillServiceHelper {

    public static Map<String, Object> createNewData(Long applierId) {
        throw new UnsupportedOperationException();
    }
}
