/*
 * Tests how recognized invoices are grouped into reimbursement bills, the classifyPrepare lookup,
 * smart reimbursement onto a saved bill or an open form page, and BillType.resolve. setUp saves
 * two trip biz items (train 9001, flight 11002) and two items without a special bill type that
 * accept vat_normal, one of them named "Client dinner". Most results are serialized to JSON and
 * matched with a regex, so the assertions also fix the order of groups and serial numbers.
 */
package kd.fi.er.webapi.invoice;

import static kd.fi.er.formplugin.openapi.SmartReimburseHelper.BillType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import com.alibaba.fastjson.JSON;

import kd.fi.er.TestData;
import kd.fi.er.business.ai.service.classify.ClassifyPrepareRequest;
import kd.fi.er.business.ai.service.dto.*;
import kd.fi.er.business.servicehelper.FormViewHelper;
import kd.fi.er.webapi.reimburse.ReimBillOpenApiController;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClassifyAndSmartReimburseTest {
    private final InvoiceOpenApiController invoices = new InvoiceOpenApiController();

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.save("er_bizitem", 9001L, "enable", true, "specialbill", "trip", "invoicetypes", "train");
        TestData.save("er_bizitem", 11002L, "enable", true, "specialbill", "trip", "invoicetypes", "flight");
        TestData.save("er_bizitem", 9003L, "enable", true, "invoicetypes", "vat_normal");
        TestData.save("er_bizitem", 11001L, "enable", true, "invoicetypes", "vat_normal", "name", "Client dinner");
    }

    /**
     * Invoice i gets serial S<i>, total 100+i and tax 3. substring(1) drops the leading comma;
     * with no types it is called on an empty string and throws.
     */
    private UploadRecognizeAndClassifyRequest upload(String... types) {
        String files = "";
        for (int i = 0; i < types.length; i++) {
            String json = "{\"serialNo\":\"S" + i + "\",\"invoiceType\":\"" + types[i] + "\",\"totalAmount\":" + (100 + i) + ",\"taxAmount\":3}";
            files += ",{\"fileName\":\"f\",\"fileBase64\":\"" + Base64.getEncoder().encodeToString(json.getBytes()) + "\"}";
        }
        UploadRecognizeAndClassifyRequest r = JSON.parseObject("{\"billInvoice\":{\"applierId\":1001,\"costCompanyId\":100,\"fileList\":["
                + files.substring(1) + "]}}", UploadRecognizeAndClassifyRequest.class);
        invoices.uploadRecognize(r.getBillInvoice());
        return r;
    }

    @Test
    void classifyGroupsTripTogetherAndFollowsTheHint() {
        // Totals are S0 100, S1 101, S2 102, S3 103 and S4 104. The trip group expects S0+S2 =
        // 202, the vat_normal group S1+S3 = 204, and parking S4 is left unmatched.
        UploadRecognizeAndClassifyRequest req = upload("train", "vat_normal", "flight", "vat_normal", "parking");
        // The hint is expected to choose 11001, named "Client dinner", over 9003 for the
        // vat_normal group.
        req.setExpenseHint("dinner");
        String r = JSON.toJSONString(invoices.uploadRecognizeAndClassify(req).getData().getClassifyResult());
        assertTrue(r.matches(".*9001,.*tripreimbursebill\",\"amount\":202,\"serialNos\":\\[\"S0\",\"S2\"].*11001,.*dailyreimbursebill\","
                + "\"amount\":204,\"serialNos\":\\[\"S1\",\"S3\"].*unmatched\":\\[\\{\"serialNo\":\"S4\".*"), r);
        ClassifyPrepareRequest prepare = new ClassifyPrepareRequest();
        // S1 is expected to map to 9003, and NOPE to come back with "Invoice not found" instead of
        // failing the call.
        prepare.setSerialNos(Arrays.asList("S1", "NOPE"));
        r = JSON.toJSONString(invoices.classifyPrepare(prepare).getData());
        assertTrue(r.matches(".*bizItemId\":9003.*NOPE\",\"message\":\"Invoice not found.*"), r);
    }

    /**
     * Only one of billId and pageId is given per call. The helper returns the result data as JSON
     * text for matching.
     */
    private static String smart(Long billId, String pageId, String serialNo) {
        SmartReimburseModel m = JSON.parseObject("{\"entityId\":\"er_dailyreimbursebill\",\"serialNos\":[\"" + serialNo + "\"]}", SmartReimburseModel.class);
        m.setBillId(billId);
        m.setPageId(pageId);
        return JSON.toJSONString(new ReimBillOpenApiController().smartReimburse(m).getData());
    }

    @Test
    void smartReimburseOnSavedBillAndOpenPage() {
        upload("vat_normal", "train");
        TestData.save("er_dailyreimbursebill", 11101L, "billstatus", "A", "applier", TestData.ref("bos_user", TestData.USER));
        // With no hint, S0 (vat_normal, total 100, tax 3) is expected under 9003 with expense 100
        // and tax 3.
        String r = smart(11101L, null, "S0");
        assertTrue(r.matches(".*success\":true.*bizItemId\":9003.*expenseAmount\":100,\"taxAmount\":3.*"), r);
        // Repeated and unknown serials are reported inside the data, while an unknown bill id
        // (99999) fails the whole call.
        assertTrue(smart(11101L, null, "S0").contains("S0 (already on a bill)"));
        assertTrue(smart(11101L, null, "NOPE").contains("NOPE (unknown)"));
        assertFalse(new ReimBillOpenApiController().smartReimburse(JSON.parseObject(
                "{\"billId\":99999,\"entityId\":\"er_dailyreimbursebill\",\"serialNos\":[\"S0\"]}", SmartReimburseModel.class)).getStatus());
        // The page is a new, unsaved trip bill. S1 is a train invoice, so it maps to 9001 and the
        // bill shows status A.
        String pageId = FormViewHelper.openNewBill("er_tripreimbursebill", null);
        assertTrue(smart(null, pageId, "S1").matches(".*billStatus\":\"A\".*bizItemId\":9001.*"));
    }

    @Test
    void billTypeResolveByEntityAndBizItem() {
        // Expected results: the entity alone gives its type; 9001 gives trip through its special
        // bill; 11001, with none, gives daily. A trip item on a daily bill, an apply bill, or no
        // input at all each give null.
        assertEquals(Arrays.asList(DAILY_REIMBURSE, TRIP_REIMBURSE, DAILY_REIMBURSE, null, null, null),
                Arrays.asList(resolve("er_dailyreimbursebill", null), resolve(null, 9001L), resolve(null, 11001L),
                        resolve("er_dailyreimbursebill", 9001L), resolve("er_dailyapplybill", null), resolve(null, null)));
    }
}
