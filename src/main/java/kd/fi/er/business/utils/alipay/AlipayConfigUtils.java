package kd.fi.er.business.utils.alipay;

import kd.fi.er.common.model.alipay.AlipayConfigBean;

public class AlipayConfigUtils {

    public static AlipayConfigBean getAlipayConfig() {
        throw new UnsupportedOperationException();
    }
}
