/*
 * Stores base64-encoded files with FileServiceHelper, deletes stored files by URL, and uploads a
 * file straight onto a bill's attachment panel. uploadFile is the single upload step: uploadFiles,
 * uploadAndBindAttachment and the OCR service all go through it and read its success flag. The
 * batch methods report each file in its own FileDTO instead of throwing. uploadAndBindAttachment
 * throws when the bill or the upload fails.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.FileServiceHelper;
import kd.fi.er.business.ai.service.dto.AttachmentUploadAndBindRequest;
import kd.fi.er.business.ai.service.dto.FileDTO;
import kd.fi.er.business.ai.service.dto.FileDeleteModel;
import kd.fi.er.business.ai.service.dto.FileUploadModel;
import kd.fi.er.business.utils.AttachmentUtils;

import org.apache.commons.lang3.StringUtils;

public class FileOpenApiService {
    /**
     * Each file is handled on its own, and a bad file shows up as success false in its entry.
     */
    public List<FileDTO> uploadFiles(List<FileUploadModel> fileList) {
        List<FileDTO> result = new ArrayList<>();
        for (FileUploadModel file : fileList) {
            result.add(uploadFile(file.getFileName(), file.getFileBase64()));
        }
        return result;
    }

    /** Stores one base64 file with the file service: its name, URL and size, or success false and the reason. */
    public FileDTO uploadFile(String fileName, String fileBase64) {
        FileDTO dto = new FileDTO();
        dto.setFileName(fileName);
        dto.setSuccess(false);
        // A blank name or blank content ends here, before any decoding.
        if (StringUtils.isAnyBlank(fileName, fileBase64)) {
            dto.setMessage("fileName and fileBase64 are required");
            return dto;
        }
        try {
            // The basic decoder trims only the ends, so line breaks inside the text make it throw.
            byte[] content = Base64.getDecoder().decode(fileBase64.trim());
            dto.setFileUrl(FileServiceHelper.upload(fileName, content));
            // The size is the decoded byte count; 8 base64 characters without padding decode to 6
            // bytes.
            dto.setFileSize((long) content.length);
            dto.setSuccess(true);
        } catch (IllegalArgumentException e) {
            dto.setMessage("fileBase64 is not valid base64: " + e.getMessage());
        }
        return dto;
    }

    public List<FileDTO> deleteFiles(List<FileDeleteModel> fileList) {
        List<FileDTO> result = new ArrayList<>();
        for (FileDeleteModel file : fileList) {
            FileDTO dto = new FileDTO();
            dto.setFileUrl(file.getFileUrl());
            // The name is read before the delete so it still describes the file being removed.
            dto.setFileName(FileServiceHelper.getFileName(file.getFileUrl()));
            dto.setSuccess(FileServiceHelper.delete(file.getFileUrl()));
            // Any false from delete is reported as file not found.
            dto.setMessage(dto.getSuccess() ? "success" : "file not found");
            result.add(dto);
        }
        return result;
    }

    public Map<String, Object> uploadAndBindAttachment(AttachmentUploadAndBindRequest request) {
        // The bill is checked before the upload, so a missing bill leaves no stored file.
        if (BusinessDataServiceHelper.loadSingle(request.getBillId(), request.getEntityNumber()) == null) {
            throw new IllegalArgumentException("bill not found: " + request.getEntityNumber() + " " + request.getBillId());
        }
        FileDTO file = uploadFile(request.getFileName(), request.getFileBase64());
        if (!file.getSuccess()) {
            // An upload failure throws KDBizException, while a missing bill throws
            // IllegalArgumentException.
            throw new KDBizException(file.getMessage());
        }
        // The panel key is passed as given; the OCR binding always uses
        // AttachmentUtils.DEFAULT_PANEL.
        List<Long> ids = AttachmentUtils.bind(request.getEntityNumber(), request.getBillId(),
                request.getAttachmentPanelKey(), Collections.singletonList(file.getFileUrl()));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("message", "success");
        result.put("attachmentId", ids.get(0));
        result.put("fileUrl", file.getFileUrl());
        return result;
    }
}
