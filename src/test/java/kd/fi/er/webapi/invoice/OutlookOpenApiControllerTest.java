package kd.fi.er.webapi.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DataStore;
import kd.fi.er.TestData;
import kd.fi.er.business.ai.service.dto.OutlookAuthCompleteModel;
import kd.fi.er.business.ai.service.dto.OutlookMailReadModel;
import kd.fi.er.business.ai.service.dto.OutlookMailSearchModel;

/** The Outlook jobs through their controller against the host's Outlook stand-in. */
class OutlookOpenApiControllerTest {
    private static final String SIGN_IN = "Not signed in to Outlook, please sign in first (/outlook/auth)";
    private static Server server;
    private final OutlookOpenApiController controller = new OutlookOpenApiController();

    @BeforeAll
    static void start() throws Exception {
        server = Host.start(0, "stubs/data/data.json");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
        String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/outlook-standin";
        TestData.config("outlook.authbaseurl", base + "/oauth2");
        TestData.config("outlook.graphbaseurl", base + "/v1.0");
        mail(15101, "Taxi invoice", "2025-03-03", true);
        mail(15102, "Taxi invoice", "2025-03-01", false);
        mail(15103, "Lunch", "2025-03-04", true);
    }

    private static void mail(long id, String subject, String time, boolean unread) {
        DataStore.save(TestData.object("outlook_message", id, "subject", subject, "sendername", "Sender " + id,
                "senderaddress", "s" + id + "@example.com", "receivedtime", time, "unread", unread, "body", "Body " + id));
    }

    private CustomApiResult<Map<String, Object>> signIn(int interval) {
        OutlookAuthCompleteModel model = new OutlookAuthCompleteModel();
        model.setDeviceCode((String) controller.outlookAuth().getData().get("deviceCode"));
        model.setInterval(interval);
        return controller.outlookAuthComplete(model);
    }

    private static String accessToken() {
        return DataStore.all("er_outlooktoken").get(0).getString("accesstoken");
    }

    private static OutlookMailSearchModel search(String keyword) {
        OutlookMailSearchModel model = new OutlookMailSearchModel();
        model.setKeyword(keyword);
        model.setScanCount(3);
        return model;
    }

    @Test
    void signInWaitsOutThePendingPollAndTheTokenRefreshes() {
        long start = System.currentTimeMillis();
        assertTrue(signIn(1).getStatus());
        assertTrue(System.currentTimeMillis() - start >= 1000);
        String first = accessToken();
        assertTrue(controller.refreshToken().getStatus());
        assertNotEquals(first, accessToken());
    }

    @Test
    void anExpiredCodeAndNoTokenAreRefused() {
        assertEquals(SIGN_IN, controller.refreshToken().getMessage());
        assertEquals(SIGN_IN, controller.readMails(new OutlookMailReadModel()).getMessage());
        System.setProperty("outlook.codeExpiresIn", "0");
        try {
            assertTrue(signIn(0).getMessage().contains("expired_token"));
        } finally {
            System.clearProperty("outlook.codeExpiresIn");
        }
        assertTrue(DataStore.all("er_outlooktoken").isEmpty());
    }

    @Test
    void mailsAreListedSearchedAndRead() {
        signIn(0);
        OutlookMailReadModel read = new OutlookMailReadModel();
        read.setCount(2);
        List<Map<String, Object>> latest = controller.readMails(read).getData();
        assertEquals("15103", latest.get(0).get("id"));
        assertEquals("15101", latest.get(1).get("id"));
        List<Map<String, Object>> found = controller.searchMail(search("TAXI")).getData();
        assertEquals(1, found.size());
        assertEquals("15101", found.get(0).get("id"));
        List<Map<String, Object>> content = controller.readMailContent(search("s15103@")).getData();
        assertEquals("Body 15103", content.get(0).get("body"));
    }
}
