package kd.fi.er.business.ai.service;

import java.util.List;
import java.util.Map;
import kd.fi.er.business.ai.service.dto.AttachmentUploadAndBindRequest;
import kd.fi.er.business.ai.service.dto.FileDTO;
import kd.fi.er.business.ai.service.dto.FileDeleteModel;
import kd.fi.er.business.ai.service.dto.FileUploadModel;

public class FileOpenApiService {

    public List<FileDTO> uploadFiles(List<FileUploadModel> fileList) {
        throw new UnsupportedOperationException();
    }

    public List<FileDTO> deleteFiles(List<FileDeleteModel> fileList) {
        throw new UnsupportedOperationException();
    }

    public Map<String, Object> uploadAndBindAttachment(AttachmentUploadAndBindRequest request) {
        throw new UnsupportedOperationException();
    }
}
