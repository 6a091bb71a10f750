package kd.fi.er.formplugin.openapi;

import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;

public class BillingPoolReimburseHelper {

    public static BillingPoolReimburseResultDTO reimburseFromBillingPool(BillingPoolReimburseReqModel reqModel) {
        throw new UnsupportedOperationException();
    }
}
