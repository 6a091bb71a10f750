/*
 * Holds a keyword and a scanCount, the same pair OutlookDownloadModel carries; scanCount is a
 * boxed Integer and stays null until set.
 */
package kd.fi.er.business.ai.service.dto;


public class OutlookMailSearchModel {
    private String keyword;
    private Integer scanCount;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Integer getScanCount() {
        return scanCount;
    }

    public void setScanCount(Integer scanCount) {
        this.scanCount = scanCount;
    }
}
