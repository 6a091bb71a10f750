/*
 * Builds the Alipay configuration bean from three er_stdconfig keys read through ErStdConfig.get.
 */
package kd.fi.er.business.utils.alipay;

import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.alipay.AlipayConfigBean;

/**
 * 支付宝消息配置：从配置表 er_stdconfig 读取应用 ID、应用私钥与支付宝公钥。
 */
public class AlipayConfigUtils {

    /**
     * 读取支付宝配置；三项均未配置时返回 null。
     */
    public static AlipayConfigBean getAlipayConfig() {
        String appId = ErStdConfig.get("alipay.appid");
        String privateKey = ErStdConfig.get("alipay.privatekey");
        String alipayPublicKey = ErStdConfig.get("alipay.publickey");
        // Null only when all three are missing; with one or two set, a bean is still built and the
        // missing fields stay null.
        if (appId == null && privateKey == null && alipayPublicKey == null) {
            return null;
        }
        AlipayConfigBean bean = new AlipayConfigBean();
        bean.setAppId(appId);
        bean.setPrivateKey(privateKey);
        bean.setAlipayPublicKey(alipayPublicKey);
        return bean;
    }
}
