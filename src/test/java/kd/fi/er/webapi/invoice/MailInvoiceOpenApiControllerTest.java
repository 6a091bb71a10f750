/*
 * Runs the mail invoice controller against a local mail server started once for the class, with
 * one mailbox of three messages: one carrying an invoice JSON attachment and a photo, one with a
 * link in its text, and one unrelated. setUp resets TestData and registers provider 14001 of type
 * "local" at that server's port without SSL, which saveConfig and the login use. The tests move
 * through saving a config, testing the connection, scanning, listing recorded mails and files, and
 * converting a file into a billing pool record.
 */
package kd.fi.er.webapi.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.LocalMailServer;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.DataStore;
import kd.fi.er.TestData;
import kd.fi.er.common.mailinvoice.dto.MailCandidateDTO;
import kd.fi.er.common.mailinvoice.dto.MailPoolAttachmentBindRequest;
import kd.fi.er.common.mailinvoice.dto.MailScanRequestDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolResultDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolRequestDTO;

/** Mailbox configs, login, scan with scoring, and the recorded mails and files, against GreenMail. */
class MailInvoiceOpenApiControllerTest {
    private static int port;
    private final MailInvoiceOpenApiController controller = new MailInvoiceOpenApiController();

    @BeforeAll
    static void startMailServer() throws Exception {
        // The port that start returns is the one setUp writes into the provider record.
        port = LocalMailServer.start(JSON.parseObject("{port: 0, users: [{email: 'a@test.local', password: 'pw', messages: ["
                + "{from: 'bill@fapiao.test', subject: 'Invoice 1', text: 'your invoice', attachments: [{name: 'i.json', content: '{serialNo: \"M-1\", invoiceType: \"taxi\", totalAmount: 10, amount: 10, taxAmount: 0}'},"
                + " {name: 'photo.png', content: 'x'}]},"
                + "{from: 'shop@test', subject: 'Shipped', text: 'get it at http://127.0.0.1/x/invoice.pdf'},"
                + "{from: 'bob@test', subject: 'Lunch', text: 'noon'}]}]}"));
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.save("er_mailprovider", 14001L, "type", "local", "imaphost", "127.0.0.1", "imapport", (long) port, "ssl", false);
    }

    /**
     * Returns the saved config id, or null when the config is rejected.
     */
    private Long save(String type, String address, String credential) {
        return controller.saveConfig(map("providerType", type, "emailAddress", address, "credential", credential)).getData();
    }

    /**
     * Reads arguments as key, value pairs; an odd count reads past the end at pairs[i + 1] and
     * throws.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void configIsSavedOncePerAddressTestedAndDisabled() {
        assertEquals("local", controller.providers().getData().get(0).get("type"));
        Long id = save("local", "A@test.local", "pw");
        // Addresses are expected to match case-insensitively, so the same id comes back. An
        // unknown provider type or a blank address returns null.
        assertEquals(id, save("local", "a@test.local", "pw"));
        assertEquals(null, save("none", "a@test.local", "pw"));
        assertEquals(null, save("local", " ", "pw"));
        assertTrue(controller.testConnection(map("configId", id)).getStatus());
        String auth = JSON.toJSONString(controller.checkAuth().getData());
        // checkAuth is expected to show the address and a department, but never the credential
        // "pw".
        assertTrue(auth.contains("a@test.local") && auth.contains("Finance Department") && !auth.contains("pw"), auth);
        assertTrue(controller.disableConfig(map("configId", id)).getStatus());
        // Once the config is disabled, checkAuth fails with the message checked here.
        assertEquals("未授权。", controller.checkAuth().getMessage());
    }

    @Test
    void wrongCredentialFailsTheLoginAndAnUnknownPoolIsRefused() {
        save("local", "a@test.local", "bad");
        // The connection is tested by address instead of configId, and the wrong credential
        // surfaces as a login failure.
        CustomApiResult<String> result = controller.testConnection(map("emailAddress", "a@test.local"));
        assertFalse(result.getStatus());
        assertTrue(result.getMessage().contains("LOGIN failed"), result.getMessage());
        MailPoolAttachmentBindRequest bind = new MailPoolAttachmentBindRequest();
        bind.setPoolId(5L);
        bind.setAttachmentFileUrls(Collections.singletonList("http://127.0.0.1/f"));
        // Pool 5 does not exist yet, so binding is refused; after it is saved, the attachment row
        // points at billid 5.
        assertFalse(controller.bindAttachmentToPool(bind).getStatus());
        TestData.save("er_billingpool", 5L);
        assertTrue(controller.bindAttachmentToPool(bind).getStatus());
        assertEquals(5L, DataStore.all("er_attachment").get(0).getLong("billid"));
    }

    @Test
    void scanScoresAndRecordsInvoiceMailsOnceAndListsThem() {
        Long configId = save("local", "a@test.local", "pw");
        List<MailCandidateDTO> found = controller.scan(new MailScanRequestDTO()).getData();
        assertEquals(1, found.size());
        // Only the invoice mail qualifies, with score 80, and only one of its two attachments is
        // listed as a file.
        assertEquals(80, found.get(0).getScore());
        assertEquals(1, found.get(0).getFiles().size());
        // A second scan returns the same mail marked as not newly found and adds no second record.
        assertFalse(controller.scan(new MailScanRequestDTO()).getData().get(0).isNewlyFound());
        assertEquals(1, DataStore.all("er_mailrecord").size());

        assertEquals(0, controller.listProcessed(map("emailConfigId", configId, "minScore", 81)).getData().size());
        assertEquals(0, controller.listProcessed(map("statusList", "1,2")).getData().size());
        Map<String, Object> record = controller.listProcessed(map("minScore", "80", "includeFiles", true,
                "statusList", "0, 1")).getData().get(0);
        assertEquals(1, ((List<?>) record.get("files")).size());
        Map<String, Object> query = map("mailRecordId", record.get("recordId"), "statusList", "0");
        assertEquals("i.json", controller.listFiles(query).getData().get(0).get("fileName"));
        MailToPoolRequestDTO convert = new MailToPoolRequestDTO();
        // Of the real file id and the unknown id 5, only the second conversion fails.
        convert.setFileIds(Arrays.asList((Long) found.get(0).getFiles().get(0).get("fileId"), 5L));
        List<MailToPoolResultDTO> converted = controller.convertToPool(convert).getData();
        assertFalse(converted.get(1).isSuccess());
        query.put("statusList", "1");
        // After conversion the file is listed under status 1 with its pool id, and the pool record
        // carries the invoice's serial M-1.
        assertEquals(converted.get(0).getPoolId(), controller.listFiles(query).getData().get(0).get("poolId"));
        assertEquals("M-1", DataStore.load("er_billingpool", converted.get(0).getPoolId()).getString("serialno"));
        assertEquals(converted.get(0).getPoolId(), DataStore.all("er_attachment").get(0).getLong("billid"));
        // Signed in as another user, listing this record's files fails.
        TestData.signIn(2002L);
        assertFalse(controller.listFiles(query).getStatus());
    }
}
