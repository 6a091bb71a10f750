package kd.fi.er.business.task.alipay;

import com.alipay.api.msg.MsgHandler;
import kd.bos.context.RequestContext;

public class AlipayMsgHandle implements MsgHandler {

    public static AlipayMsgHandle getInstance(String appId, RequestContext requestContext) {
        throw new UnsupportedOperationException();
    }

    public void onMessage(String msgApi, String msgId, String bizContent) {
        throw new UnsupportedOperationException();
    }
}
