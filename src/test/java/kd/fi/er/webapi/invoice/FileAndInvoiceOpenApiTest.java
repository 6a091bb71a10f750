/*
 * Tests file upload and delete, binding an uploaded file to a bill's attachment panel, and the
 * invoice controller's recognize, check, query, mapping and special-type endpoints. Test invoices
 * are JSON documents sent as base64 files. A file whose content is not an invoice is sorted as an
 * attachment or a failure, and "%%", which is not valid base64, is expected to fail at upload.
 * setUp saves 9001 (BI-TRIP, trip, train and flight) and 9003 (BI-OFFICE, daily, vat_normal).
 */
package kd.fi.er.webapi.invoice;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.FileServiceHelper;
import kd.fi.er.TestData;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.dto.*;
import kd.fi.er.webapi.attachment.AttachmentOpenApiController;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FileAndInvoiceOpenApiTest {
    private final InvoiceOpenApiController invoices = new InvoiceOpenApiController();

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.save("er_bizitem", 9001L, "number", "BI-TRIP", "enable", true, "specialbill", "trip", "invoicetypes", "train,flight");
        TestData.save("er_bizitem", 9003L, "number", "BI-OFFICE", "enable", true, "specialbill", "daily", "invoicetypes", "vat_normal");
    }

    /**
     * Single quotes become double quotes, so no value in these bodies may contain a quote.
     */
    private static <T> T json(String body, Class<T> type) {
        return JSON.parseObject(body.replace('\'', '"'), type);
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String file(String name, String content) {
        return "{'fileName':'" + name + "','fileBase64':'" + b64(content) + "'}";
    }

    /**
     * totalAmount is amount plus 10, so invoice("S1", "train", 100, 10) has total 110.
     */
    private static String invoice(String serialNo, String type, int amount, int tax) {
        return file(serialNo + ".json", "{\"serialNo\":\"" + serialNo + "\",\"invoiceType\":\"" + type
                + "\",\"totalAmount\":" + (amount + 10) + ",\"amount\":" + amount + ",\"taxAmount\":" + tax + "}");
    }

    /**
     * Wraps the files in a request with cost company 100, which the query test later compares
     * against.
     */
    private static BillInvoiceModel bill(String... files) {
        return json("{'costCompanyId':100,'fileList':[" + String.join(",", files) + "]}", BillInvoiceModel.class);
    }

    @Test
    void filesUploadAndDelete() {
        FileOpenApiController files = new FileOpenApiController();
        // Results come back per entry in order. "hello" is 5 bytes, and the "%%" entry fails
        // without failing the first.
        List<FileDTO> up = files.upload(JSON.parseArray(("[" + file("a.txt", "hello") + ",{'fileName':'b','fileBase64':'%%'}]")
                .replace('\'', '"'), FileUploadModel.class)).getData();
        assertEquals(5L, up.get(0).getFileSize());
        assertEquals("hello", new String(FileServiceHelper.download(up.get(0).getFileUrl()), StandardCharsets.UTF_8));
        assertFalse(up.get(1).getSuccess());
        List<FileDeleteModel> del = JSON.parseArray("[{\"fileUrl\":\"" + up.get(0).getFileUrl() + "\"}]", FileDeleteModel.class);
        assertTrue(files.delete(del).getData().get(0).getSuccess());
        // Deleting the same URL again fails, since the file is already gone.
        assertFalse(files.delete(del).getData().get(0).getSuccess());
    }

    @Test
    void uploadAndBindToTheBillPanelAndUnknownBill() {
        TestData.save("er_dailyreimbursebill", 9501L, "billno", "DR-1");
        // substring(1) drops the file JSON's opening brace, so fileName and fileBase64 become
        // top-level fields of the request.
        AttachmentUploadAndBindRequest req = json("{'entityNumber':'er_dailyreimbursebill','billId':9501,'attachmentPanelKey':'p1',"
                + file("photo.png", "png").substring(1), AttachmentUploadAndBindRequest.class);
        AttachmentOpenApiController controller = new AttachmentOpenApiController();
        assertTrue(controller.uploadAndBind(req).getStatus());
        DynamicObject[] bound = BusinessDataServiceHelper.load("er_attachment", "", new QFilter[]{new QFilter("billid", "=", 9501L)});
        assertEquals("photo.png", bound[0].getString("name"));
        assertEquals("p1", bound[0].getString("panel"));
        req.setBillId(9999L);
        // An unknown bill id is refused with error code 404.
        assertEquals("404", controller.uploadAndBind(req).getErrorCode());
    }

    @Test
    void uploadAndRecognizeSortsInvoicesAttachmentsAndFailures() {
        // The invoice, the plain note and the bad base64 file are expected in the invoice list,
        // the attachment list and the failed list respectively.
        UploadRecognizeResponse r = invoices.uploadRecognize(bill(invoice("S1", "train", 100, 10),
                file("note.txt", "just a photo"), "{'fileName':'x.pdf','fileBase64':'%%'}")).getData();
        assertEquals("S1", r.getInvoiceList().get(0).getInvoiceJson().getString("serialNo"));
        assertTrue(r.getInvoiceList().get(0).getInvoiceJson().getJSONArray("verifyResult").isEmpty());
        assertEquals("note.txt", r.getAttachmentList().get(0).getFileName());
        assertEquals(1, r.getUploadFailedList().size());
        r = invoices.uploadRecognize(bill(invoice("S1", "train", 100, 10))).getData();
        // Recognizing S1 a second time flags it with a "repeat" verify result.
        assertEquals("repeat", r.getInvoiceList().get(0).getInvoiceJson().getJSONArray("verifyResult").getJSONObject(0).getString("key"));
    }

    @Test
    void recognizeAnswersInvoicesAndFailedFiles() {
        // Unlike uploadRecognize, invoiceRecognize puts a non-invoice file in its failed list.
        InvoiceRecognizeResponse r = invoices.invoiceRecognize(bill(invoice("S2", "train", 1, 1), file("n.txt", "plain"))).getData();
        assertEquals(1, r.getInvoiceList().size());
        assertEquals("n.txt", r.getFailedList().get(0).getFileName());
    }

    @Test
    void checkAndQueryAnswerFromRecognizedInvoicesAndMissOthers() {
        // S1 and S2 differ only in taxAmount (10 against 3), and only S1 passes the check.
        invoices.uploadRecognize(bill(invoice("S1", "train", 100, 10), invoice("S2", "train", 100, 3)));
        List<InvoiceCheckResultDTO> checks = invoices.invoiceCheck(Arrays.asList(json("{'serialNos':['S1','S2','MISSING']}",
                BillInvoiceQueryModel.class))).getData();
        assertTrue(checks.get(0).getCheckStatus());
        assertFalse(checks.get(1).getCheckStatus());
        assertEquals("Invoice not found", checks.get(2).getMessage());
        // Only recognized serials are returned, so MISSING adds nothing.
        assertEquals(1, ((List<?>) invoices.invoiceQuery(json("{'serialNos':['S1','MISSING']}", BillInvoiceQueryModel.class)).getData()).size());
        // Bill 9502 refers to S2 through an expense entry's serialno, which is how the query by
        // entity and bill finds it.
        DynamicObject bill = TestData.object("er_dailyreimbursebill", 9502L);
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("serialno", "S2");
        DataStore.save(bill);
        BillInvoiceQueryModel byBill = json("{'entityId':'er_dailyreimbursebill','billId':9502}", BillInvoiceQueryModel.class);
        List<?> found = (List<?>) invoices.invoiceQuery(byBill).getData();
        assertEquals("S2", ((InvoiceRecognizeResultDTO) found.get(0)).getInvoiceJson().getString("serialNo"));
        // Cost company 555 differs from the 100 used at upload, so nothing is returned.
        byBill.setCostCompanyId(555L);
        assertTrue(((List<?>) invoices.invoiceQuery(byBill).getData()).isEmpty());
    }

    @Test
    void mappingItemsUnmappedTypeAndServiceFailure() {
        invoices.uploadRecognize(bill(invoice("S1", "vat_normal", 1, 1), invoice("S2", "train", 1, 1), invoice("S3", "parking", 1, 1)));
        InvoiceMappingItemQueryModel q = json("{'serialNos':['S1','S2','S3'],'applierId':1001,'companyId':100}", InvoiceMappingItemQueryModel.class);
        List<InvoiceMappingItemResultDTO> mapped = invoices.queryMappingItems(q).getData();
        assertEquals(9003L, mapped.get(0).getBizItems().get(0).getBizItemId());
        // Here a train invoice maps to the service's default trip standard type, not to 9001;
        // parking maps to nothing and yields an empty list.
        assertEquals(InvoiceOpenApiService.DEFAULT_STANDARD_TYPE_TRIP, mapped.get(1).getBizItems().get(0).getBizItemId());
        assertTrue(mapped.get(2).getBizItems().isEmpty());
        q.setApplierId(4242L);
        assertTrue(invoices.queryMappingItems(q).getMessage().contains("unknown applier"));
        // Of S1 (vat_normal) and S2 (train), only S2 has a trip item, so the single result is
        // 9001.
        List<BizItemDTO> trip = invoices.mappingTripItems(json("{'serialNos':['S1','S2'],'applierId':1001}", TripBizItemQueryModel.class)).getData();
        assertEquals(9001L, trip.get(0).getBizItemId());
        assertEquals(1, trip.size());
    }

    @Test
    void bizItemSpecialTypes() {
        List<BizItemSpecialTypeResultDTO> types = invoices.queryBizItemSpecialTypes(Arrays.asList("BI-TRIP", "BI-NONE")).getData();
        assertEquals("trip", types.get(0).getSpecialBillType());
        // An unknown number still gets its own result, with a null bizItemId.
        assertNull(types.get(1).getBizItemId());
    }
}
