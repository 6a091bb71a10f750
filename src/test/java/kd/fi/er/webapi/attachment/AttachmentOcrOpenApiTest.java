/*
 * Checks AttachmentOcrOpenApiController. recognizeAttachments takes Base64 files and returns a
 * task id, and queryClassifyResultApi classifies that task's files. bindAttachments links the
 * task's attachments to bills, and directBindAttachments links uploaded files by URL. Each binding
 * link gets its own result in request order, so one failed link does not stop the others.
 */
package kd.fi.er.webapi.attachment;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.FileServiceHelper;
import kd.fi.er.TestData;
import kd.fi.er.business.ai.service.dto.*;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AttachmentOcrOpenApiTest {
    private final AttachmentOcrOpenApiController ocr = new AttachmentOcrOpenApiController();

    @BeforeEach
    void setUp() {
        TestData.reset();
        // Bill 12001 is the target for the binding tests.
        TestData.save("er_dailyreimbursebill", 12001L, "billno", "DR-12001");
    }

    private String recognize() {
        // The first file is JSON naming a document type and an amount; the second is named as a
        // PNG image.
        String taxi = Base64.getEncoder().encodeToString("{\"documentType\":\"taxi_receipt\",\"amount\":36}".getBytes());
        return ocr.recognizeAttachments(JSON.parseArray("[{\"fileName\":\"taxi.json\",\"fileBase64\":\"" + taxi
                + "\"},{\"fileName\":\"Photo.PNG\",\"fileBase64\":\"AAE=\"}]", InvoiceFileModel.class)).getData();
    }

    @Test
    void recognizeAnswersATaskIdAndRefusesNoFiles() {
        assertNotNull(recognize());
        // An empty file list is refused with a message rather than a task id.
        assertEquals("fileList cannot be empty", ocr.recognizeAttachments(Collections.emptyList()).getMessage());
    }

    @Test
    void classifyByNamedKindElseFileTypeAndUnknownTaskFails() {
        List<BaseAttachmentOcrDto> files = ocr.queryClassifyResultApi(recognize()).getData();
        // The JSON file takes its class and fields from its own content; the PNG falls back to
        // "image" by extension, even in upper case.
        assertEquals("taxi_receipt", files.get(0).getClassType());
        assertEquals(36, files.get(0).getFields().get("amount"));
        assertEquals("Photo.PNG", files.get(1).getFileName());
        assertEquals("image", files.get(1).getClassType());
        assertEquals("Unknown OCR task: nope", ocr.queryClassifyResultApi("nope").getMessage());
    }

    @Test
    void bindOcrAttachmentsOneLinkBindsBesideUnknownBillAndAttachment() {
        String taskId = recognize();
        String id = ocr.queryClassifyResultApi(taskId).getData().get(1).getAttachmentId();
        // Single quotes are swapped for double quotes before parsing. The links bind the PNG to
        // 12001, bind it again to missing bill 4242, and bind unknown attachment 77 to 12001.
        AttachmentBindingDTO req = JSON.parseObject(("{'taskIds':['" + taskId + "'],'links':[{'attachmentId':'" + id
                + "','entityId':'er_dailyreimbursebill','billId':12001},{'attachmentId':'" + id + "','entityId':'er_dailyreimbursebill','billId':4242},"
                + "{'attachmentId':'77','entityId':'er_dailyreimbursebill','billId':12001}]}").replace('\'', '"'), AttachmentBindingDTO.class);
        List<AttachmentBindingResultDTO> results = ocr.bindAttachments(req).getData();
        assertTrue(results.get(0).getSuccess());
        // The bound record in er_attachment keeps the original file name.
        assertEquals("Photo.PNG", BusinessDataServiceHelper.loadSingle(results.get(0).getBoundAttachmentId(), "er_attachment").getString("name"));
        assertEquals("record not found: er_dailyreimbursebill 4242", results.get(1).getMessage());
        assertEquals("attachment not found in the tasks: 77", results.get(2).getMessage());
    }

    @Test
    void directBindStoredFileAndFailUnknownUrl() {
        // upload returns the URL the first link binds; the second URL was never uploaded.
        String url = FileServiceHelper.upload("scan.pdf", new byte[]{1, 2, 3});
        AttachmentDirectBindingDTO req = JSON.parseObject(("{'links':[{'fileUrl':'" + url + "','entityId':'er_dailyreimbursebill','billId':12001},"
                + "{'fileUrl':'/fileservice/none/x.pdf','entityId':'er_dailyreimbursebill','billId':12001}]}").replace('\'', '"'), AttachmentDirectBindingDTO.class);
        List<AttachmentBindingResultDTO> results = ocr.directBindAttachments(req).getData();
        // The stored size of 3 matches the uploaded byte count.
        assertEquals(3L, BusinessDataServiceHelper.loadSingle(results.get(0).getBoundAttachmentId(), "er_attachment").getLong("size"));
        assertFalse(results.get(1).getSuccess());
        assertEquals("file not found: /fileservice/none/x.pdf", results.get(1).getMessage());
    }
}
