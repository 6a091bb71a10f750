/*
 * Holds a single count as a primitive int, so it reads 0 until set.
 */
package kd.fi.er.business.ai.service.dto;


public class OutlookMailReadModel {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
