package kd.fi.er.business.ai.service;

import java.util.List;
import kd.fi.er.business.ai.service.dto.AttachmentBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingResultDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingDTO;
import kd.fi.er.business.ai.service.dto.BaseAttachmentOcrDto;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;

public class AttachmentOcrOpenApiService {

    public String recognizeAttachments(List<InvoiceFileModel> fileList) {
        throw new UnsupportedOperationException();
    }

    public List<BaseAttachmentOcrDto> queryClassifyResult(String taskId) {
        throw new UnsupportedOperationException();
    }

    public List<AttachmentBindingResultDTO> bindAttachmentsToBills(AttachmentBindingDTO request) {
        throw new UnsupportedOperationException();
    }

    public List<AttachmentBindingResultDTO> directBindAttachmentsToBills(AttachmentDirectBindingDTO request) {
        throw new UnsupportedOperationException();
    }
}
