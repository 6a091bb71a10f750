/*
 * Attaches files given by URL to an existing record. Each URL is downloaded to measure its size
 * and becomes an er_attachment row tied to the entity, pk and panel; all rows are saved in one
 * call before their ids are read.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.FileServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * A record's attachment panels: each bound file is an er_attachment record (entity, billid, panel,
 * name, url, size).
 */
public class AttachmentUtils {
    public static final String ATTACHMENT_ENTITY = "er_attachment";
    public static final String DEFAULT_PANEL = "attachmentpanel";

    /**
     * Binds to the default panel and discards the returned ids.
     */
    public static void uploadWithoutView(String entityNumber, Long pkId, List<String> fileUrls) {
        bind(entityNumber, pkId, DEFAULT_PANEL, fileUrls);
    }

    /** Binds the URLs to the record's panel and answers the attachment ids; an unknown record throws IllegalArgumentException. */
    public static List<Long> bind(String entityNumber, Long pkId, String panelKey, List<String> fileUrls) {
        // The record is checked before any download, so an unknown record saves nothing.
        if (pkId == null || BusinessDataServiceHelper.loadSingle(pkId, entityNumber) == null) {
            throw new IllegalArgumentException("record not found: " + entityNumber + " " + pkId);
        }
        List<DynamicObject> attachments = new ArrayList<>();
        for (String url : fileUrls) {
            byte[] content = FileServiceHelper.download(url);
            String name = FileServiceHelper.getFileName(url);
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT_ENTITY);
            attachment.set("entity", entityNumber);
            attachment.set("billid", pkId);
            attachment.set("panel", panelKey);
            // When the file service gives no name, the text after the last slash is used, e.g.
            // ".../inv/a.pdf" gives "a.pdf".
            attachment.set("name", name != null ? name : StringUtils.substringAfterLast(url, "/"));
            attachment.set("url", url);
            // A null download is recorded as size 0.
            attachment.set("size", content == null ? 0L : (long) content.length);
            attachments.add(attachment);
        }
        SaveServiceHelper.save(attachments.toArray(new DynamicObject[0]));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject attachment : attachments) {
            // Read after the save, so the ids follow the order of the URLs.
            ids.add((Long) attachment.getPkValue());
        }
        return ids;
    }
}
