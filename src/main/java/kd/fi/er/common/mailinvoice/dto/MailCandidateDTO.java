/*
 * Plain holder for one mail candidate: record id, mailbox address, subject, sender, received time,
 * score, a newly-found flag and a list of file maps. It has only getters and setters, with no
 * checks and only Java's defaults: score 0, newlyFound false, the rest null.
 */
package kd.fi.er.common.mailinvoice.dto;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class MailCandidateDTO {
    private Long recordId;
    private String emailAddress;
    private String subject;
    private String sender;
    private Date receivedTime;
    /**
     * No range is enforced here; any int is stored as given.
     */
    private int score;
    private boolean newlyFound;
    /**
     * Each entry is a map from text keys to values, and no keys are fixed by this class.
     */
    private List<Map<String, Object>> files;

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public Date getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(Date receivedTime) {
        this.receivedTime = receivedTime;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isNewlyFound() {
        return newlyFound;
    }

    public void setNewlyFound(boolean newlyFound) {
        this.newlyFound = newlyFound;
    }

    public List<Map<String, Object>> getFiles() {
        return files;
    }

    /**
     * Stores the given list itself, so later changes through either reference are shared.
     */
    public void setFiles(List<Map<String, Object>> files) {
        this.files = files;
    }
}
