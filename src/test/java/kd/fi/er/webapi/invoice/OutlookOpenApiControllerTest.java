/*
 * Drives the controller's mail jobs end to end over HTTP against a host started once on a free
 * port, whose authorization and graph base URLs are written into the config before each test. Each
 * test starts from reset data holding three mails, one of them with a JSON attachment. Sign-in
 * goes through the device-code flow, outlookAuth then outlookAuthComplete, and stores a token row
 * that the later mail calls depend on. The tests cover token polling and refresh, refusal without
 * a token or with an expired code, listing, searching and reading mails with invoice recognition
 * of attachments, and copying files between file-service URLs.
 */
package kd.fi.er.webapi.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.FileServiceHelper;
import kd.fi.er.TestData;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResultDTO;
import kd.fi.er.business.ai.service.dto.OutlookAuthCompleteModel;
import kd.fi.er.business.ai.service.dto.OutlookDownloadModel;
import kd.fi.er.business.ai.service.dto.OutlookFileDownloadModel;
import kd.fi.er.business.ai.service.dto.OutlookFileUploadModel;
import kd.fi.er.business.ai.service.dto.OutlookMailReadModel;
import kd.fi.er.business.ai.service.dto.OutlookMailSearchModel;

/** The Outlook jobs through their controller against the host's Outlook stand-in. */
class OutlookOpenApiControllerTest {
    private static Server server;
    private final OutlookOpenApiController controller = new OutlookOpenApiController();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server choose a free port; setUp reads the real port back from the first
        // connector so the configured base URLs point at it.
        server = Host.start(0, "stubs/data/data.json");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @BeforeEach
    void setUp() {
        // Resetting first leaves no token row, so each test must sign in itself, and the refusal
        // test relies on that empty token table.
        TestData.reset();
        String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/outlook-standin";
        TestData.config("outlook.authbaseurl", base + "/oauth2");
        TestData.config("outlook.graphbaseurl", base + "/v1.0");
        // Mail 15101 is an unread taxi mail with an attachment, 15102 a read taxi mail received
        // earliest, and 15103 an unread lunch mail received latest.
        DynamicObject taxi = mail(15101, "Taxi invoice", "2025-03-03", true);
        DynamicObject attachment = taxi.getDynamicObjectCollection("attachments").addNew();
        attachment.set("name", "t.json");
        attachment.set("content", "{\"serialNo\": \"S15101\"}");
        // mail() has already saved the object, so it is saved again here to keep the attachment
        // row added afterwards.
        DataStore.save(taxi);
        mail(15102, "Taxi invoice", "2025-03-01", false);
        mail(15103, "Lunch", "2025-03-04", true);
    }

    private static DynamicObject mail(long id, String subject, String time, boolean unread) {
        return TestData.save("outlook_message", id, "subject", subject, "senderaddress", "s" + id + "@example.com",
                "receivedtime", time, "unread", unread, "body", "Body " + id);
    }

    /**
     * Takes the device code from outlookAuth's data and hands it back with the polling interval in
     * seconds; the completion message is "success" or an error text.
     */
    private String signIn(int interval) {
        OutlookAuthCompleteModel model = new OutlookAuthCompleteModel();
        model.setDeviceCode((String) controller.outlookAuth().getData().get("deviceCode"));
        model.setInterval(interval);
        return controller.outlookAuthComplete(model).getMessage();
    }

    private static String accessToken() {
        // Reads the first stored token row, so a sign-in must have happened before this is called.
        return DataStore.all("er_outlooktoken").get(0).getString("accesstoken");
    }

    @Test
    void signInWaitsOutThePendingPollAndTheTokenRefreshes() {
        long start = System.currentTimeMillis();
        // With a one-second interval the completion takes at least one interval before the code is
        // granted, hence the elapsed time of at least 1000 ms.
        assertEquals("success", signIn(1));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        String first = accessToken();
        assertTrue(controller.refreshToken().getStatus());
        // A refresh must replace the stored access token, not just report success.
        assertNotEquals(first, accessToken());
    }

    @Test
    void anExpiredCodeAndNoTokenAreRefused() {
        // After the reset no token exists, so both refresh and reading mails are refused with the
        // sign-in hint.
        assertTrue(controller.refreshToken().getMessage().contains("sign in first"));
        assertTrue(controller.readMails(new OutlookMailReadModel()).getMessage().contains("sign in first"));
        // This property makes the device code expire after 0 seconds, and with interval 0 the
        // first poll meets the expired code; it is cleared in finally so the other tests get the
        // normal expiry.
        System.setProperty("outlook.codeExpiresIn", "0");
        try {
            assertTrue(signIn(0).contains("expired_token"));
        } finally {
            System.clearProperty("outlook.codeExpiresIn");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void mailsAreListedSearchedReadAndTheirInvoicesRecognized() {
        signIn(0);
        OutlookMailReadModel read = new OutlookMailReadModel();
        read.setCount(2);
        // Mails come newest first by received time, 15103 and then 15101, so count 2 leaves out
        // 15102, the oldest.
        List<Map<String, Object>> latest = controller.readMails(read).getData();
        assertEquals(Arrays.asList("15103", "15101"), Arrays.asList(latest.get(0).get("id"), latest.get(1).get("id")));
        OutlookMailSearchModel search = new OutlookMailSearchModel();
        // The uppercase keyword still finds exactly one mail, 15101, whose body readMailContent
        // returns for the same search.
        search.setKeyword("TAXI");
        assertEquals(1, controller.searchMail(search).getData().size());
        assertEquals("Body 15101", controller.readMailContent(search).getData().get(0).get("body"));
        OutlookDownloadModel collect = new OutlookDownloadModel();
        // Here the keyword is the start of a sender address; recognition reads the attachment's
        // JSON content, so the invoice carries its serialNo.
        collect.setKeyword("s15101@");
        Map<String, Object> row = controller.collectAndRecognizeInvoices(collect).getData().get(0);
        assertEquals("S15101", ((List<InvoiceRecognizeResultDTO>) row.get("invoices")).get(0).getInvoiceJson().getString("serialNo"));
    }

    @Test
    void aUrlThatFailsBesideOneThatLoads() {
        // The second URL puts an x after the /fileservice/ segment, so it names no stored file.
        String url = FileServiceHelper.upload("a.txt", "abc".getBytes());
        OutlookFileDownloadModel model = new OutlookFileDownloadModel();
        model.setUrls(Arrays.asList(url, url.replace("/fileservice/", "/fileservice/x")));
        // Rows come back in URL order: the first carries a new fileUrl holding the same bytes, and
        // the failing second one is marked success false without spoiling the first.
        List<Map<String, Object>> rows = controller.downloadAndUploadFiles(model).getData();
        assertEquals("abc", new String(FileServiceHelper.download((String) rows.get(0).get("fileUrl"))));
        assertEquals(false, rows.get(1).get("success"));
        // Each file entry is a map with url and fileName, and the copy is stored under the given
        // name b.txt rather than the source's a.txt.
        OutlookFileUploadModel named = new OutlookFileUploadModel();
        named.setFiles(Arrays.asList(new HashMap<>()));
        named.getFiles().get(0).put("url", url);
        named.getFiles().get(0).put("fileName", "b.txt");
        assertEquals("b.txt", FileServiceHelper.getFileName((String) controller.uploadFileByUrl(named).getData().get(0).get("fileUrl")));
    }
}
