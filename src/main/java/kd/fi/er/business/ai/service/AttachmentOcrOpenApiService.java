/*
 * Turns base64 invoice files into stored file URLs, hands them to the OCR service's submit, then
 * reads that service's classify output per task to report recognized attachments or to bind their
 * files to bills. Uploads go through the FileOpenApiService held in fileService. The OCR side is
 * reached only through DispatchServiceHelper calls to AttachmentOcrService in the ext/ocr app.
 * recognizeAttachments yields the task id that queryClassifyResult and bindAttachmentsToBills
 * later read back. Both binding paths end in bind, which returns one result per link and turns a
 * rejected binding into a failed result.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.FileServiceHelper;
import kd.fi.er.business.ai.service.dto.AttachmentBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.AttachmentBindingResultDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingDTO;
import kd.fi.er.business.ai.service.dto.AttachmentDirectBindingLinkDTO;
import kd.fi.er.business.ai.service.dto.BaseAttachmentOcrDto;
import kd.fi.er.business.ai.service.dto.FileDTO;
import kd.fi.er.business.ai.service.dto.InvoiceFileModel;
import kd.fi.er.business.utils.AttachmentUtils;

import org.apache.commons.lang3.StringUtils;

public class AttachmentOcrOpenApiService {
    private final FileOpenApiService fileService = new FileOpenApiService();

    /** Stores the files and submits them to the OCR service; answers its task id. */
    public String recognizeAttachments(List<InvoiceFileModel> fileList) {
        // A null or empty list is rejected before anything is uploaded.
        if (fileList == null || fileList.isEmpty()) {
            throw new KDBizException("fileList cannot be empty");
        }
        List<String> fileUrls = new ArrayList<>();
        for (InvoiceFileModel file : fileList) {
            // A failed upload aborts the whole call with the file name and reason; files stored
            // earlier in this loop are not removed here.
            FileDTO stored = fileService.uploadFile(file.getFileName(), file.getFileBase64());
            if (!stored.getSuccess()) {
                throw new KDBizException(file.getFileName() + ": " + stored.getMessage());
            }
            fileUrls.add(stored.getFileUrl());
        }
        // The cast expects submit to answer the task id as a String.
        return (String) DispatchServiceHelper.invokeBizService("ext", "ocr", "AttachmentOcrService", "submit", fileUrls);
    }

    public List<BaseAttachmentOcrDto> queryClassifyResult(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            throw new KDBizException("taskId cannot be empty");
        }
        List<BaseAttachmentOcrDto> result = new ArrayList<>();
        // fastjson maps each classify entry onto BaseAttachmentOcrDto by property name.
        for (JSONObject file : classify(taskId)) {
            result.add(file.toJavaObject(BaseAttachmentOcrDto.class));
        }
        return result;
    }

    /** Binds each link's recognized attachment (from the named tasks) to its bill's attachment panel. */
    public List<AttachmentBindingResultDTO> bindAttachmentsToBills(AttachmentBindingDTO request) {
        // Maps attachmentId to fileUrl across all named tasks; if one id appears in two tasks, the
        // later task's URL wins.
        Map<String, String> fileUrls = new HashMap<>();
        for (String taskId : request.getTaskIds()) {
            for (JSONObject file : classify(taskId)) {
                fileUrls.put(file.getString("attachmentId"), file.getString("fileUrl"));
            }
        }
        List<AttachmentBindingResultDTO> results = new ArrayList<>();
        for (AttachmentBindingLinkDTO link : request.getLinks()) {
            // A link whose attachment id is in none of the tasks still gets a result, failed with
            // a message, so the other links are still bound.
            String fileUrl = fileUrls.get(link.getAttachmentId());
            AttachmentBindingResultDTO result = bind(link.getEntityId(), link.getBillId(), fileUrl,
                    fileUrl == null ? "attachment not found in the tasks: " + link.getAttachmentId() : null);
            // Set here because bind knows only entity, bill and URL.
            result.setAttachmentId(link.getAttachmentId());
            results.add(result);
        }
        return results;
    }

    /** Binds stored files by URL to the links' bills, without OCR. */
    public List<AttachmentBindingResultDTO> directBindAttachmentsToBills(AttachmentDirectBindingDTO request) {
        List<AttachmentBindingResultDTO> results = new ArrayList<>();
        for (AttachmentDirectBindingLinkDTO link : request.getLinks()) {
            results.add(bind(link.getEntityId(), link.getBillId(), link.getFileUrl(),
                    FileServiceHelper.getFileName(link.getFileUrl()) == null ? "file not found: " + link.getFileUrl() : null));
        }
        return results;
    }

    /** One link's result: the file bound to the bill's default panel, else the problem (given, or the bill's). */
    private static AttachmentBindingResultDTO bind(String entityId, Long billId, String fileUrl, String problem) {
        AttachmentBindingResultDTO result = new AttachmentBindingResultDTO();
        result.setEntityId(entityId);
        result.setBillId(billId);
        result.setFileUrl(fileUrl);
        // The result starts as failed with the given problem; only a null problem goes on to the
        // binding attempt.
        result.setSuccess(false);
        result.setMessage(problem);
        if (problem == null) {
            try {
                // AttachmentUtils.bind takes a list of URLs and answers attachment ids; with a
                // single URL, element 0 is this file's id.
                result.setBoundAttachmentId(AttachmentUtils.bind(entityId, billId, AttachmentUtils.DEFAULT_PANEL,
                        Collections.singletonList(fileUrl)).get(0));
                result.setSuccess(true);
                result.setMessage("success");
            } catch (IllegalArgumentException e) {
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static List<JSONObject> classify(String taskId) {
        // Unchecked cast: classify is expected to answer a list of JSON objects, one per
        // recognized file.
        return (List<JSONObject>) DispatchServiceHelper.invokeBizService("ext", "ocr", "AttachmentOcrService", "classify", taskId);
    }
}
