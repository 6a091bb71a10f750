/*
 * Holds an app id, a private key and a public key as plain strings with getters and setters.
 * Nothing is checked or transformed when they are set or read.
 */
package kd.fi.er.common.model.alipay;


public class AlipayConfigBean {
    private String appId;
    private String privateKey;
    private String alipayPublicKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getAlipayPublicKey() {
        return alipayPublicKey;
    }

    public void setAlipayPublicKey(String alipayPublicKey) {
        this.alipayPublicKey = alipayPublicKey;
    }
}
