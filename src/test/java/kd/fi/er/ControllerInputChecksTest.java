/*
 * Calls each open API controller directly, with no server, using missing or blank input, and
 * asserts the failure it returns: status false, the expected error code and the exact message. The
 * controller groups use different codes ("400", "500", "9999"), so each assertion fixes that
 * controller's convention as well as its wording. Several cases fill a request model step by step,
 * so that each check passes the earlier ones and reaches the next rule.
 */
package kd.fi.er;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.dto.AttachmentBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.AttachmentUploadAndBindRequest;
import kd.fi.er.business.ai.service.dto.ChangeApplierReqModel;
import kd.fi.er.business.ai.service.dto.OutlookAuthCompleteModel;
import kd.fi.er.business.ai.service.dto.OutlookFileDownloadModel;
import kd.fi.er.business.ai.service.dto.OutlookFileUploadModel;
import kd.fi.er.business.ai.service.dto.OutlookMailSearchModel;
import kd.fi.er.business.ai.service.dto.SelectableApplierReqModel;
import kd.fi.er.business.ai.service.dto.SmartReimburseModel;
import kd.fi.er.web.openapi.CommonQueryOpenApiController;
import kd.fi.er.web.openapi.DailyApplyBillOpenApiController;
import kd.fi.er.web.openapi.TripReimBillOpenApiController;
import kd.fi.er.web.openapi.TripReqBillOpenApiController;
import kd.fi.er.webapi.attachment.AttachmentOcrOpenApiController;
import kd.fi.er.webapi.attachment.AttachmentOpenApiController;
import kd.fi.er.webapi.basedata.BaseDataOpenApiController;
import kd.fi.er.webapi.bill.ChangeApplierOpenApiController;
import kd.fi.er.webapi.combodata.ComboDataOpenApiController;
import kd.fi.er.webapi.config.ConfigOpenApiController;
import kd.fi.er.webapi.dailyreim.DailyReimBillOpenApiController;
import kd.fi.er.webapi.dept.DeptOpenApiController;
import kd.fi.er.webapi.invoice.MailInvoiceOpenApiController;
import kd.fi.er.webapi.invoice.OutlookOpenApiController;
import kd.fi.er.webapi.reimburse.ReimBillOpenApiController;

/** Each controller's own checks of missing or blank input answer its code and message. */
class ControllerInputChecksTest {

    /**
     * Fresh fixtures and a signed-in user for each test, so no stored state carries over between
     * tests.
     */
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * The message also serves as the assertion label, so a failing status or code names the check
     * it came from.
     */
    private static void check(String code, String message, Supplier<CustomApiResult<?>> call) {
        CustomApiResult<?> result = call.get();
        assertFalse(result.getStatus(), message);
        assertEquals(code, result.getErrorCode(), message);
        assertEquals(message, result.getMessage());
    }

    /**
     * Arguments alternate key then value; for example, json("x", 1) gives {"x":1}. That is a
     * non-empty body that lacks every required key. An odd count or a non-String key throws.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    @Test
    void deptConfigBaseDataComboChecks() {
        DeptOpenApiController dept = new DeptOpenApiController();
        // A whitespace-only name counts as empty, and a null userId is checked after the name.
        check("400", "Parameter 'name' cannot be empty", () -> dept.queryByName(" ", 1L));
        check("400", "Parameter 'userId' cannot be empty", () -> dept.queryByName("Finance", null));
        check("400", "Parameter 'key' cannot be empty", () -> new ConfigOpenApiController().query(""));
        BaseDataOpenApiController base = new BaseDataOpenApiController();
        check("400", "Parameter 'entityType' cannot be empty", () -> base.init("", 1L));
        check("400", "Parameter 'pageId' cannot be empty", () -> base.destroy(null));
        // The field name is checked first. Once it is given, a blank pageId together with a null
        // entityType gives the either-or message.
        check("400", "Parameter 'f7FieldName' cannot be empty", () -> base.query("", "er_dailyapplybill", null, 1L, null, null));
        check("400", "Either 'pageId' or 'entityType' must be provided", () -> base.query("applier", null, "", 1L, null, null));
        check("400", "Parameter 'fieldName' cannot be empty", () -> base.resolveFieldKey("", "er_dailyapplybill"));
        ComboDataOpenApiController combo = new ComboDataOpenApiController();
        check("400", "Parameter 'entityType' cannot be empty", () -> combo.init(null, 1L));
        check("400", "Parameter 'pageId' cannot be empty", () -> combo.destroy(" "));
        check("400", "Either 'pageId' or 'entityType' must be provided", () -> combo.query("billstatus", "", null, 1L));
    }

    @Test
    void jsonCardBillChecks() {
        DailyApplyBillOpenApiController apply = new DailyApplyBillOpenApiController();
        // An empty JSON object counts the same as a null request.
        check("500", "request param is null", () -> apply.saveData(new JSONObject()));
        // A non-empty body passes the null check, so the controller reaches its required-id rule.
        check("500", "id is required for pushReimburse", () -> apply.pushReimburse(json("x", 1)));
        check("500", "bill id is required for unsubmit", () -> apply.unsubmitData(json("x", 1)));
        check("500", "bill id is required for invalid", () -> apply.invalidData(json("x", 1)));
        TripReqBillOpenApiController req = new TripReqBillOpenApiController();
        check("500", "request param is null", () -> req.submitData(null));
        check("500", "userId is required for changeable query", () -> req.queryChangeableBills(json("x", 1)));
        check("500", "bill id is required for process query", () -> req.queryProcessInfo(json("x", 1)));
        check("500", "sourceBillId is required", () -> req.pushLoanBill(json("x", 1)));
        TripReimBillOpenApiController reim = new TripReimBillOpenApiController();
        // A billId of 0 counts as absent. The daily reimbursement controller answers "400" where
        // the trip ones answer "500", and fieldChange words its message differently from saveData.
        check("500", "billId and pageId is all null", () -> reim.fieldChange(json("billId", 0)));
        check("500", "billId and pageId cannot both be empty", () -> reim.saveData(json("pageId", "")));
        check("500", "sourceBillId is required", () -> reim.pushAgentPayBill(json("x", 1)));
        CommonQueryOpenApiController common = new CommonQueryOpenApiController();
        check("500", "request param is null", () -> common.queryAppliers(new JSONObject()));
        check("500", "formId and id are required", () -> common.queryProcessInfo(json("id", 1)));
        DailyReimBillOpenApiController daily = new DailyReimBillOpenApiController();
        check("400", "billId and pageId cannot both be empty", () -> daily.submitData(json("billId", 0)));
    }

    @Test
    void changeApplierChecks() {
        ChangeApplierOpenApiController controller = new ChangeApplierOpenApiController();
        // The same model is changed between calls. The checks run in order: null request, then
        // missing newApplierId, then billId 0 with no pageId, then billId 5. The last case shows
        // that a positive billId needs formId even when a pageId is given.
        ChangeApplierReqModel change = new ChangeApplierReqModel();
        check("9999", "request param is null", () -> controller.changeApplier(null));
        check("9999", "newApplierId is required", () -> controller.changeApplier(change));
        change.setNewApplierId(1L);
        change.setBillId(0L);
        check("9999", "billId and pageId cannot both be empty", () -> controller.changeApplier(change));
        change.setBillId(5L);
        change.setPageId("p1");
        check("9999", "formId is required when using billId", () -> controller.changeApplier(change));
        SelectableApplierReqModel select = new SelectableApplierReqModel();
        // Names are checked before the bill reference, so setting one name moves the failure on to
        // billId and pageId.
        check("9999", "applierName and applierNumber cannot both be empty", () -> controller.selectableAppliers(select));
        select.setApplierName("Li");
        check("9999", "billId and pageId cannot both be empty", () -> controller.selectableAppliers(select));
    }

    @Test
    void attachmentAndSmartReimburseChecks() {
        AttachmentOpenApiController attachment = new AttachmentOpenApiController();
        AttachmentUploadAndBindRequest upload = new AttachmentUploadAndBindRequest();
        check("400", "request param cannot be empty", () -> attachment.uploadAndBind(null));
        check("400", "entityNumber cannot be empty", () -> attachment.uploadAndBind(upload));
        // Every field but the file content is filled, so the only remaining rule is fileBase64.
        upload.setEntityNumber("er_dailyreimbursebill");
        upload.setBillId(1L);
        upload.setAttachmentPanelKey("attachmentpanel");
        upload.setFileName("a.pdf");
        check("400", "fileBase64 cannot be empty", () -> attachment.uploadAndBind(upload));
        AttachmentOcrOpenApiController ocr = new AttachmentOcrOpenApiController();
        AttachmentBindingDTO binding = new AttachmentBindingDTO();
        // With no task ids the first rule fails. With one task id and a link that has no
        // attachmentId, the link rule fails.
        check("9999", "taskIds cannot be empty", () -> ocr.bindAttachments(binding));
        binding.setTaskIds(Collections.singletonList("t1"));
        binding.setLinks(Collections.singletonList(new AttachmentBindingLinkDTO()));
        check("9999", "attachmentId in links cannot be empty", () -> ocr.bindAttachments(binding));
        ReimBillOpenApiController reim = new ReimBillOpenApiController();
        SmartReimburseModel smart = new SmartReimburseModel();
        smart.setBillId(1L);
        // A bill id alone is not enough; the serial numbers are checked next.
        check("400", "serialNos is required", () -> reim.smartReimburse(smart));
    }

    @Test
    void mailAndOutlookChecks() {
        MailInvoiceOpenApiController mail = new MailInvoiceOpenApiController();
        check("9999", "mailRecordId is required", () -> mail.listFiles(new HashMap<>()));
        Map<String, Object> connection = new HashMap<>();
        // A configId of 0 counts as not given, and with no email address the either-or message
        // follows.
        connection.put("configId", 0L);
        check("9999", "configId和emailAddress至少传一个。", () -> mail.testConnection(connection));
        OutlookOpenApiController outlook = new OutlookOpenApiController();
        // Each empty Outlook model fails on its first required field.
        check("9999", "keyword is required", () -> outlook.searchMail(new OutlookMailSearchModel()));
        check("9999", "urls is required", () -> outlook.downloadAndUploadFiles(new OutlookFileDownloadModel()));
        check("9999", "files is required", () -> outlook.uploadFileByUrl(new OutlookFileUploadModel()));
        check("9999", "deviceCode is required, call /auth first", () -> outlook.outlookAuthComplete(new OutlookAuthCompleteModel()));
    }
}
