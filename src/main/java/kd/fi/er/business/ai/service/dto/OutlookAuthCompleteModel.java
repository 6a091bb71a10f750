/*
 * Holds a deviceCode string and an interval as a boxed Integer, so interval is null until set, and
 * unboxing it then throws NullPointerException.
 */
package kd.fi.er.business.ai.service.dto;


public class OutlookAuthCompleteModel {
    private String deviceCode;
    private Integer interval;

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }
}
