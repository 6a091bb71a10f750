/*
 * At application start, reads the Alipay configuration and, when an app ID is present and the
 * message client for it is not yet connected, sets that client's endpoint, RSA2 keys, message
 * handler and worker pool, then connects it. Every failure is logged rather than thrown, so
 * startup continues without a connection.
 */
package kd.fi.er.web.appstart;

import com.alipay.api.msg.AlipayMsgClient;

import kd.bos.context.RequestContext;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.task.alipay.AlipayMsgHandle;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.alipay.AlipayConfigUtils;
import kd.fi.er.common.model.alipay.AlipayConfigBean;

import org.apache.commons.lang.StringUtils;

public class AlipayAppStarter implements AppStarter {
    private static final Log logger = LogFactory.getLog(AlipayAppStarter.class);

    @Override
    public void start() {
        logger.info("AlipayAppStarter start");
        try {
            AlipayConfigBean alipayConfigBean = AlipayConfigUtils.getAlipayConfig();
            // A missing config or a blank app ID ends start-up here with no connection attempt.
            if (alipayConfigBean == null || StringUtils.isBlank(alipayConfigBean.getAppId())) {
                logger.info("AlipayAppStarter: appId为空，配置未就绪，等待定时任务AlipayConnectRetryTask重试连接");
                return;
            }

            // The client is looked up per app ID, so a second start reuses a connected client
            // instead of reconnecting.
            AlipayMsgClient alipayMsgClient = AlipayMsgClient.getInstance(alipayConfigBean.getAppId());
            if (alipayMsgClient.isConnected()) {
                logger.info("AlipayAppStarter: AlipayMsgClient已连接");
                return;
            }

            alipayMsgClient.setConnector(StringUtils.defaultIfBlank(ErStdConfig.get("alipay.connector"), "openchannel.alipay.com"));
            alipayMsgClient.setSecurityConfig("RSA2",
                    alipayConfigBean.getPrivateKey(),
                    alipayConfigBean.getAlipayPublicKey());

            // The handler is bound to the app ID and to the request context of the thread running
            // start().
            alipayMsgClient.setMessageHandler(AlipayMsgHandle.getInstance(alipayConfigBean.getAppId(), RequestContext.get()));
            alipayMsgClient.setBizThreadPoolCoreSize(16);
            alipayMsgClient.setBizThreadPoolMaxSize(32);
            alipayMsgClient.connect();
            logger.info("AlipayAppStarter: connect结果={}", alipayMsgClient.isConnected());
        } catch (Exception e) {
            logger.error("AlipayAppStarter: 启动连接异常，等待定时任务重试", e);
        }
    }
}
