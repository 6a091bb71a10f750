package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceOpenApiService {
    /** The trip business item (er_bizitem). */
    public static final Long DEFAULT_STANDARD_TYPE_TRIP = 9001L;
    private static final Log logger = LogFactory.getLog(InvoiceOpenApiService.class);

    private final FileOpenApiService fileOpenApiService = new FileOpenApiService();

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

    public InvoiceToPoolResultDTO transformInvoiceToPool(InvoiceToPoolReqModel reqModel) {
        throw new UnsupportedOperationException();
    }

    public List<InvoiceToPoolResultDTO.PoolInfoDTO> queryBillingPools(PoolQueryReqModel reqModel) {
        throw new UnsupportedOperationException();
    }

    public List<BillingPoolClarifyResultDTO> queryBillingPoolsForClarify(BillingPoolClarifyQueryReqModel reqModel) {
        throw new UnsupportedOperationException();
    }

    public BillingPoolUpdateBizItemResultDTO updateBillingPoolBizItem(BillingPoolUpdateBizItemReqModel reqModel) {
        throw new UnsupportedOperationException();
    }

    public List<BizItemDTO> mappingTripItems(TripBizItemQueryModel query) {
        Set<Object> ids = new LinkedHashSet<>();
        for (JSONObject row : mapBizItems(query.getSerialNos(), query.getApplierId(), query.getCompanyId())) {
            ids.addAll(row.getJSONArray("bizItemIds"));
        }
        List<BizItemDTO> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bizItem = BusinessDataServiceHelper.loadSingle(id, "er_bizitem");
            if ("trip".equals(bizItem.getString("specialbill"))) {
                result.add(toBizItem(bizItem));
            }
        }
        return result;
    }

    public List<BizItemSpecialTypeResultDTO> queryBizItemSpecialTypes(List<String> bizItemNumbers) {
        List<BizItemSpecialTypeResultDTO> result = new ArrayList<>();
        for (String number : CollectionUtils.emptyIfNull(bizItemNumbers)) {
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

    public List<BillingPoolAuditResultDTO> auditBillingPoolsWithResult(BillingPoolAuditReqModel reqModel) {
        throw new UnsupportedOperationException();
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

    /** Sends one stored file to the invoice cloud: the invoice JSON when it is one; status false when recognition failed. */
    public InvoiceRecognizeResultDTO recognizeFile(String fileName, String fileUrl, Long costCompanyId) {
        InvoiceRecognizeResultDTO dto = new InvoiceRecognizeResultDTO();
        dto.setFileName(fileName);
        dto.setFileUrl(fileUrl);
        try {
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
        if (query.getBillId() == null) {
            return query.getSerialNos() == null ? new ArrayList<>() : query.getSerialNos();
        }
        DynamicObject bill = query.getEntityId() == null ? null : BusinessDataServiceHelper.loadSingle(query.getBillId(), query.getEntityId());
        if (bill == null) {
            throw new IllegalArgumentException("bill not found: " + query.getEntityId() + " " + query.getBillId());
        }
        Set<String> serialNos = new LinkedHashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
            if (StringUtils.isNotBlank(row.getString("serialno"))) {
                serialNos.add(row.getString("serialno"));
            }
        }
        return new ArrayList<>(serialNos);
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> mapBizItems(List<String> serialNos, Long applierId, Long companyId) {
        return (List<JSONObject>) invokeInvoiceCloud("mapBizItems", serialNos, applierId, companyId);
    }

    private static Object invokeInvoiceCloud(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("ext", "invoice", "InvoiceCloudService", method, args);
    }

    private static BizItemDTO toBizItem(DynamicObject bizItem) {
        BizItemDTO dto = new BizItemDTO();
        dto.setBizItemId((Long) bizItem.getPkValue());
        dto.setBizItemNumber(bizItem.getString("number"));
        dto.setBizItemName(bizItem.getString("name"));
        return dto;
    }
}
