/*
 * Holds a single city name as a string, which stays null until set.
 */
package kd.fi.er.business.ai.service.dto;


public class TripStandardQueryModel {
    private String city;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
