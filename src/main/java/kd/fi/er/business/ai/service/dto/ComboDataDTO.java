/*
 * Pair of strings, a value and a name.
 */
package kd.fi.er.business.ai.service.dto;


public class ComboDataDTO {
    private String value;
    private String name;

    /**
     * No-argument constructor leaves both fields null, to be filled through the setters.
     */
    public ComboDataDTO() {
    }

    /**
     * Sets both fields at once; the argument order is value first, then name.
     */
    public ComboDataDTO(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
