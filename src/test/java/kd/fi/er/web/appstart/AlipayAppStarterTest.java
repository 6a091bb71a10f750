/*
 * Checks that AlipayAppStarter runs both without and with stored Alipay configuration, and that
 * AlipayMsgHandle stores each message id once. The first test reads AlipayMsgClient's private
 * messageHandler field by reflection to see which handler the starter registered for the
 * configured app id.
 */
package kd.fi.er.web.appstart;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.time.Duration;

import com.alipay.api.msg.AlipayMsgClient;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.TestData;
import kd.fi.er.business.task.alipay.AlipayMsgHandle;
import kd.fi.er.business.utils.alipay.AlipayConfigUtils;
import org.junit.jupiter.api.Test;

class AlipayAppStarterTest {

    @Test
    void startsWithoutAndWithConfiguration() throws Exception {
        TestData.reset();
        assertNull(AlipayConfigUtils.getAlipayConfig());
        // With no configuration, getAlipayConfig is null, and the starter must still return within
        // one second.
        assertTimeout(Duration.ofMillis(1000), () -> Host.runStarter(new AlipayAppStarter()));

        TestData.config("alipay.appid", "2021000000016001");
        TestData.config("alipay.privatekey", "private");
        TestData.config("alipay.publickey", "public");
        TestData.config("alipay.connector", "127.0.0.1:1");
        Host.runStarter(new AlipayAppStarter());
        Field handler = AlipayMsgClient.class.getDeclaredField("messageHandler");
        handler.setAccessible(true);
        // Asking getInstance for the same app id must return the very object the starter
        // registered on the client.
        assertSame(AlipayMsgHandle.getInstance("2021000000016001", null),
                handler.get(AlipayMsgClient.getInstance("2021000000016001")));
    }

    @Test
    void handlerRecordsEachMsgIdOnceUnderItsContext() {
        TestData.reset();
        // The handler is built with a context for TestData.USER, and the caller then signs in as
        // 16000, so the stored rows show which context the handler writes under.
        AlipayMsgHandle handle = AlipayMsgHandle.getInstance("2021000000016002", new RequestContext("test", TestData.USER));
        TestData.signIn(16000L);
        // Message m1 arrives twice and m2 once; only one row for m1 may exist, giving two rows in
        // total.
        handle.onMessage("alipay.open.test", "m1", "{\"n\":1}");
        handle.onMessage("alipay.open.test", "m1", "{\"n\":1}");
        handle.onMessage("alipay.open.test", "m2", "{\"n\":2}");
        DynamicObject[] rows = BusinessDataServiceHelper.load(AlipayMsgHandle.ENTITY, "*",
                new QFilter[]{new QFilter("msgid", "=", "m1")});
        assertEquals(1, rows.length);
        assertEquals("2021000000016002", rows[0].getString("appid"));
        assertEquals("{\"n\":1}", rows[0].getString("bizcontent"));
        // The creator is TestData.USER, the handler's own context, not the signed-in 16000, yet
        // afterwards the current user is still 16000.
        assertEquals(TestData.USER, rows[0].getDynamicObject("creator").getPkValue());
        assertEquals(2, BusinessDataServiceHelper.load(AlipayMsgHandle.ENTITY, "*", null).length);
        assertEquals(16000L, RequestContext.get().getCurrUserId());
    }
}
