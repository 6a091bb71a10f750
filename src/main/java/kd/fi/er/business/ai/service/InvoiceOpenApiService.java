package kd.fi.er.business.ai.service;

import java.util.List;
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
import kd.fi.er.business.ai.service.dto.InvoiceCheckResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceMappingItemQueryModel;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResponse;
import kd.fi.er.business.ai.service.dto.InvoiceRecognizeResultDTO;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolReqModel;
import kd.fi.er.business.ai.service.dto.InvoiceToPoolResultDTO;
import kd.fi.er.business.ai.service.dto.MappingItemResult;
import kd.fi.er.business.ai.service.dto.PoolQueryReqModel;
import kd.fi.er.business.ai.service.dto.TripBizItemQueryModel;
import kd.fi.er.business.ai.service.dto.UploadRecognizeResponse;

public class InvoiceOpenApiService {
    public static final Long DEFAULT_STANDARD_TYPE_TRIP = null;


    public List<InvoiceCheckResultDTO> checkInvoices(List<BillInvoiceQueryModel> billInvoiceQueryList) {
        throw new UnsupportedOperationException();
    }

    public UploadRecognizeResponse uploadAndRecognizeInvoices(BillInvoiceModel billInvoice) {
        throw new UnsupportedOperationException();
    }

    public InvoiceRecognizeResponse recognizeInvoices(BillInvoiceModel billInvoice) {
        throw new UnsupportedOperationException();
    }

    public Object queryInvoices(BillInvoiceQueryModel billInvoiceQuery) {
        throw new UnsupportedOperationException();
    }

    public MappingItemResult queryMappingItems(InvoiceMappingItemQueryModel query) {
        throw new UnsupportedOperationException();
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
        throw new UnsupportedOperationException();
    }

    public List<BizItemSpecialTypeResultDTO> queryBizItemSpecialTypes(List<String> bizItemNumbers) {
        throw new UnsupportedOperationException();
    }

    public List<BillingPoolAuditResultDTO> auditBillingPoolsWithResult(BillingPoolAuditReqModel reqModel) {
        throw new UnsupportedOperationException();
    }

    public List<InvoiceRecognizeResultDTO> queryInvoiceJsonBySerialNos(List<String> serialNos, Long costCompanyId) {
        throw new UnsupportedOperationException();
    }
}
