package kd.fi.er.business.ai.service;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class BillSnapshotHelper {

    public static Map<String, Object> buildSnapshot(DynamicObject bill) {
        throw new UnsupportedOperationException();
    }
}
