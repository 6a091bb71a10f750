/*
 * Records incoming Alipay messages as er_alipaymsg rows, one handler per app ID. Each message runs
 * under the request context the handler was built with, and the caller's context is restored
 * afterwards; a message whose app ID and message ID are already stored is only logged.
 */
package kd.fi.er.business.task.alipay;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alipay.api.msg.MsgHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 支付宝消息处理器：每个应用 ID 一个，在创建时给定的请求上下文中运行，
 * 每条消息（应用 ID、接口、消息 ID、内容、时间）按消息 ID 只记录一次（er_alipaymsg）并写日志。
 */
public class AlipayMsgHandle implements MsgHandler {
    private static final Log logger = LogFactory.getLog(AlipayMsgHandle.class);
    private static final Map<String, AlipayMsgHandle> INSTANCES = new ConcurrentHashMap<>();
    public static final String ENTITY = "er_alipaymsg";

    private final String appId;
    private final RequestContext requestContext;

    private AlipayMsgHandle(String appId, RequestContext requestContext) {
        this.appId = appId;
        this.requestContext = requestContext;
    }

    /**
     * Only the first call for an app ID builds a handler; later calls return that handler, still
     * holding its first context, and ignore the context they pass.
     */
    public static AlipayMsgHandle getInstance(String appId, RequestContext requestContext) {
        return INSTANCES.computeIfAbsent(appId, key -> new AlipayMsgHandle(key, requestContext));
    }

    public void onMessage(String msgApi, String msgId, String bizContent) {
        // Kept so the calling thread gets its own context back in the finally block, whether the
        // message is saved, skipped as a duplicate, or throws.
        RequestContext previous = RequestContext.get();
        RequestContext.set(requestContext);
        try {
            logger.info("AlipayMsgHandle: appId={}, msgApi={}, msgId={}, bizContent={}", appId, msgApi, msgId, bizContent);
            // Locks on this handler, so the lookup and save for one app ID run one at a time in
            // this process, and two deliveries of one message cannot both pass the check.
            synchronized (this) {
                QFilter filter = new QFilter("appid", "=", appId).and(new QFilter("msgid", "=", msgId));
                if (BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{filter}).length > 0) {
                    logger.info("AlipayMsgHandle: 重复消息已忽略, msgId={}", msgId);
                    return;
                }
                DynamicObject msg = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                msg.set("appid", appId);
                msg.set("msgapi", msgApi);
                msg.set("msgid", msgId);
                msg.set("bizcontent", bizContent);
                msg.set("createtime", new Date());
                // The creator is the user of the handler's context set above, not the caller's.
                msg.set("creator", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
                SaveServiceHelper.save(new DynamicObject[]{msg});
            }
        } finally {
            RequestContext.set(previous);
        }
    }
}
