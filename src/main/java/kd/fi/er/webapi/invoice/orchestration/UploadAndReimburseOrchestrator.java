/*
 * Turns an expense request into billing-pool records and, optionally, a reimbursement bill.
 * Invoices come either from uploaded files sent for recognition or from serial numbers looked up
 * in the invoice service. Every invoice must come back cleanly and pass the strict verify rules,
 * or the run stops. The serial numbers are then mapped to a business item, posted into the billing
 * pool, and attachments are bound to one pool record. When immediate reimbursement is requested,
 * the successful pool ids are turned into a bill. Every outcome is reported through a status
 * string on a single response object that is filled in phase by phase.
 */
package kd.fi.er.webapi.invoice.orchestration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.BillSnapshotHelper;
import kd.fi.er.business.ai.service.InvoiceOpenApiService;
import kd.fi.er.business.ai.service.dto.BillInvoiceModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolReimburseResultDTO;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.ai.service.dto.MappingItemResult;
import kd.fi.er.business.ai.service.dto.PoolQueryReqModel;
import kd.fi.er.business.ai.service.dto.UploadAndReimburseRequest;
import kd.fi.er.business.ai.service.dto.UploadAndReimburseResponse;
import kd.fi.er.business.ai.service.dto.UploadRecognizeResponse;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.formplugin.openapi.BillingPoolReimburseHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 一键上传报销编排器
 * 流水线：
 * ① 上传识别  → InvoiceOpenApiService.uploadAndRecognizeInvoices()
 * ② 映射评估  → 提取 serialNos 后调用 queryMappingItems()，判断国内/国际差旅
 * ③ 入账单池  → InvoiceToPoolReqModel + transformInvoiceToPool()
 * ④ 可选报销  → immediateReim=true 时调用 BillingPoolReimburseHelper.reimburseFromBillingPool()
 *
 */
public class UploadAndReimburseOrchestrator implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(UploadAndReimburseOrchestrator.class);

    /** 云解析返回 verifyResult 中「可重复报销」规则的 key */
    private static final String VERIFY_KEY_REPEAT = "repeat";


    /**
     * Performs recognition, serial-number lookup, mapping, pool posting and pool queries; every
     * remote step except the final reimbursement goes through it.
     */
    private final InvoiceOpenApiService invoiceOpenApiService;
    /** 重复报销防抖 */
    private final ReimburseDedupHelper dedupHelper;

    /**
     * Both collaborators are injected and never replaced, so one instance can be reused across
     * requests as long as the two helpers allow it.
     */
    public UploadAndReimburseOrchestrator(InvoiceOpenApiService invoiceOpenApiService,
                                           ReimburseDedupHelper dedupHelper) {
        this.invoiceOpenApiService = invoiceOpenApiService;
        this.dedupHelper = dedupHelper;
    }

    /**
     * 执行流水线
     */
    public void execute(UploadAndReimburseRequest request, CustomApiResult<UploadAndReimburseResponse> result) {
        // Runs the pipeline, then maps its status onto the API envelope; only the failure branch
        // copies the response's error text into the message.
        UploadAndReimburseResponse response = doExecute(request);
        // MAPPING_NEEDS_DECISION counts as success, so a caller receives the mapping choices with
        // status true rather than as an error; every other status, including DUPLICATE_REJECTED,
        // is a failure.
        boolean success = "SUCCESS".equals(response.getStatus())
                || "POOL_ONLY_SUCCESS".equals(response.getStatus())
                || "MAPPING_NEEDS_DECISION".equals(response.getStatus());
        result.setData(response);
        result.setErrorCode(success ? "0000" : "9999");
        result.setStatus(success);
        result.setMessage(success ? "success" : response.getErrorMsg());
    }

    /**
     * Each phase either sets a failure status, a failed phase and a message and returns at once,
     * or passes on to the next phase; later phases depend on the serialNos list built in the
     * recognition phase.
     */
    private UploadAndReimburseResponse doExecute(UploadAndReimburseRequest request) {
        UploadAndReimburseResponse response = new UploadAndReimburseResponse();

        // ==================== 前置：从当前登录用户推导组织信息 ====================
        BillInvoiceModel billInvoice = request.getBillInvoice();
        // The caller can supply the applier and its organisation fields; only a missing or
        // non-positive applier id triggers the lookup below.
        Long applierId = billInvoice.getApplierId();
        if (applierId == null || applierId <= 0) {
            // applierId 缺失，从当前登录用户上下文获取
            applierId = Long.valueOf(RequestContext.get().getUserId());
            // Writing back into the request's own model matters, because the mapping query and the
            // pool request later read these ids from billInvoice.
            billInvoice.setApplierId(applierId);
            // 从 CoreBaseBillServiceHelper.createNewData 一次性获取组织/公司信息
            Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(applierId);
            // The organisation from the new-bill defaults is used as both department and cost
            // department; company values are applied only when they are Long, so any other type
            // leaves the caller's value in place.
            DynamicObject dept = (DynamicObject) billMap.get("org");
            if (dept != null) {
                Long deptId = (Long) dept.getPkValue();
                billInvoice.setDeptId(deptId);
                billInvoice.setCostDeptId(deptId);
            }
            Object companyId = billMap.get("company");
            if (companyId instanceof Long) {
                billInvoice.setCompanyId((Long) companyId);
            }
            Object costCompanyId = billMap.get("costcompany");
            if (costCompanyId instanceof Long) {
                billInvoice.setCostCompanyId((Long) costCompanyId);
            }
            logger.info("doExecute 从当前登录用户推导组织信息, applierId={}, deptId={}, companyId={}, costCompanyId={}",
                    applierId, billInvoice.getDeptId(), billInvoice.getCompanyId(), billInvoice.getCostCompanyId());
        }

        // ==================== Step 0：防抖检查 ====================
        // 新单据模式（billId 为空）且立即报销时才做防抖检查
        boolean isNewBill = (request.getBillId() == null || request.getBillId() <= 0);
        // Edit-mode calls (positive billId) and pool-only calls skip this check, so repeated
        // pool-only requests are never rejected here.
        if (isNewBill && Boolean.TRUE.equals(request.getImmediateReim())) {
            CustomApiResult<BillingPoolReimburseResultDTO> dedupResult = new CustomApiResult<>();
            // A true return means the target entity is still in its cooldown window; the helper's
            // message is passed on, and nothing has been uploaded or posted yet.
            if (dedupHelper.checkAndMarkCooldown(request.getTargetEntityId(), dedupResult)) {
                response.setStatus("DUPLICATE_REJECTED");
                response.setErrorMsg(dedupResult.getMessage());
                return response;
            }
        }

        List<String> serialNos;

        // ==================== Phase ①：上传识别 / 序列号查询 ====================
        if (CollectionUtils.isNotEmpty(billInvoice.getFileList())) {
            // 文件路径：上传识别
            UploadRecognizeResponse uploadResult = invoiceOpenApiService.uploadAndRecognizeInvoices(billInvoice);

            // The recognition summary is recorded before any check, so even a failing response
            // reports how many files were recognised and how many failed.
            UploadAndReimburseResponse.RecognizePhaseResult recognizePhase = new UploadAndReimburseResponse.RecognizePhaseResult();
            recognizePhase.setDetail(uploadResult);
            List<InvoiceRecognizeResultDTO> invoiceList = uploadResult.getInvoiceList();
            recognizePhase.setRecognizedCount(invoiceList != null ? invoiceList.size() : 0);
            List<InvoiceRecognizeResultDTO> failedList = uploadResult.getUploadFailedList();
            recognizePhase.setFailedCount(failedList != null ? failedList.size() : 0);
            response.setRecognizeResult(recognizePhase);

            // A null list and an empty list are handled the same way: nothing can be posted
            // without at least one recognised invoice.
            if (invoiceList == null || invoiceList.isEmpty()) {
                response.setStatus("UPLOAD_FAILED");
                response.setFailedPhase("RECOGNIZE");
                response.setErrorMsg("No invoices recognized from uploaded files.");
                return response;
            }

            // 阻断式前置规则：有文件上传识别失败或识别异常时，整体拦截
            if (failedList != null && !failedList.isEmpty()) {
                // Any single upload failure aborts the run, for example 4 recognised and 1 failed
                // stops with UPLOAD_PARTIAL_FAILED, so a bill is never built from a partial set of
                // amounts.
                response.setStatus("UPLOAD_PARTIAL_FAILED");
                response.setFailedPhase("RECOGNIZE");
                response.setErrorMsg("Some files failed to upload or recognize. Reimbursement requires all invoices to ensure amount integrity. Failed count: " + failedList.size());
                return response;
            }

            List<InvoiceRecognizeResultDTO> recognizeAttachmentList = uploadResult.getAttachmentList();
            if (CollectionUtils.isNotEmpty(recognizeAttachmentList)) {
                // Attachments can report a failed status even when upload succeeded; any one such
                // attachment is enough to block, in the same way as an upload failure.
                long recognizeFailedCount = recognizeAttachmentList.stream()
                        .filter(att -> !att.isStatus()).count();
                if (recognizeFailedCount > 0) {
                    response.setStatus("UPLOAD_PARTIAL_FAILED");
                    response.setFailedPhase("RECOGNIZE");
                    response.setErrorMsg("Some files failed to be recognized. Reimbursement requires all invoices to ensure amount integrity. Recognize failed count: " + recognizeFailedCount);
                    return response;
                }
            }

            // 提取 serialNos
            serialNos = extractSerialNos(invoiceList);
            // Invoices without a usable serialNo in their JSON are dropped during extraction, so
            // recognised invoices can still leave this list empty.
            if (serialNos.isEmpty()) {
                response.setStatus("UPLOAD_FAILED");
                response.setFailedPhase("RECOGNIZE");
                response.setErrorMsg("Invoices recognized but no valid serialNo extracted.");
                return response;
            }
        } else if (CollectionUtils.isNotEmpty(billInvoice.getSerialNos())) {
            // 序列号路径：查询云详情
            List<String> inputSerialNos = billInvoice.getSerialNos();
            // Only reached when no files were given; files take precedence when both files and
            // serial numbers are present.
            logger.info("uploadAndReimburse 使用序列号查询路径, serialNos={}", inputSerialNos);

            // 验证 costCompanyId 必填
            if (billInvoice.getCostCompanyId() == null) {
                // The lookup is scoped by cost company, so this path cannot proceed without one,
                // while the file path does not require it here.
                response.setStatus("PARAM_INVALID");
                response.setFailedPhase("RECOGNIZE");
                response.setErrorMsg("costCompanyId is required when using serialNos mode.");
                return response;
            }

            // 调用 queryInvoiceJsonBySerialNos 查询云详情
            List<InvoiceRecognizeResultDTO> invoiceList = invoiceOpenApiService.queryInvoiceJsonBySerialNos(
                    inputSerialNos, billInvoice.getCostCompanyId());

            // 阻断式前置规则：查询返回部分失败时，整体拦截
            if (invoiceList.size() < inputSerialNos.size()) {
                // A count comparison only: asking for 3 serial numbers and getting 2 back fails
                // with "Expected: 3, found: 2".
                response.setStatus("QUERY_FAILED");
                response.setFailedPhase("RECOGNIZE");
                response.setErrorMsg("Some serialNos not found in invoice cloud. Reimbursement requires all invoices to ensure amount integrity. Expected: " + inputSerialNos.size() + ", found: " + invoiceList.size());
                return response;
            }

            // 提取 serialNos（从 queryInvoiceJsonBySerialNos 返回的 JSON 中提取）
            serialNos = extractSerialNos(invoiceList);
            // The earlier count check compares DTOs, not serial numbers, so it is repeated here on
            // the values actually extracted from the returned JSON.
            if (serialNos.isEmpty()) {
                response.setStatus("QUERY_FAILED");
                response.setFailedPhase("RECOGNIZE");
                response.setErrorMsg("Invoices queried but no valid serialNo extracted.");
                return response;
            }

            // 填充 recognizeResult（复用 UploadRecognizeResponse 结构，填充 invoiceList）
            UploadAndReimburseResponse.RecognizePhaseResult recognizePhase = new UploadAndReimburseResponse.RecognizePhaseResult();
            // A synthetic recognition result is built with the same shape as the upload path, so
            // the verify loop and attachment collection below can treat both sources alike; it has
            // no attachment list.
            recognizePhase.setRecognizedCount(invoiceList.size());
            recognizePhase.setFailedCount(0);
            UploadRecognizeResponse queryResult = new UploadRecognizeResponse();
            queryResult.setInvoiceList(invoiceList);
            recognizePhase.setDetail(queryResult);
            response.setRecognizeResult(recognizePhase);
        } else {
            response.setStatus("PARAM_INVALID");
            response.setFailedPhase("RECOGNIZE");
            response.setErrorMsg("Either fileList or serialNos must be provided in billInvoice.");
            return response;
        }

        // ====== 识别结果遍历：统一处理 verifyResult（strict规则拦截） ======
        UploadAndReimburseResponse.RecognizePhaseResult currentRecognizePhase = response.getRecognizeResult();
        // Both branches above leave a recognize result with an invoice list, so this guard only
        // protects against a detail without invoices.
        if (currentRecognizePhase != null && currentRecognizePhase.getDetail() != null
                && CollectionUtils.isNotEmpty(currentRecognizePhase.getDetail().getInvoiceList())) {

            // 查询账单池中这些serialNo的可用余额信息（strict规则：有可用余额则视为放行）
            Map<String, Boolean> serialNoHasUsableBillMap = queryUsableBillingPoolMap(serialNos);

            // Looping stops at the first blocking rule found across all invoices; later invoices
            // are not inspected.
            for (InvoiceRecognizeResultDTO dto : currentRecognizePhase.getDetail().getInvoiceList()) {
                JSONObject json = dto.getInvoiceJson();
                // An invoice without JSON has no verify results to check and is let through.
                if (json == null) {
                    continue;
                }

                // 遍历 verifyResult，处理所有规则
                JSONArray verifyResult = json.getJSONArray("verifyResult");
                if (verifyResult != null && !verifyResult.isEmpty()) {
                    // Serial numbers are read from the JSON again here so each rule can be matched
                    // against the pool-balance map built from the same field.
                    String serialNo = json.getString("serialNo");
                    for (int i = 0; i < verifyResult.size(); i++) {
                        JSONObject item = verifyResult.getJSONObject(i);
                        // Only items whose config is "0" can block; items with any other config
                        // value are ignored by this loop.
                        if ("0".equals(item.getString("config"))) {
                            // strict规则：重复报销放行（账单池有可用余额时）
                            if (VERIFY_KEY_REPEAT.equals(item.getString("key"))
                                    && Boolean.TRUE.equals(serialNoHasUsableBillMap.get(serialNo))) {
                                // Example: a repeat rule for serialNo S passes when some pool
                                // record for S has a balance of 30; if every record for S shows 0,
                                // or the balance query failed, the same rule blocks.
                                logger.info("uploadAndReimburse 重复报销严格管控放行（账单仍有可用余额）, serialNo={}, rule={}",
                                        serialNo, item.getString("name"));
                            } else {
                                // strict规则：拦截并告知规则原因
                                response.setStatus("VERIFY_BLOCKED");
                                // Any other config "0" rule, or a repeat rule without a usable
                                // balance, stops the run before mapping and before anything is
                                // posted to the pool.
                                response.setFailedPhase("RECOGNIZE");
                                response.setErrorMsg("Invoice blocked by strict verify rule: serialNo=" + serialNo
                                        + ", rule=" + item.getString("name") + ", msg=" + item.getString("msg"));
                                return response;
                            }
                        }
                    }
                }

            }
        }
        // ==================== Step 2：识别结果参数注入 ====================
        // 2.1 差旅事项检查（国内/国际分流）
        Long bizItemId;
        // The target entity decides whether the business item is read from an existing bill or
        // worked out from the invoice mapping.
        String targetEntityId = request.getTargetEntityId();

        // 国际差旅报销单（卡片分录形式）：只支持更新模式，业务事项从已有单据获取
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(targetEntityId)) {
            // Card-grid trip bills cannot be created from here, so a missing or non-positive
            // billId is rejected before the bill is loaded.
            if (request.getBillId() == null || request.getBillId() <= 0) {
                response.setStatus("PARAM_INVALID");
                response.setFailedPhase("MAPPING");
                response.setErrorMsg("International trip reimburse only supports edit mode, billId is required.");
                return response;
            }
            // 从已有单据获取业务事项ID
            DynamicObject existBill = BusinessDataServiceHelper.loadSingle(request.getBillId(), targetEntityId);
            if (existBill == null) {
                response.setStatus("PARAM_INVALID");
                response.setFailedPhase("MAPPING");
                response.setErrorMsg("Bill not found: billId=" + request.getBillId() + ", entityId=" + targetEntityId);
                return response;
            }
            // The business item of the existing bill is applied to every invoice; a null or zero
            // primary key means the bill has none, and the run stops.
            bizItemId = ErCommonUtils.getPk(existBill.get("bizitem"));
            if (bizItemId == null || bizItemId == 0L) {
                response.setStatus("PARAM_INVALID");
                response.setFailedPhase("MAPPING");
                response.setErrorMsg("Target bill has no bizitem, cannot determine business item for international trip.");
                return response;
            }
            logger.info("uploadAndReimburse 国际差旅报销单, 从已有单据获取业务事项, billId={}, bizItemId={}",
                    request.getBillId(), bizItemId);
        } else {
            // 其他单据：走映射接口判断
            boolean allTrip = true;
            // If any of the five organisation ids is missing, no mapping query runs and allTrip
            // stays true, so the invoices fall through to the default trip item.
            List<InvoiceMappingItemResultDTO> mappingResultList = null;

            if (billInvoice.getApplierId() != null && billInvoice.getDeptId() != null
                    && billInvoice.getCompanyId() != null && billInvoice.getCostCompanyId() != null
                    && billInvoice.getCostDeptId() != null) {
                InvoiceMappingItemQueryModel mappingQuery = new InvoiceMappingItemQueryModel();
                mappingQuery.setSerialNos(serialNos);
                mappingQuery.setApplierId(billInvoice.getApplierId());
                mappingQuery.setDeptId(billInvoice.getDeptId());
                mappingQuery.setCompanyId(billInvoice.getCompanyId());
                mappingQuery.setCostCompanyId(billInvoice.getCostCompanyId());
                mappingQuery.setCostDeptId(billInvoice.getCostDeptId());
                MappingItemResult mappingItemResult = invoiceOpenApiService.queryMappingItems(mappingQuery);
                mappingResultList = mappingItemResult.getResultList();
                // Not all trip means at least one invoice has mapped items and none of them is the
                // trip item; the caller then receives the raw mapping list to choose from.
                allTrip = isAllMappedToTrip(mappingResultList);
            }
            if (!allTrip) {
                response.setStatus("MAPPING_NEEDS_DECISION");
                response.setMappingResult(mappingResultList);
                return response;
            }
            // On this branch every invoice is posted under the default trip business item,
            // whatever other items the mapping may also have returned.
            bizItemId = InvoiceOpenApiService.DEFAULT_STANDARD_TYPE_TRIP;
        }

        // ==================== Step 3：构造入账池请求 ====================
        InvoiceToPoolReqModel poolReqModel = new InvoiceToPoolReqModel();

        // 3.1 构建 invoiceItems：每项仅含 serialNo + bizItemId
        List<InvoiceToPoolReqModel.InvoicePoolItem> poolItems = new ArrayList<>(serialNos.size());
        // One pool item per extracted serial number, all sharing the single business item chosen
        // above; the list order follows the extraction order.
        for (String serialNo : serialNos) {
            InvoiceToPoolReqModel.InvoicePoolItem item = new InvoiceToPoolReqModel.InvoicePoolItem();
            item.setSerialNo(serialNo);
            item.setBizItemId(bizItemId);
            poolItems.add(item);
        }
        poolReqModel.setInvoiceItems(poolItems);

        // 3.2 入账来源
        poolReqModel.setInvoiceFrom(request.getInvoiceFrom());

        // 3.3 顶层字段
        poolReqModel.setApplierId(billInvoice.getApplierId());
        // These come from billInvoice after the defaulting step, so values derived from the
        // logged-in user reach the pool request.
        poolReqModel.setDeptId(billInvoice.getDeptId());
        poolReqModel.setCompanyId(billInvoice.getCompanyId());
        poolReqModel.setCostCompanyId(billInvoice.getCostCompanyId());

        // 3.4 合规性管控标识
        poolReqModel.setComplianceChecked(true);

        // The verify rules were already enforced above, which is why the request is sent with
        // complianceChecked set to true.
        InvoiceToPoolResultDTO poolResultDTO = invoiceOpenApiService.transformInvoiceToPool(poolReqModel);

        // ==================== Phase ③：填充入账结果 ====================
        UploadAndReimburseResponse.PoolPhaseResult poolPhase = new UploadAndReimburseResponse.PoolPhaseResult();
        // The pool phase is attached to the response before its success is checked, so a failed
        // posting still reports per-record results.
        poolPhase.setSuccess(poolResultDTO.getSuccess());
        poolPhase.setPoolList(poolResultDTO.getPoolList());

        String enableCvpOcr = ErStdConfig.get("EnableCvpOcr");
        // A missing or empty config value is reported as "false"; any other value is passed
        // through as it is.
        poolPhase.setRecognizeAttachmentsVisually(StringUtils.isEmpty(enableCvpOcr) ? "false" : enableCvpOcr);

        response.setPoolResult(poolPhase);

        // Only an explicit true counts as success; a null success flag is treated as a failed
        // posting.
        if (!Boolean.TRUE.equals(poolResultDTO.getSuccess())) {
            response.setStatus("POOL_FAILED");
            response.setFailedPhase("POOL");
            response.setErrorMsg(poolResultDTO.getErrorMsg());
            return response;
        }

        // ==================== 入账后附件绑定（失败不影响主流程） ====================
        {
            // Binding runs only after a successful posting and before the immediate-reimbursement
            // branch, so pool-only calls also get their attachments.
            List<String> attachmentFileUrls = collectAttachmentUrls(request, response);
            bindAttachments(attachmentFileUrls, poolResultDTO.getPoolList());
        }

        // ==================== immediateReim=false：直接返回入账池成功 ====================
        if (!Boolean.TRUE.equals(request.getImmediateReim())) {
            // Any immediateReim value other than true, null included, ends here with the pool
            // records left for later use.
            response.setStatus("POOL_ONLY_SUCCESS");
            return response;
        }

        // ==================== Phase ④：报销单填充 ====================
        // 从 poolResult 的 poolList 中提取所有成功的 poolId
        List<Long> poolIds = poolResultDTO.getPoolList().stream()
                .filter(p -> Boolean.TRUE.equals(p.getSuccess()) && p.getPoolId() != null)
                .map(InvoiceToPoolResultDTO.PoolInfoDTO::getPoolId)
                .collect(Collectors.toList());

        // Pool records that failed or have no id are filtered out, so the bill is built only from
        // records that were actually created; the list can be empty.
        BillingPoolReimburseReqModel reimburseReq = new BillingPoolReimburseReqModel();
        reimburseReq.setBillingPoolIds(poolIds);
        reimburseReq.setTargetEntityId(request.getTargetEntityId());
        reimburseReq.setBillId(request.getBillId());
        reimburseReq.setApplyBillRefs(request.getApplyBillRefs());
        // Unlike the other remote steps, reimbursement goes through a static helper rather than
        // the injected service.
        BillingPoolReimburseResultDTO reimburseDTO = BillingPoolReimburseHelper.reimburseFromBillingPool(reimburseReq);

        UploadAndReimburseResponse.ReimbursePhaseResult reimbursePhase = new UploadAndReimburseResponse.ReimbursePhaseResult();
        // The reimburse phase keeps the helper's message, entity and draw-apply results whether or
        // not it succeeded; bill id, number and validation are copied only on success.
        reimbursePhase.setSuccess(reimburseDTO.getSuccess());
        reimbursePhase.setMessage(reimburseDTO.getMessage());
        reimbursePhase.setEntityId(reimburseDTO.getEntityId());
        reimbursePhase.setDrawApplyResults(reimburseDTO.getDrawApplyResults());

        if (Boolean.TRUE.equals(reimburseDTO.getSuccess())) {
            reimbursePhase.setBillId(reimburseDTO.getBillId());
            reimbursePhase.setBillNo(reimburseDTO.getBillNo());
            reimbursePhase.setSubmitValidate(reimburseDTO.getSubmitValidate());

            // 快照策略：ON 查完整对象 / OFF 不拉取
            if (ErStdConfig.getBoolean("poolintoreimburse.savesnapshot")) {
                // Loading the bill is optional and controlled by configuration; a bill that cannot
                // be loaded simply leaves the snapshot empty.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(
                        reimburseDTO.getBillId(), reimburseDTO.getEntityId());
                if (bill != null) {
                    reimbursePhase.setBillSnapshot(BillSnapshotHelper.buildSnapshot(bill));
                }
            }
            // After a successful bill, the pool list on the response is cleared, because the pool
            // phase object was already placed on the response above.
            response.setStatus("SUCCESS");
            // 成功后置空 poolList
            poolPhase.setPoolList(null);
        } else {
            // Pool records stay posted when reimbursement fails; only this phase is reported as
            // failed.
            response.setStatus("REIMBURSE_FAILED");
            response.setFailedPhase("REIMBURSE");
            response.setErrorMsg(reimburseDTO.getMessage());
        }

        // Set on both branches, so a failed reimbursement still returns the helper's message and
        // draw-apply results.
        response.setReimburseResult(reimbursePhase);
        return response;
    }

    /**
     * 查询账单池中给定serialNo是否仍有可用余额
     *
     * @param serialNos 由云平台识别得到的所有serialNo
     * @return Map<serialNo, 是否有任一账单有可用余额>
     */
    private Map<String, Boolean> queryUsableBillingPoolMap(List<String> serialNos) {
        // An empty input returns an immutable empty map without calling the service, which means
        // no repeat-rule exemptions.
        if (CollectionUtils.isEmpty(serialNos)) {
            return Collections.emptyMap();
        }
        Map<String, Boolean> resultMap = new HashMap<>(serialNos.size());
        try {
            PoolQueryReqModel queryReqModel = new PoolQueryReqModel();
            queryReqModel.setSerialNos(serialNos);
            // One serial number can have several pool records, so the answer is built per record
            // and combined below.
            List<InvoiceToPoolResultDTO.PoolInfoDTO> pools = invoiceOpenApiService.queryBillingPools(queryReqModel);
            if (CollectionUtils.isEmpty(pools)) {
                return resultMap;
            }
            for (InvoiceToPoolResultDTO.PoolInfoDTO pool : pools) {
                String serialNo = pool.getSerialNo();
                if (StringUtils.isBlank(serialNo)) {
                    continue;
                }
                BigDecimal balance = pool.getOriBalanceAmount();
                // A null or zero balance counts as not usable; only a strictly positive original
                // balance counts as usable.
                boolean usable = balance != null && balance.compareTo(BigDecimal.ZERO) > 0;
                // Combines records with OR: balances 0 and 30 for the same serial give true, and a
                // single record with 0 gives false.
                resultMap.merge(serialNo, usable, (oldVal, newVal) -> oldVal || newVal);
            }
            return resultMap;
        } catch (Exception e) {
            // On any failure the map is empty, so every strict repeat rule blocks instead of
            // passing.
            logger.warn("uploadAndReimburse 查询账单池可用余额失败，重复报销严格管控不予豁免", e);
            return Collections.emptyMap();
        }
    }

    /**
     * 从 InvoiceRecognizeResultDTO 列表提取 serialNos
     */
    private List<String> extractSerialNos(List<InvoiceRecognizeResultDTO> invoiceList) {
        // Keeps input order and skips entries with no JSON or a blank serialNo; duplicates are
        // kept as they are.
        if (invoiceList == null || invoiceList.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> serialNos = new ArrayList<>(invoiceList.size());
        for (InvoiceRecognizeResultDTO dto : invoiceList) {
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
     * 收集所有附件 URL
     * 来源1：request.getAttachmentFileUrls()（直接传入的外链）
     * 来源2：上传识别成功的附件 URL（recognizeResult.attachmentList）
     */
    private List<String> collectAttachmentUrls(UploadAndReimburseRequest request,
                                                UploadAndReimburseResponse response) {
        // Caller-supplied URLs come first, then URLs of successfully recognised attachments; the
        // list is not de-duplicated.
        List<String> attachmentUrls = new ArrayList<>();
        // 来源1：直接传入的外链
        if (CollectionUtils.isNotEmpty(request.getAttachmentFileUrls())) {
            attachmentUrls.addAll(request.getAttachmentFileUrls());
        }
        // 来源2：上传识别成功的 URL
        UploadAndReimburseResponse.RecognizePhaseResult recognizePhase = response.getRecognizeResult();
        // On the serial-number path the synthetic detail has no attachment list, so only
        // caller-supplied URLs are collected.
        if (recognizePhase != null && recognizePhase.getDetail() != null
                && CollectionUtils.isNotEmpty(recognizePhase.getDetail().getAttachmentList())) {
            for (InvoiceRecognizeResultDTO att : recognizePhase.getDetail().getAttachmentList()) {
                // Failed attachments are skipped, although by this point the run would already
                // have stopped if any were present.
                if (att.isStatus() && StringUtils.isNotBlank(att.getFileUrl())) {
                    attachmentUrls.add(att.getFileUrl());
                }
            }
        }
        return attachmentUrls;
    }

    /**
     * 入账后附件绑定：将附件绑定到成功入账的账单池记录上，失败仅记录日志。
     *
     * 选中规则：从 poolList 中选 totalAmount 最大的成功池
     *
     * @param attachmentFileUrls 已收集的附件 URL 列表
     * @param poolList           入账结果列表
     */
    private void bindAttachments(List<String> attachmentFileUrls,
                                  List<InvoiceToPoolResultDTO.PoolInfoDTO> poolList) {
        // Nothing to bind, or nothing to bind to, returns quietly without calling the attachment
        // service.
        if (attachmentFileUrls == null || attachmentFileUrls.isEmpty()) {
            return;
        }
        if (poolList == null || poolList.isEmpty()) {
            return;
        }
        try {
            InvoiceToPoolResultDTO.PoolInfoDTO maxPool = null;
            for (InvoiceToPoolResultDTO.PoolInfoDTO pool : poolList) {
                // Only records that posted successfully and have an id can hold attachments.
                if (!Boolean.TRUE.equals(pool.getSuccess()) || pool.getPoolId() == null) {
                    continue;
                }
                // Picks the largest total amount; a record without an amount is taken only as the
                // first candidate. For example, amounts null, 100, 250 select 250, and 100, null
                // select 100.
                if (maxPool == null
                        || (pool.getTotalAmount() != null
                        && (maxPool.getTotalAmount() == null
                        || pool.getTotalAmount().compareTo(maxPool.getTotalAmount()) > 0))) {
                    maxPool = pool;
                }
            }
            // Reached when no record qualifies; the attachments are then not bound anywhere.
            if (maxPool == null) {
                return;
            }
            logger.info("uploadAndReimburse附件绑定：poolId={}, 附件数={}",
                    maxPool.getPoolId(), attachmentFileUrls.size());
            // All attachments are bound to the one selected pool record, not spread across
            // records.
            AttachmentUtils.uploadWithoutView("er_billingpool", maxPool.getPoolId(), attachmentFileUrls);
        } catch (Exception e) {
            // Any error is logged and swallowed, so a binding failure never changes the response
            // status.
            logger.warn("uploadAndReimburse附件绑定失败，不影响主流程", e);
        }
    }

    /**
     * 判断映射结果是否全部映射到差旅事项
     */
    private boolean isAllMappedToTrip(List<InvoiceMappingItemResultDTO> resultList) {
        // Returns true for a null or empty result, which leads the caller to use the default trip
        // item.
        if (resultList == null || resultList.isEmpty()) {
            return true;
        }
        for (InvoiceMappingItemResultDTO dto : resultList) {
            List<BizItemDTO> bizItems = dto.getBizItems();
            // An invoice with no mapped items does not force a decision; if every invoice is like
            // this, the result is true.
            if (bizItems == null || bizItems.isEmpty()) {
                // 无映射事项，跳过
                continue;
            }
            boolean hasTrip = false;
            for (BizItemDTO item : bizItems) {
                // One trip item in an invoice's list is enough for that invoice; other items
                // alongside it are ignored.
                if (InvoiceOpenApiService.DEFAULT_STANDARD_TYPE_TRIP.equals(item.getBizItemId())) {
                    hasTrip = true;
                    break;
                }
            }
            // The first invoice whose mapped items lack the trip item decides the result as false.
            if (!hasTrip) {
                return false;
            }
        }
        return true;
    }
}
