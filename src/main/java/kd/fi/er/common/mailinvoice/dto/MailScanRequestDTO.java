/*
 * Holds one email configuration id through a plain getter and setter pair.
 */
package kd.fi.er.common.mailinvoice.dto;


public class MailScanRequestDTO {
    private Long emailConfigId;

    public Long getEmailConfigId() {
        return emailConfigId;
    }

    public void setEmailConfigId(Long emailConfigId) {
        this.emailConfigId = emailConfigId;
    }
}
