/*
 * Stand-in for the outside attachment OCR and classification service ("ext.ocr.AttachmentOcrService"
 * for invokeBizService). submit keeps the stored files of a task and answers its id; classify reads
 * each file then: a JSON object naming its "documentType" is of that class (its other entries are the
 * fields), one with a "serialNo" is an invoice, anything else is classed by its file type.
 */
package stub.attachmentocr;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.FileServiceHelper;

public class AttachmentOcrService {
    private static final String ENTITY = "attachmentocr_file";
    private static final List<String> IMAGES = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff");
    private static final List<String> DOCUMENTS = Arrays.asList("pdf", "ofd", "doc", "docx", "txt");

    /** Keeps the files (one attachment each) under a new task id. */
    public String submit(List<String> fileUrls) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        for (String url : fileUrls) {
            DynamicObject file = new DynamicObject(ENTITY);
            file.set("taskid", taskId);
            file.set("url", url);
            DataStore.save(file);
        }
        return taskId;
    }

    /** Per attachment of the task {attachmentId, fileName, fileUrl, classType, fields}; an unknown task fails. */
    public List<JSONObject> classify(String taskId) {
        DynamicObject[] files = BusinessDataServiceHelper.load(ENTITY, "id,url", new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (files.length == 0) {
            throw new IllegalArgumentException("Unknown OCR task: " + taskId);
        }
        List<JSONObject> result = new ArrayList<>();
        for (DynamicObject file : files) {
            String url = file.getString("url");
            String name = FileServiceHelper.getFileName(url);
            byte[] content = FileServiceHelper.download(url);
            JSONObject fields = parse(content == null ? "" : new String(content, StandardCharsets.UTF_8));
            String type = StringUtils.lowerCase(StringUtils.substringAfterLast(name, "."));
            String classType = fields.containsKey("documentType") ? String.valueOf(fields.remove("documentType"))
                    : fields.containsKey("serialNo") ? "invoice" : IMAGES.contains(type) ? "image" : DOCUMENTS.contains(type) ? "document" : "other";
            JSONObject row = new JSONObject(true);
            row.put("attachmentId", String.valueOf(file.getPkValue()));
            row.put("fileName", name);
            row.put("fileUrl", url);
            row.put("classType", classType);
            row.put("fields", fields);
            result.add(row);
        }
        return result;
    }

    private static JSONObject parse(String text) {
        try {
            Object parsed = JSON.parse(text);
            return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        } catch (RuntimeException e) {
            return new JSONObject();
        }
    }
}
