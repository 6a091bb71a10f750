/*
 * Exposes the invoice endpoints under /invoice. Each endpoint hands its request to
 * InvoiceOpenApiService, ClassifyPrepareService or one of three orchestrators, then wraps the
 * outcome in a CustomApiResult. Success is errorCode "0000" with status true; failure is "9999"
 * with status false and the exception message. The constructor builds one service instance and
 * shares it with two orchestrators, and the upload orchestrator also reuses the billing-pool
 * orchestrator's dedup helper. The orchestrator endpoints pass the result object in to be filled,
 * while uploadRecognizeAndClassify chains upload-recognition, serial-number extraction and
 * classification itself. /query is the only endpoint with no try/catch.
 */
package kd.fi.er.webapi.invoice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.classify.ClassifyPrepareRequest;
import kd.fi.er.business.ai.service.classify.ClassifyPrepareService;
import kd.fi.er.business.ai.service.dto.BillInvoiceModel;
import kd.fi.er.business.ai.service.dto.BillInvoiceQueryModel;
import kd.fi.er.business.ai.service.dto.BillingPoolAuditReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolAuditResultDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolClarifyQueryReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolClarifyResultDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolUpdateBizItemReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolUpdateBizItemResultDTO;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.ai.service.dto.BizItemSpecialTypeResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceCheckResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResponse;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolAndReimburseReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolAndReimburseResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.ai.service.dto.MappingItemResult;
import kd.fi.er.business.ai.service.dto.PoolQueryReqModel;
import kd.fi.er.business.ai.service.dto.TripBizItemQueryModel;
import kd.fi.er.business.ai.service.dto.UploadAndReimburseRequest;
import kd.fi.er.business.ai.service.dto.UploadAndReimburseResponse;
import kd.fi.er.business.ai.service.dto.UploadRecognizeAndClassifyRequest;
import kd.fi.er.business.ai.service.dto.UploadRecognizeAndClassifyResponse;
import kd.fi.er.business.ai.service.dto.UploadRecognizeResponse;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.webapi.invoice.orchestration.BillingPoolReimburseOrchestrator;
import kd.fi.er.webapi.invoice.orchestration.CreatePoolAndReimburseOrchestrator;
import kd.fi.er.webapi.invoice.orchestration.UploadAndReimburseOrchestrator;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票采集识别Open API控制器
 */
@ApiController(value = "fi-er" ,desc = "费用核算")
@ApiMapping("/invoice")
public class InvoiceOpenApiController implements Serializable {

    /**
     * Static logger shared by all endpoints; every catch block logs the full stack trace here
     * before reducing the failure to a "9999" result, so the trace is only visible in the log and
     * never in the response.
     */
    private static final Log logger = LogFactory.getLog(InvoiceOpenApiController.class);

    /**
     * One service instance per controller, reused by the direct endpoint calls and handed to two
     * orchestrators, so all of them work through the same object.
     */
    private final InvoiceOpenApiService invoiceOpenApiService;
    private final BillingPoolReimburseOrchestrator billingPoolReimburseOrchestrator;
    private final CreatePoolAndReimburseOrchestrator createPoolAndReimburseOrchestrator;
    /**
     * Built with the same service and with the dedup helper owned by
     * billingPoolReimburseOrchestrator, so upload-and-reimburse and billing-pool reimbursement
     * share that helper.
     */
    private final UploadAndReimburseOrchestrator uploadAndReimburseOrchestrator;

    /**
     * Assignment order is required: the orchestrator fields are final and read
     * invoiceOpenApiService and billingPoolReimburseOrchestrator by simple name, so moving a line
     * above the assignment it depends on is a definite-assignment compile error.
     */
    public InvoiceOpenApiController() {
        this.invoiceOpenApiService = new InvoiceOpenApiService();
        this.billingPoolReimburseOrchestrator = new BillingPoolReimburseOrchestrator();
        this.createPoolAndReimburseOrchestrator = new CreatePoolAndReimburseOrchestrator(invoiceOpenApiService);
        this.uploadAndReimburseOrchestrator = new UploadAndReimburseOrchestrator(invoiceOpenApiService, 
                billingPoolReimburseOrchestrator.getDedupHelper());
    }
    /**
     * 发票查验 (/check)
     */
    @ApiPostMapping(value = "/check", desc = "发票查验")
    public @ApiResponseBody("查验结果") CustomApiResult<List<InvoiceCheckResultDTO>> invoiceCheck(
            @ApiParam(value = "单据发票查询列表", required = true) List<BillInvoiceQueryModel> billInvoiceQueryList) {

        // Every endpoint follows this shape: create an empty result, fill data and the success
        // fields in the try block, and overwrite code, status and message in the catch block.
        CustomApiResult<List<InvoiceCheckResultDTO>> result = new CustomApiResult<>();
        try {
            // Handling of a null or empty query list is left to the service; any exception it
            // throws becomes a "9999" result rather than reaching the caller.
            List<InvoiceCheckResultDTO> checkResults = invoiceOpenApiService.checkInvoices(billInvoiceQueryList);
            result.setData(checkResults);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("发票查验失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            // getMessage() can be null, for example for a NullPointerException thrown without a
            // message, so a failed response may carry a null message.
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 发票采集识别 (/uploadAndRecognize)
     */
    @ApiPostMapping(value = "/uploadAndRecognize", desc = "发票采集识别")
    public CustomApiResult<@ApiResponseBody("识别结果")UploadRecognizeResponse> uploadRecognize(
            @ApiParam(value = "单据发票关联信息", required = true) BillInvoiceModel billInvoice) {

        CustomApiResult<UploadRecognizeResponse> result = new CustomApiResult<>();
        try {
            // Differs from /recognize only in the service method called and the response type;
            // both endpoints take the same BillInvoiceModel.
            UploadRecognizeResponse response = invoiceOpenApiService.uploadAndRecognizeInvoices(billInvoice);
            result.setData(response);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("发票采集识别失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 发票采集识别 (/recognize)
     */
    @ApiPostMapping(value = "/recognize", desc = "发票采集识别")
    public CustomApiResult<@ApiResponseBody("识别结果")InvoiceRecognizeResponse> invoiceRecognize(
            @ApiParam(value = "单据发票关联信息", required = true) BillInvoiceModel billInvoice) {

        CustomApiResult<InvoiceRecognizeResponse> result = new CustomApiResult<>();
        try {
            InvoiceRecognizeResponse response = invoiceOpenApiService.recognizeInvoices(billInvoice);
            result.setData(response);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("发票采集识别失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 发票查询 (/query)
     */
    @ApiPostMapping(value = "/query", desc = "发票查询")
    public @ApiResponseBody("查询结果") CustomApiResult<Object> invoiceQuery(
            @ApiParam(value = "单据发票查询信息", required = true) BillInvoiceQueryModel billInvoiceQuery) {

        CustomApiResult<Object> result = new CustomApiResult<>();
        // With no try/catch, an exception from queryInvoices propagates to the API framework
        // instead of becoming a "9999" result, so any result this method returns reports success.
        result.setData(invoiceOpenApiService.queryInvoices(billInvoiceQuery));
        result.setErrorCode("0000");
        result.setStatus(true);
        result.setMessage("success");
        return result;
    }

    /**
     * 业务事项映射 (/mappingItems)
     * 根据发票信息映射对应的业务事项
     */
    @ApiPostMapping(value = "/mappingItems", desc = "获取发票映射业务事项")
    public @ApiResponseBody("映射结果") CustomApiResult<List<InvoiceMappingItemResultDTO>> queryMappingItems(
            @ApiParam(value = "映射查询参数", required = true) InvoiceMappingItemQueryModel query) {

        CustomApiResult<List<InvoiceMappingItemResultDTO>> result = new CustomApiResult<>();
        try {
            // A failure reported by the external mapping service does not mark the call as failed:
            // the code stays "0000" and status stays true.
            MappingItemResult mappingResult = invoiceOpenApiService.queryMappingItems(query);
            result.setData(mappingResult.getResultList());
            result.setErrorCode("0000");
            result.setStatus(true);
            // The external error replaces "success" as the message. For example, an external
            // message "timeout" yields code "0000", status true, message "timeout", with whatever
            // result list was produced.
            result.setMessage(mappingResult.getExtServiceErrorMsg() != null ? 
                    mappingResult.getExtServiceErrorMsg() : "success");
        } catch (Exception e) {
            logger.error("获取发票映射业务事项失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 发票转账单池 (/createPool)
     */
    @ApiPostMapping(value = "/createPool", desc = "发票转账单池")
    public @ApiResponseBody("转换结果") CustomApiResult<InvoiceToPoolResultDTO> transformToPool(
            @ApiParam(value = "转换请求参数", required = true) InvoiceToPoolReqModel reqModel) {

        CustomApiResult<InvoiceToPoolResultDTO> result = new CustomApiResult<>();
        try {
            // 强制设置为false
            reqModel.setComplianceChecked(false);
            
            // A null poolResult would fail on the next dereference and be caught as a generic
            // "9999" error with the NullPointerException message.
            InvoiceToPoolResultDTO poolResult = invoiceOpenApiService.transformInvoiceToPool(reqModel);
            // 从ErStdConfig获取视觉识别开关配置
            String value = ErStdConfig.get("EnableCvpOcr");
            poolResult.setRecognizeAttachmentsVisually(StringUtils.isEmpty(value) ? Boolean.FALSE.toString() : value);
            result.setData(poolResult);
            // Outcome comes from the DTO, not from the absence of an exception: a null or false
            // success flag gives "9999" with the DTO's errorMsg, while the DTO is still returned
            // as data.
            result.setErrorCode(Boolean.TRUE.equals(poolResult.getSuccess()) ? "0000" : "9999");
            result.setStatus(Boolean.TRUE.equals(poolResult.getSuccess()));
            result.setMessage(Boolean.TRUE.equals(poolResult.getSuccess()) ? "success" : poolResult.getErrorMsg());
        } catch (Exception e) {
            logger.error("发票转账单池失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 查询账单池
     */
    @ApiPostMapping(value = "/queryPool", desc = "查询账单池")
    public @ApiResponseBody("查询结果") CustomApiResult<List<InvoiceToPoolResultDTO.PoolInfoDTO>> queryPool(
            @ApiParam(value = "查询条件", required = true) PoolQueryReqModel reqModel) {

        CustomApiResult<List<InvoiceToPoolResultDTO.PoolInfoDTO>> result = new CustomApiResult<>();
        try {
            // Returns pool summaries as PoolInfoDTO items, the same nested type that the
            // create-pool result uses.
            List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList = invoiceOpenApiService.queryBillingPools(reqModel);
            result.setData(poolList);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("查询账单池失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 账单池报销 (/billingPoolToReimburse)
     */
    @ApiPostMapping(value = "/billingPoolToReimburse", desc = "账单池生成报销单")
    public @ApiResponseBody("生成结果") CustomApiResult<BillingPoolReimburseResultDTO> billingPoolToReimburse(
            @ApiParam(value = "账单池报销请求", required = true) BillingPoolReimburseReqModel reqModel) {

        CustomApiResult<BillingPoolReimburseResultDTO> result = new CustomApiResult<>();
        try {
            // On the normal path the controller sets no fields here, so data, code, status and
            // message come entirely from the orchestrator; only an escaping exception is turned
            // into "9999".
            billingPoolReimburseOrchestrator.execute(reqModel, result);
        } catch (Exception e) {
            logger.error("账单池生成报销单失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 查询账单池待澄清数据 (/queryPoolForClarify)
     */
    @ApiPostMapping(value = "/queryPoolForClarify", desc = "查询账单池待澄清数据")
    public @ApiResponseBody("查询结果") CustomApiResult<List<BillingPoolClarifyResultDTO>> queryPoolForClarify(
            @ApiParam(value = "查询条件", required = true) BillingPoolClarifyQueryReqModel reqModel) {

        CustomApiResult<List<BillingPoolClarifyResultDTO>> result = new CustomApiResult<>();
        try {
            // Filtering of which pools count as awaiting clarification is done by the service,
            // driven only by reqModel.
            List<BillingPoolClarifyResultDTO> poolList = invoiceOpenApiService.queryBillingPoolsForClarify(reqModel);
            result.setData(poolList);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("查询账单池待澄清数据失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 更新账单池业务事项 (/updatePoolBizItem)
     * 账单池中的业务事项更新
     */
    @ApiPostMapping(value = "/updatePoolBizItem", desc = "更新账单池业务事项")
    public @ApiResponseBody("更新结果") CustomApiResult<BillingPoolUpdateBizItemResultDTO> updatePoolBizItem(
            @ApiParam(value = "更新请求", required = true) BillingPoolUpdateBizItemReqModel reqModel) {

        CustomApiResult<BillingPoolUpdateBizItemResultDTO> result = new CustomApiResult<>();
        try {
            // A null dto would be caught as "9999"; otherwise the DTO's own success flag decides
            // the outcome below.
            BillingPoolUpdateBizItemResultDTO dto = invoiceOpenApiService.updateBillingPoolBizItem(reqModel);
            result.setData(dto);
            result.setErrorCode(Boolean.TRUE.equals(dto.getSuccess()) ? "0000" : "9999");
            result.setStatus(Boolean.TRUE.equals(dto.getSuccess()));
            // On failure the message is dto.getMessage(), unlike the create-pool endpoint, which
            // reads getErrorMsg().
            result.setMessage(Boolean.TRUE.equals(dto.getSuccess()) ? "success" : dto.getMessage());
        } catch (Exception e) {
            logger.error("更新账单池业务事项失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 发票获取差旅业务事项 (/mappingTripItems)
     */
    @ApiPostMapping(value = "/mappingTripItems", desc = "获取发票映射差旅业务事项")
    public @ApiResponseBody("查询结果") CustomApiResult<List<BizItemDTO>> mappingTripItems(
            @ApiParam(value = "差旅业务事项查询参数", required = true) TripBizItemQueryModel query) {

        CustomApiResult<List<BizItemDTO>> result = new CustomApiResult<>();
        try {
            // Returns trip business items directly, and the result carries no mapping-error
            // message as /mappingItems does.
            List<BizItemDTO> bizItems = invoiceOpenApiService.mappingTripItems(query);
            result.setData(bizItems);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("获取发票映射差旅业务事项失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 发票分类聚合准备 (/classifyPrepare)
     */
    @ApiPostMapping(value = "/classifyPrepare", desc = "发票分类聚合准备")
    public @ApiResponseBody("分类结果") CustomApiResult<Map<String, Object>> classifyPrepare(
            @ApiParam(value = "分类请求参数", required = true) ClassifyPrepareRequest request) {

        CustomApiResult<Map<String, Object>> result = new CustomApiResult<>();
        try {
            // A new ClassifyPrepareService is created per request, so no state is kept between
            // classification calls made through this controller.
            ClassifyPrepareService service = new ClassifyPrepareService();
            Map<String, Object> data = service.prepare(request);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("分类聚合接口异常", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 上传识别并分类 (/uploadRecognizeAndClassify)
     * 单次请求完成：上传识别 → 发票分类准备
     */
    @ApiPostMapping(value = "/uploadRecognizeAndClassify", desc = "上传识别并分类")
    public @ApiResponseBody("执行结果") CustomApiResult<UploadRecognizeAndClassifyResponse> uploadRecognizeAndClassify(
            @ApiParam(value = "上传识别并分类请求", required = true) UploadRecognizeAndClassifyRequest request) {

        CustomApiResult<UploadRecognizeAndClassifyResponse> result = new CustomApiResult<>();
        try {
            // 1. 调用上传识别接口
            BillInvoiceModel billInvoice = request.getBillInvoice();
            // Any exception from upload-recognition aborts the whole call before classification,
            // and the response then carries no upload result either.
            UploadRecognizeResponse uploadResult = invoiceOpenApiService.uploadAndRecognizeInvoices(billInvoice);

            // 2. 从上传识别结果中提取 serialNos
            List<String> serialNos = extractSerialNosFromRecognizeResult(uploadResult.getInvoiceList());

            // 3. 构建分类请求
            Map<String, Object> classifyResult = null;
            // When nothing usable was recognized, classification is skipped and classifyResult
            // stays null, yet the call still reports success. For example, three recognized
            // invoices of which one lacks a serialNo send two serial numbers on.
            if (!serialNos.isEmpty()) {
                ClassifyPrepareRequest classifyReq = new ClassifyPrepareRequest();
                classifyReq.setSerialNos(serialNos);
                classifyReq.setExpenseHint(request.getExpenseHint());
                // userId 从当前登录上下文获取
                classifyReq.setUserId(String.valueOf(RequestContext.get().getCurrUserId()));
                // 传递 applierId/deptId/companyId/costCompanyId/costDeptId
                classifyReq.setApplierId(toStringOrNull(billInvoice.getApplierId()));
                classifyReq.setDeptId(toStringOrNull(billInvoice.getDeptId()));
                classifyReq.setCompanyId(toStringOrNull(billInvoice.getCompanyId()));
                classifyReq.setCostCompanyId(toStringOrNull(billInvoice.getCostCompanyId()));
                classifyReq.setCostDeptId(toStringOrNull(billInvoice.getCostDeptId()));

                // 4. 调用分类准备服务
                ClassifyPrepareService prepareService = new ClassifyPrepareService();
                // An exception here discards the upload result already obtained: the whole
                // response becomes "9999" even though invoices were already uploaded and
                // recognized.
                classifyResult = prepareService.prepare(classifyReq);
            }

            // 5. 组装响应
            UploadRecognizeAndClassifyResponse response = new UploadRecognizeAndClassifyResponse();
            // Both parts go into one response, so callers must check classifyResult for null to
            // tell a skipped classification from a performed one.
            response.setUploadResult(uploadResult);
            response.setClassifyResult(classifyResult);

            result.setData(response);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("上传识别并分类失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 发票入池并生成报销单 (/createPoolAndReimburse)
     */
    @ApiPostMapping(value = "/createPoolAndReimburse", desc = "发票入池并生成报销单")
    public @ApiResponseBody("执行结果") CustomApiResult<InvoiceToPoolAndReimburseResultDTO> createPoolAndReimburse(
            @ApiParam(value = "入池并报销请求", required = true) InvoiceToPoolAndReimburseReqModel reqModel) {

        CustomApiResult<InvoiceToPoolAndReimburseResultDTO> result = new CustomApiResult<>();
        try {
            // Same delegation pattern as billingPoolToReimburse: the orchestrator fills the
            // result, and the controller only handles an exception that escapes it.
            createPoolAndReimburseOrchestrator.execute(reqModel, result);
        } catch (Exception e) {
            logger.error("发票入池并生成报销单失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 上传识别并生成报销单 (/uploadAndReimburse)
     */
    @ApiPostMapping(value = "/uploadAndReimburse", desc = "上传识别并生成报销单")
    public @ApiResponseBody("执行结果") CustomApiResult<UploadAndReimburseResponse> uploadAndReimburse(
            @ApiParam(value = "上传识别并报销请求", required = true) UploadAndReimburseRequest request) {

        CustomApiResult<UploadAndReimburseResponse> result = new CustomApiResult<>();
        try {
            // Delegates to the orchestrator that shares the service instance and the billing-pool
            // dedup helper wired in the constructor.
            uploadAndReimburseOrchestrator.execute(request, result);
        } catch (Exception e) {
            logger.error("上传识别并生成报销单失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 批量查询业务事项的specialBill类型
     */
    @ApiPostMapping(value = "/queryBizItemSpecialTypes", desc = "批量查询业务事项specialBill类型")
    public @ApiResponseBody("查询结果") CustomApiResult<List<BizItemSpecialTypeResultDTO>> queryBizItemSpecialTypes(
            @ApiParam(value = "业务事项编码列表", required = true) List<String> bizItemNumbers) {

        CustomApiResult<List<BizItemSpecialTypeResultDTO>> result = new CustomApiResult<>();
        try {
            // Lookup of the specialBill types is done entirely by the service; an empty or null
            // code list is passed through unchanged.
            List<BizItemSpecialTypeResultDTO> data = invoiceOpenApiService.queryBizItemSpecialTypes(bizItemNumbers);
            result.setData(data);
            result.setErrorCode("0000");
            result.setStatus(true);
            result.setMessage("success");
        } catch (Exception e) {
            logger.error("批量查询业务事项specialBill类型失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 账单池审核 (/auditPool)
     */
    @ApiPostMapping(value = "/auditPool", desc = "账单池审核")
    public @ApiResponseBody("审核结果") CustomApiResult<List<BillingPoolAuditResultDTO>> auditPool(
            @ApiParam(value = "审核请求", required = true) BillingPoolAuditReqModel reqModel) {

        CustomApiResult<List<BillingPoolAuditResultDTO>> result = new CustomApiResult<>();
        try {
            List<BillingPoolAuditResultDTO> auditResults = invoiceOpenApiService.auditBillingPoolsWithResult(reqModel);
            
            // 检查是否有失败的处理
            boolean allSuccess = auditResults.stream().allMatch(r -> Boolean.TRUE.equals(r.getSuccess()));
            
            result.setData(auditResults);
            // A partial failure keeps all per-pool results in data. For example, with three
            // results and one failed, the code is "9999" and all three entries are returned for
            // inspection.
            result.setErrorCode(allSuccess ? "0000" : "9999");
            result.setStatus(allSuccess);
            result.setMessage(allSuccess ? "success" : "Some pools failed to audit, check details");
        } catch (Exception e) {
            logger.error("账单池审核失败", e);
            result.setErrorCode("9999");
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    /**
     * 从上传识别结果中提取 serialNo 列表
     */
    private List<String> extractSerialNosFromRecognizeResult(List<InvoiceRecognizeResultDTO> invoiceList) {
        // A null or empty list yields an immutable empty list; the only caller just tests it with
        // isEmpty, so immutability is not a problem.
        if (invoiceList == null || invoiceList.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> serialNos = new ArrayList<>(invoiceList.size());
        for (InvoiceRecognizeResultDTO dto : invoiceList) {
            // Entries without invoice JSON are skipped silently; duplicate serial numbers are kept
            // as they appear.
            if (dto.getInvoiceJson() != null) {
                String serialNo = dto.getInvoiceJson().getString("serialNo");
                if (StringUtils.isNotBlank(serialNo)) {
                    serialNos.add(serialNo);
                }
            }
        }
        return serialNos;
    }

    /**
     * 将 Long 转为 String，null 时返回 null
     */
    private String toStringOrNull(Long value) {
        // The explicit null check is needed because String.valueOf on a null Long resolves to the
        // Object overload and returns the text "null". For example, 1001L gives "1001" and null
        // stays null.
        return value == null ? null : String.valueOf(value);
    }
}
