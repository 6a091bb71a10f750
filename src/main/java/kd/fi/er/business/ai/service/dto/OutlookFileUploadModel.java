/*
 * Holds files as a list of untyped string-keyed maps; the setter keeps the caller's list, not a
 * copy.
 */
package kd.fi.er.business.ai.service.dto;

import java.util.List;
import java.util.Map;

public class OutlookFileUploadModel {
    private List<Map<String, Object>> files;

    public List<Map<String, Object>> getFiles() {
        return files;
    }

    public void setFiles(List<Map<String, Object>> files) {
        this.files = files;
    }
}
