/*
 * Serves invoice operations by combining the invoice cloud, reached through one dispatched service
 * with a method name per operation, with billing pool and business item records held as dynamic
 * objects. Files are stored first and then sent for recognition. Serial numbers come either
 * straight from a query or from the expense entries of a saved bill. Pool records are created from
 * invoice cloud amounts, given a business item if they have none, and then audited to status C.
 * These pool steps load and save one record at a time and report a success flag and message per
 * item.
 */
package kd.fi.er.business.ai.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.ai.service.dto.BillInvoiceModel;
import kd.fi.er.business.ai.service.dto.BillInvoiceQueryModel;
import kd.fi.er.business.ai.service.dto.BillingPoolAuditReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolAuditResultDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolClarifyQueryReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolClarifyResultDTO;
import kd.fi.er.business.ai.service.dto.BillingPoolUpdateBizItemReqModel;
import kd.fi.er.business.ai.service.dto.BillingPoolUpdateBizItemResultDTO;
import kd.fi.er.business.ai.service.dto.BizItemDTO;
import kd.fi.er.business.ai.service.dto.BizItemSpecialTypeResultDTO;
import kd.fi.er.business.ai.service.dto.FileDTO;
import kd.fi.er.business.ai.service.dto.InvoiceCheckResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResponse;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.ai.service.dto.MappingItemResult;
import kd.fi.er.business.ai.service.dto.PoolQueryReqModel;
import kd.fi.er.business.ai.service.dto.TripBizItemQueryModel;
import kd.fi.er.business.ai.service.dto.UploadRecognizeResponse;
import kd.fi.er.business.servicehelper.BillCardServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceOpenApiService {
    /** The trip business item (er_bizitem). */
    public static final Long DEFAULT_STANDARD_TYPE_TRIP = 9001L;
    /** The billing pool: a record per invoice (serialno, bizitem, applier, org, company, costcompany, invoicetype, totalamount, taxamount, balanceamount, billstatus A/C, invoicefrom, compliancechecked). */
    public static final String POOL_ENTITY = "er_billingpool";
    private static final Log logger = LogFactory.getLog(InvoiceOpenApiService.class);

    /**
     * Stores each uploaded file before recognition; the file URL it returns is what the invoice
     * cloud is given.
     */
    private final FileOpenApiService fileOpenApiService = new FileOpenApiService();

    /**
     * Makes one invoice cloud "check" call per serial number, in the order of the queries and
     * their serial numbers. A query naming a bill that cannot be loaded throws from serialNosOf
     * and ends the whole call.
     */
    public List<InvoiceCheckResultDTO> checkInvoices(List<BillInvoiceQueryModel> billInvoiceQueryList) {
        List<InvoiceCheckResultDTO> result = new ArrayList<>();
        for (BillInvoiceQueryModel query : billInvoiceQueryList) {
            for (String serialNo : serialNosOf(query)) {
                JSONObject check = (JSONObject) invokeInvoiceCloud("check", serialNo);
                InvoiceCheckResultDTO dto = new InvoiceCheckResultDTO();
                dto.setSerialNo(serialNo);
                dto.setCheckStatus(check.getBoolean("passed"));
                dto.setMessage(check.getString("message"));
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * All three lists are set up front, so callers never get null lists, and a null file list
     * gives an empty response. A failed upload is reported and not recognized. A stored file goes
     * into the invoice list when recognition returned invoice JSON. Otherwise it goes among the
     * attachments, which therefore hold both non-invoices and files whose recognition threw.
     */
    public UploadRecognizeResponse uploadAndRecognizeInvoices(BillInvoiceModel billInvoice) {
        UploadRecognizeResponse response = new UploadRecognizeResponse();
        response.setInvoiceList(new ArrayList<>());
        response.setUploadFailedList(new ArrayList<>());
        response.setAttachmentList(new ArrayList<>());
        for (InvoiceFileModel file : CollectionUtils.emptyIfNull(billInvoice.getFileList())) {
            FileDTO stored = fileOpenApiService.uploadFile(file.getFileName(), file.getFileBase64());
            if (!stored.getSuccess()) {
                InvoiceRecognizeResultDTO failed = new InvoiceRecognizeResultDTO();
                failed.setFileName(file.getFileName());
                failed.setMessage(stored.getMessage());
                response.getUploadFailedList().add(failed);
                continue;
            }
            InvoiceRecognizeResultDTO dto = recognizeFile(file.getFileName(), stored.getFileUrl(), billInvoice.getCostCompanyId());
            (dto.getInvoiceJson() != null ? response.getInvoiceList() : response.getAttachmentList()).add(dto);
        }
        return response;
    }

    /**
     * Folds upload failures and everything not recognized as an invoice into one failed list,
     * upload failures first. For example, 1 failed upload and 2 non-invoices give a failed list of
     * 3.
     */
    public InvoiceRecognizeResponse recognizeInvoices(BillInvoiceModel billInvoice) {
        UploadRecognizeResponse uploaded = uploadAndRecognizeInvoices(billInvoice);
        InvoiceRecognizeResponse response = new InvoiceRecognizeResponse();
        response.setInvoiceList(uploaded.getInvoiceList());
        List<InvoiceRecognizeResultDTO> failed = new ArrayList<>(uploaded.getUploadFailedList());
        failed.addAll(uploaded.getAttachmentList());
        response.setFailedList(failed);
        return response;
    }

    public Object queryInvoices(BillInvoiceQueryModel billInvoiceQuery) {
        return queryInvoiceJsonBySerialNos(serialNosOf(billInvoiceQuery), billInvoiceQuery.getCostCompanyId());
    }

    /**
     * A failing invoice cloud call is caught and returned as the error message with an empty
     * result list, so callers check extServiceErrorMsg rather than catching. Each mapped business
     * item id is then loaded one by one.
     */
    public MappingItemResult queryMappingItems(InvoiceMappingItemQueryModel query) {
        MappingItemResult result = new MappingItemResult();
        result.setResultList(new ArrayList<>());
        List<JSONObject> mapped;
        try {
            mapped = mapBizItems(query.getSerialNos(), query.getApplierId(), query.getCompanyId());
        } catch (RuntimeException e) {
            logger.warn("发票映射业务事项服务失败: {}", e.getMessage());
            result.setExtServiceErrorMsg(e.getMessage());
            return result;
        }
        for (JSONObject row : mapped) {
            InvoiceMappingItemResultDTO dto = new InvoiceMappingItemResultDTO();
            dto.setSerialNo(row.getString("serialNo"));
            dto.setMessage(row.getString("message"));
            dto.setBizItems(new ArrayList<>());
            for (Object id : row.getJSONArray("bizItemIds")) {
                dto.getBizItems().add(toBizItem(BusinessDataServiceHelper.loadSingle(id, "er_bizitem")));
            }
            result.getResultList().add(dto);
        }
        return result;
    }

    /**
     * A billing-pool record per invoice item, amounts from the invoice cloud; applier, department
     * and companies from the request, else the applier's (the current user's) defaults. An invoice
     * already pooled with balance left answers that record; one with no balance left, or unknown to
     * the invoice cloud, fails for its item. Success when every item succeeded.
     */
    public InvoiceToPoolResultDTO transformInvoiceToPool(InvoiceToPoolReqModel reqModel) {
        // A null item list is treated as empty, which makes the result fail with its own message.
        List<InvoiceToPoolReqModel.InvoicePoolItem> items = reqModel.getInvoiceItems() == null ? new ArrayList<>() : reqModel.getInvoiceItems();
        Long applierId = reqModel.getApplierId() != null ? reqModel.getApplierId() : RequestContext.get().getCurrUserId();
        // Defaults for org, company and cost company come from a new bill's data for the applier.
        // The cost company is cast to Long for the cloud query, so the default must hold a Long.
        Map<String, Object> defaults = CoreBaseBillServiceHelper.createNewData(applierId);
        Object costCompanyId = reqModel.getCostCompanyId() != null ? reqModel.getCostCompanyId() : defaults.get("costcompany");
        // All serial numbers go to the invoice cloud in one query; the loop below only looks them
        // up.
        Map<String, JSONObject> invoices = invoicesBySerialNo(
                items.stream().map(InvoiceToPoolReqModel.InvoicePoolItem::getSerialNo).collect(Collectors.toList()), (Long) costCompanyId);
        InvoiceToPoolResultDTO result = new InvoiceToPoolResultDTO();
        result.setPoolList(new ArrayList<>());
        List<String> errors = new ArrayList<>();
        for (InvoiceToPoolReqModel.InvoicePoolItem item : items) {
            String serialNo = item.getSerialNo();
            JSONObject invoice = invoices.get(serialNo);
            DynamicObject[] pooled = BusinessDataServiceHelper.load(POOL_ENTITY, "id", new QFilter[]{new QFilter("serialno", "=", serialNo)});
            DynamicObject pool = pooled.length > 0 ? pooled[0] : null;
            DynamicObject bizItem = item.getBizItemId() == null ? null : BusinessDataServiceHelper.loadSingle(item.getBizItemId(), "er_bizitem");
            // Checks run in this order, and the first that applies becomes the item's problem: an
            // unknown invoice, then a pooled record with zero or negative balance, then a business
            // item id that loads nothing. A pooled record with balance left passes; for example, a
            // balance of 50 out of 100 is answered as already pooled.
            String problem = invoice == null ? "Invoice " + serialNo + " is unknown to the invoice cloud."
                    : pool != null && pool.getBigDecimal("balanceamount").signum() <= 0
                    ? "Invoice " + serialNo + " is already in the billing pool with no balance left."
                    : item.getBizItemId() != null && bizItem == null ? "No business item " + item.getBizItemId() + "." : null;
            InvoiceToPoolResultDTO.PoolInfoDTO info = new InvoiceToPoolResultDTO.PoolInfoDTO();
            String message = pool == null ? "success" : "Already in the billing pool.";
            if (problem == null) {
                // A new record copies the invoice amounts. A missing total becomes zero, and the
                // balance starts equal to the total, so a 200.00 invoice opens with balance 200.00
                // in status A.
                if (pool == null) {
                    pool = BusinessDataServiceHelper.newDynamicObject(POOL_ENTITY);
                    pool.set("serialno", serialNo);
                    pool.set("invoicetype", invoice.getString("invoiceType"));
                    BillCardServiceHelper.setValue(pool, "applier", applierId);
                    BillCardServiceHelper.setValue(pool, "org", reqModel.getDeptId() != null ? reqModel.getDeptId() : defaults.get("org"));
                    BillCardServiceHelper.setValue(pool, "company", reqModel.getCompanyId() != null ? reqModel.getCompanyId() : defaults.get("company"));
                    BillCardServiceHelper.setValue(pool, "costcompany", costCompanyId);
                    BigDecimal total = invoice.getBigDecimal("totalAmount");
                    pool.set("totalamount", total == null ? BigDecimal.ZERO : total);
                    pool.set("taxamount", invoice.getBigDecimal("taxAmount"));
                    pool.set("balanceamount", pool.get("totalamount"));
                    pool.set("billstatus", "A");
                    pool.set("invoicefrom", reqModel.getInvoiceFrom());
                    pool.set("compliancechecked", Boolean.TRUE.equals(reqModel.getComplianceChecked()));
                }
                // An existing business item is never overwritten here; only a record without one
                // takes the requested item.
                if (bizItem != null && pool.get("bizitem") == null) {
                    pool.set("bizitem", bizItem);
                }
                // New and already pooled records are both saved, and the saved record fills the
                // answer so its id and amounts come back.
                SaveServiceHelper.save(new DynamicObject[]{pool});
                info = toPoolInfo(pool);
            } else {
                // A failed item keeps the fresh PoolInfoDTO, so only its serial number, success
                // false and the problem get set.
                errors.add(problem);
            }
            info.setSerialNo(serialNo);
            info.setSuccess(problem == null);
            info.setMessage(problem == null ? message : problem);
            result.getPoolList().add(info);
        }
        // Success needs at least one item and no problems. The error text joins all problems with
        // single spaces, so two failed items give both sentences on one line.
        result.setSuccess(!items.isEmpty() && errors.isEmpty());
        result.setErrorMsg(items.isEmpty() ? "No invoice items given." : errors.isEmpty() ? null : String.join(" ", errors));
        return result;
    }

    /** The pool records of the serialNos, pool ids and applier the model gives (each condition when given). */
    public List<InvoiceToPoolResultDTO.PoolInfoDTO> queryBillingPools(PoolQueryReqModel reqModel) {
        // Each given condition becomes one filter, and the filters apply together. For example,
        // serial numbers plus an applier keep only that applier's records among those numbers. A
        // condition that is not given is a null entry.
        QFilter[] filters = {
                reqModel.getSerialNos() == null ? null : new QFilter("serialno", "in", reqModel.getSerialNos()),
                reqModel.getPoolIds() == null ? null : new QFilter("id", "in", reqModel.getPoolIds()),
                reqModel.getApplierId() == null ? null : new QFilter("applier", "=", reqModel.getApplierId())};
        List<InvoiceToPoolResultDTO.PoolInfoDTO> result = new ArrayList<>();
        for (DynamicObject pool : BusinessDataServiceHelper.load(POOL_ENTITY, "", filters)) {
            // Every record is reported with success true, because toPoolInfo sets it.
            result.add(toPoolInfo(pool));
        }
        return result;
    }

    /** The applier's (the current user's) records with balance left and no business item yet. */
    public List<BillingPoolClarifyResultDTO> queryBillingPoolsForClarify(BillingPoolClarifyQueryReqModel reqModel) {
        // Only the applier condition depends on the request. The other two filters pick records
        // that still lack a business item and have a positive balance.
        Long applierId = reqModel.getApplierId() != null ? reqModel.getApplierId() : RequestContext.get().getCurrUserId();
        List<BillingPoolClarifyResultDTO> result = new ArrayList<>();
        for (DynamicObject pool : BusinessDataServiceHelper.load(POOL_ENTITY, "", new QFilter[]{new QFilter("applier", "=", applierId),
                new QFilter("bizitem", "=", null), new QFilter("balanceamount", ">", BigDecimal.ZERO)})) {
            BillingPoolClarifyResultDTO dto = new BillingPoolClarifyResultDTO();
            dto.setPoolId((Long) pool.getPkValue());
            dto.setSerialNo(pool.getString("serialno"));
            dto.setInvoiceType(pool.getString("invoicetype"));
            dto.setTotalAmount(pool.getBigDecimal("totalamount"));
            result.add(dto);
        }
        return result;
    }

    /** Sets the record's business item while none of its balance is used. */
    public BillingPoolUpdateBizItemResultDTO updateBillingPoolBizItem(BillingPoolUpdateBizItemReqModel reqModel) {
        DynamicObject pool = reqModel.getPoolId() == null ? null : BusinessDataServiceHelper.loadSingle(reqModel.getPoolId(), POOL_ENTITY);
        DynamicObject bizItem = reqModel.getBizItemId() == null ? null : BusinessDataServiceHelper.loadSingle(reqModel.getBizItemId(), "er_bizitem");
        // Checks run in order. The record must exist. The business item must exist and must not
        // have enable set to false; an unset flag passes. The balance must not be below the total.
        // For example, total 100 with balance 100 allows the change and replaces any current item,
        // while balance 80 means 20 was used and the record is refused.
        String problem = pool == null ? "No billing pool record " + reqModel.getPoolId() + "."
                : bizItem == null || Boolean.FALSE.equals(bizItem.get("enable")) ? "No enabled business item " + reqModel.getBizItemId() + "."
                : pool.getBigDecimal("balanceamount").compareTo(pool.getBigDecimal("totalamount")) < 0
                ? "Billing pool record " + pool.getPkValue() + " is already reimbursed." : null;
        if (problem == null) {
            pool.set("bizitem", bizItem);
            SaveServiceHelper.save(new DynamicObject[]{pool});
        }
        BillingPoolUpdateBizItemResultDTO dto = new BillingPoolUpdateBizItemResultDTO();
        dto.setSuccess(problem == null);
        dto.setMessage(problem == null ? "success" : problem);
        return dto;
    }

    public List<BizItemDTO> mappingTripItems(TripBizItemQueryModel query) {
        // Business item ids from all invoices are merged without duplicates, in first-seen order.
        // Unlike in queryMappingItems, a failing invoice cloud call propagates to the caller.
        Set<Object> ids = new LinkedHashSet<>();
        for (JSONObject row : mapBizItems(query.getSerialNos(), query.getApplierId(), query.getCompanyId())) {
            ids.addAll(row.getJSONArray("bizItemIds"));
        }
        List<BizItemDTO> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bizItem = BusinessDataServiceHelper.loadSingle(id, "er_bizitem");
            // Only items whose specialbill is "trip" are returned.
            if ("trip".equals(bizItem.getString("specialbill"))) {
                result.add(toBizItem(bizItem));
            }
        }
        return result;
    }

    public List<BizItemSpecialTypeResultDTO> queryBizItemSpecialTypes(List<String> bizItemNumbers) {
        List<BizItemSpecialTypeResultDTO> result = new ArrayList<>();
        for (String number : CollectionUtils.emptyIfNull(bizItemNumbers)) {
            // One lookup is made per number. When several items share a number the first is used,
            // and an unknown number gives a DTO holding only that number.
            DynamicObject[] found = BusinessDataServiceHelper.load("er_bizitem", "id,specialbill",
                    new QFilter[]{new QFilter("number", "=", number)});
            BizItemSpecialTypeResultDTO dto = new BizItemSpecialTypeResultDTO();
            dto.setBizItemNumber(number);
            if (found.length > 0) {
                dto.setBizItemId((Long) found[0].getPkValue());
                dto.setSpecialBillType(found[0].getString("specialbill"));
            }
            result.add(dto);
        }
        return result;
    }

    /** Audits each record (billstatus C): one not found, already audited or without business item fails alone. */
    public List<BillingPoolAuditResultDTO> auditBillingPoolsWithResult(BillingPoolAuditReqModel reqModel) {
        List<BillingPoolAuditResultDTO> result = new ArrayList<>();
        for (Long poolId : CollectionUtils.emptyIfNull(reqModel.getPoolIds())) {
            DynamicObject pool = BusinessDataServiceHelper.loadSingle(poolId, POOL_ENTITY);
            // Checks run in order: missing record, status already C, then no business item. Each
            // passing record is saved on its own, so earlier audits stay saved whatever happens
            // with later ids.
            String problem = pool == null ? "No billing pool record " + poolId + "."
                    : "C".equals(pool.getString("billstatus")) ? "Billing pool record " + poolId + " is already audited."
                    : pool.get("bizitem") == null ? "Billing pool record " + poolId + " has no business item yet." : null;
            if (problem == null) {
                pool.set("billstatus", "C");
                SaveServiceHelper.save(new DynamicObject[]{pool});
            }
            BillingPoolAuditResultDTO dto = new BillingPoolAuditResultDTO();
            dto.setPoolId(poolId);
            dto.setSerialNo(pool == null ? null : pool.getString("serialno"));
            dto.setSuccess(problem == null);
            dto.setMessage(problem == null ? "success" : problem);
            result.add(dto);
        }
        return result;
    }

    public List<InvoiceRecognizeResultDTO> queryInvoiceJsonBySerialNos(List<String> serialNos, Long costCompanyId) {
        List<InvoiceRecognizeResultDTO> result = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<JSONObject> invoices = (List<JSONObject>) invokeInvoiceCloud("query", serialNos, costCompanyId);
        for (JSONObject invoice : invoices) {
            InvoiceRecognizeResultDTO dto = new InvoiceRecognizeResultDTO();
            dto.setInvoiceJson(invoice);
            dto.setStatus(true);
            result.add(dto);
        }
        return result;
    }

    /** The known invoices' JSON by serialNo. */
    public Map<String, JSONObject> invoicesBySerialNo(List<String> serialNos, Long costCompanyId) {
        Map<String, JSONObject> invoices = new HashMap<>();
        // Keys come from each invoice's own serialNo field. A serial number the cloud does not
        // return has no entry, which transformInvoiceToPool reports as unknown; a repeated one
        // keeps the last invoice.
        for (InvoiceRecognizeResultDTO dto : queryInvoiceJsonBySerialNos(serialNos, costCompanyId)) {
            invoices.put(dto.getInvoiceJson().getString("serialNo"), dto.getInvoiceJson());
        }
        return invoices;
    }

    /** Sends one stored file to the invoice cloud: the invoice JSON when it is one; status false when recognition failed. */
    public InvoiceRecognizeResultDTO recognizeFile(String fileName, String fileUrl, Long costCompanyId) {
        InvoiceRecognizeResultDTO dto = new InvoiceRecognizeResultDTO();
        dto.setFileName(fileName);
        dto.setFileUrl(fileUrl);
        try {
            // Null invoice JSON still counts as status true, with message "not an invoice". A
            // thrown error leaves the JSON null and the status unset, and keeps the error message.
            dto.setInvoiceJson((JSONObject) invokeInvoiceCloud("recognize", fileUrl, costCompanyId));
            dto.setStatus(true);
            dto.setMessage(dto.getInvoiceJson() == null ? "not an invoice" : "success");
        } catch (RuntimeException e) {
            logger.warn("发票识别失败: {} {}", fileName, e.getMessage());
            dto.setMessage(e.getMessage());
        }
        return dto;
    }

    /** The serialNos the query names, else those of the bill's expense entries. */
    private static List<String> serialNosOf(BillInvoiceQueryModel query) {
        // A bill id takes precedence over any listed serial numbers. Without one, the given list
        // itself is returned, not a copy.
        if (query.getBillId() == null) {
            return query.getSerialNos() == null ? new ArrayList<>() : query.getSerialNos();
        }
        // A missing entity id is treated like a bill that was not found.
        DynamicObject bill = query.getEntityId() == null ? null : BusinessDataServiceHelper.loadSingle(query.getBillId(), query.getEntityId());
        if (bill == null) {
            throw new IllegalArgumentException("bill not found: " + query.getEntityId() + " " + query.getBillId());
        }
        Set<String> serialNos = new LinkedHashSet<>();
        // Blank serial numbers are skipped and repeats are dropped, keeping the order of the
        // expense entry rows.
        for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
            if (StringUtils.isNotBlank(row.getString("serialno"))) {
                serialNos.add(row.getString("serialno"));
            }
        }
        return new ArrayList<>(serialNos);
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> mapBizItems(List<String> serialNos, Long applierId, Long companyId) {
        // Each returned row carries serialNo, message and a bizItemIds array, which
        // queryMappingItems and mappingTripItems read.
        return (List<JSONObject>) invokeInvoiceCloud("mapBizItems", serialNos, applierId, companyId);
    }

    private static Object invokeInvoiceCloud(String method, Object... args) {
        // Every invoice cloud call goes through this dispatch with the method name and its
        // arguments. Callers cast the answer to what that method returns: a JSONObject for check
        // and recognize, and a list for query and mapBizItems.
        return DispatchServiceHelper.invokeBizService("ext", "invoice", "InvoiceCloudService", method, args);
    }

    private static InvoiceToPoolResultDTO.PoolInfoDTO toPoolInfo(DynamicObject pool) {
        InvoiceToPoolResultDTO.PoolInfoDTO info = new InvoiceToPoolResultDTO.PoolInfoDTO();
        info.setPoolId((Long) pool.getPkValue());
        info.setSerialNo(pool.getString("serialno"));
        info.setSuccess(true);
        info.setTotalAmount(pool.getBigDecimal("totalamount"));
        // The record's current balance is reported as the original balance amount.
        info.setOriBalanceAmount(pool.getBigDecimal("balanceamount"));
        info.setBizItemId(ErCommonUtils.getPk(pool.get("bizitem")));
        info.setBillStatus(pool.getString("billstatus"));
        return info;
    }

    private static BizItemDTO toBizItem(DynamicObject bizItem) {
        BizItemDTO dto = new BizItemDTO();
        dto.setBizItemId((Long) bizItem.getPkValue());
        dto.setBizItemNumber(bizItem.getString("number"));
        dto.setBizItemName(bizItem.getString("name"));
        return dto;
    }
}
