/*
 * Tests the invoice controller's billing pool flow. Files are uploaded and recognized, the
 * recognized invoices are turned into pool records, and those records are then queried, clarified,
 * audited and drawn into reimbursement bills. Test invoices are small JSON documents sent as
 * base64 files and looked up afterwards by serialNo. setUp registers a CNY currency, a trip biz
 * item 9001 that accepts train invoices and a daily biz item 9003 that accepts vat_normal. It also
 * turns on the snapshot option, whose output the reimburse test reads through getBillSnapshot.
 */
package kd.fi.er.webapi.invoice;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.FileServiceHelper;
import kd.fi.er.TestData;
import kd.fi.er.business.ai.service.dto.*;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BillingPoolOpenApiTest {
    private final InvoiceOpenApiController invoices = new InvoiceOpenApiController();

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.save("bd_currency", 1L, "number", "CNY");
        TestData.save("er_bizitem", 9001L, "enable", true, "specialbill", "trip", "invoicetypes", "train");
        TestData.save("er_bizitem", 9003L, "enable", true, "specialbill", "daily", "invoicetypes", "vat_normal");
        TestData.config("poolintoreimburse.savesnapshot", "true");
    }

    /**
     * Every single quote is swapped for a double quote so request bodies can be written inline,
     * which means no value may contain a quote of its own.
     */
    private static <T> T json(String body, Class<T> type) {
        return JSON.parseObject(body.replace('\'', '"'), type);
    }

    /**
     * Builds one fileList entry whose base64 content is the UTF-8 bytes of the given text.
     */
    private static String file(String name, String content) {
        return "{'fileName':'" + name + "','fileBase64':'" + Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)) + "'}";
    }

    /**
     * The file is named after the serial number and its taxAmount is always 1, so only the total
     * varies between invoices.
     */
    private static String invoice(String serialNo, String type, int total) {
        return file(serialNo + ".json", "{\"serialNo\":\"" + serialNo + "\",\"invoiceType\":\"" + type + "\",\"totalAmount\":" + total + ",\"taxAmount\":1}");
    }

    /**
     * Uploads with cost company 100 and discards the result. Later pool calls rely on the
     * recognized invoices being stored by serialNo.
     */
    private void recognize(String... files) {
        invoices.uploadRecognize(json("{'costCompanyId':100,'fileList':[" + String.join(",", files) + "]}", BillInvoiceModel.class));
    }

    /**
     * The tests read the returned list by index, expecting one entry per requested item in request
     * order, failed items included.
     */
    private List<InvoiceToPoolResultDTO.PoolInfoDTO> pool(String items) {
        return invoices.transformToPool(json("{'invoiceItems':" + items + "}", InvoiceToPoolReqModel.class)).getData().getPoolList();
    }

    @Test
    void createQueryClarifyUpdateAndAuditEachRecord() {
        recognize(invoice("S1", "train", 100), invoice("S2", "vat_normal", 50));
        // S2 has no bizItemId, so it is pooled without one and waits for clarification; NONE was
        // never recognized, so its entry fails.
        List<InvoiceToPoolResultDTO.PoolInfoDTO> pools = pool("[{'serialNo':'S1','bizItemId':9001},{'serialNo':'S2'},{'serialNo':'NONE'}]");
        assertEquals(100, pools.get(0).getOriBalanceAmount().intValue());
        assertFalse(pools.get(2).getSuccess());
        Long p1 = pools.get(0).getPoolId(), p2 = pools.get(1).getPoolId();
        // Only S1 and S2 have pool records, so NONE adds nothing to the result.
        assertEquals(2, invoices.queryPool(json("{'serialNos':['S1','S2','NONE']}", PoolQueryReqModel.class)).getData().size());
        assertEquals(p2, invoices.queryPoolForClarify(new BillingPoolClarifyQueryReqModel()).getData().get(0).getPoolId());
        // p2 still lacks a biz item, so it cannot be audited yet.
        assertFalse(invoices.auditPool(json("{'poolIds':[" + p2 + "]}", BillingPoolAuditReqModel.class)).getStatus());
        // Biz item 4242 was never saved and is refused. 9003 accepts vat_normal, so setting it
        // succeeds and removes p2 from the clarify list.
        assertFalse(invoices.updatePoolBizItem(json("{'poolId':" + p2 + ",'bizItemId':4242}", BillingPoolUpdateBizItemReqModel.class)).getStatus());
        assertTrue(invoices.updatePoolBizItem(json("{'poolId':" + p2 + ",'bizItemId':9003}", BillingPoolUpdateBizItemReqModel.class)).getStatus());
        assertTrue(invoices.queryPoolForClarify(new BillingPoolClarifyQueryReqModel()).getData().isEmpty());
        // The ids p1, 77 (unknown) and p1 again each get their own result in order. The repeat is
        // reported as already audited rather than failing the whole batch.
        List<BillingPoolAuditResultDTO> audit = invoices.auditPool(json("{'poolIds':[" + p1 + ",77," + p1 + "]}", BillingPoolAuditReqModel.class)).getData();
        assertTrue(audit.get(0).getSuccess());
        assertFalse(audit.get(1).getSuccess());
        assertTrue(audit.get(2).getMessage().contains("already audited"));
    }

    @Test
    void reimburseFromPoolDrawsApplyBillAndUsesUpTheBalance() {
        // Both apply bills are in status C, holding 30 and 200.
        TestData.save("er_dailyapplybill", 10002L, "billno", "A1", "billstatus", "C", "totalamount", 30);
        TestData.save("er_dailyapplybill", 10003L, "billno", "A2", "billstatus", "C", "totalamount", 200);
        recognize(invoice("S1", "train", 100), invoice("S2", "train", 50));
        Long p1 = pool("[{'serialNo':'S1','bizItemId':9001}]").get(0).getPoolId();
        BillingPoolReimburseReqModel req = json("{'billingPoolIds':[" + p1 + "],'targetEntityId':'er_dailyreimbursebill','applyBillRefs':[{'billId':10002},{'billId':10003}]}",
                BillingPoolReimburseReqModel.class);
        // Pool 100 draws all 30 from A1, the bill totals 100, and the pool balance drops to 0.
        BillingPoolReimburseResultDTO dto = invoices.billingPoolToReimburse(req).getData();
        assertEquals(30, ((Number) dto.getDrawApplyResults().get(0).get("drawAmount")).intValue());
        assertEquals(true, dto.getSubmitValidate().get("success"));
        assertEquals(100, ((Number) dto.getBillSnapshot().get("totalamount")).intValue());
        assertEquals(0, invoices.queryPool(json("{'poolIds':[" + p1 + "]}", PoolQueryReqModel.class)).getData().get(0).getOriBalanceAmount().signum());
        req.setBillId(dto.getBillId());
        // The same exhausted pool, now pointed at the created bill, is refused with "no balance
        // left".
        assertTrue(invoices.billingPoolToReimburse(req).getMessage().contains("no balance left"));
        req.setBillingPoolIds(Collections.singletonList(pool("[{'serialNo':'S2','bizItemId':9001}]").get(0).getPoolId()));
        // With S2's 50 pool on the same bill, the test expects the second draw result to carry all
        // 50.
        assertEquals(50, ((Number) invoices.billingPoolToReimburse(req).getData().getDrawApplyResults().get(1).get("drawAmount")).intValue());
        // Pooling S1 again is refused because its balance was used up.
        assertTrue(pool("[{'serialNo':'S1'}]").get(0).getMessage().contains("no balance left"));
    }

    @Test
    void createPoolAndReimburseBindsAttachmentsThatFollowOntoTheBill() {
        recognize(invoice("S3", "train", 200));
        String url = FileServiceHelper.upload("note.txt", "photo".getBytes(StandardCharsets.UTF_8));
        InvoiceToPoolAndReimburseResultDTO dto = invoices.createPoolAndReimburse(json("{'immediateReim':true,'targetEntityId':'er_tripreimbursebill',"
                + "'invoiceItems':[{'serialNo':'S3','bizItemId':9001}],'attachmentFileUrls':['" + url + "']}", InvoiceToPoolAndReimburseReqModel.class)).getData();
        assertTrue(dto.getReimburseSuccess());
        // The uploaded file is expected to end up as exactly one attachment of the new bill, found
        // through the entity and bill id.
        assertEquals(1, BusinessDataServiceHelper.load("er_attachment", "", new QFilter[]{new QFilter("entity", "=", "er_tripreimbursebill"),
                new QFilter("billid", "=", dto.getBillId())}).length);
    }

    /**
     * head is spliced into the request ahead of billInvoice as raw JSON fields, so a non-empty
     * head must end with a comma.
     */
    private UploadAndReimburseResponse upload(String head, String... files) {
        return invoices.uploadAndReimburse(json("{" + head + "'billInvoice':{'fileList':[" + String.join(",", files) + "]}}",
                UploadAndReimburseRequest.class)).getData();
    }

    @Test
    void uploadAndReimburseStatuses() {
        // A file that is not an invoice gives UPLOAD_FAILED; a vat_normal invoice gives
        // MAPPING_NEEDS_DECISION; a train invoice without immediateReim stays in the pool only.
        assertEquals("UPLOAD_FAILED", upload("", file("n.txt", "no invoice")).getStatus());
        assertEquals("MAPPING_NEEDS_DECISION", upload("", invoice("V1", "vat_normal", 10)).getStatus());
        assertEquals("POOL_ONLY_SUCCESS", upload("", invoice("T1", "train", 10)).getStatus());
        UploadAndReimburseResponse done = upload("'immediateReim':true,'targetEntityId':'er_tripreimbursebill',", invoice("T2", "train", 20));
        assertEquals("SUCCESS", done.getStatus());
        assertEquals(20, BusinessDataServiceHelper.loadSingle(done.getReimburseResult().getBillId(), "er_tripreimbursebill")
                .getBigDecimal("totalamount").intValue());
        // Uploading serial T2 a second time is blocked at verification.
        assertEquals("VERIFY_BLOCKED", upload("", invoice("T2", "train", 20)).getStatus());
        TestData.save("er_tripreimbursebill_global", 10003L, "billstatus", "A", "bizitem", TestData.ref("er_bizitem", 9001L));
        UploadAndReimburseResponse card = upload("'immediateReim':true,'billId':10003,'targetEntityId':'er_tripreimbursebill_global',", invoice("T3", "train", 5));
        assertEquals(10003L, card.getReimburseResult().getBillId());
    }
}
