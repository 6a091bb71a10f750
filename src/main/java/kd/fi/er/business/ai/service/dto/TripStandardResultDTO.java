/*
 * Holds lodging, meal and traffic allowances as BigDecimal, plus a transport class and a currency
 * as strings. The amounts carry no currency of their own, so they are read against the currency
 * field, and nothing here checks that it is set.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;

public class TripStandardResultDTO {
    /**
     * BigDecimal equals also weighs scale, so compare these amounts with compareTo.
     */
    private BigDecimal lodging;
    private BigDecimal mealAllowance;
    private BigDecimal trafficAllowance;
    private String transportClass;
    private String currency;

    public BigDecimal getLodging() {
        return lodging;
    }

    public void setLodging(BigDecimal lodging) {
        this.lodging = lodging;
    }

    public BigDecimal getMealAllowance() {
        return mealAllowance;
    }

    public void setMealAllowance(BigDecimal mealAllowance) {
        this.mealAllowance = mealAllowance;
    }

    public BigDecimal getTrafficAllowance() {
        return trafficAllowance;
    }

    public void setTrafficAllowance(BigDecimal trafficAllowance) {
        this.trafficAllowance = trafficAllowance;
    }

    public String getTransportClass() {
        return transportClass;
    }

    public void setTransportClass(String transportClass) {
        this.transportClass = transportClass;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
