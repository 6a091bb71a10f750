/*
 * Carries the outcome of a mutation as mutable fields with plain getters and setters.
 */
package kd.fi.er.business.ai.service.mutation;

import java.util.Map;

public class MutationResult {
    private String status;
    /**
     * A primitive boolean, so a result whose setOk was never called reads as false, while the
     * object fields stay null.
     */
    private boolean ok;
    /**
     * Kept by reference; the getter returns the map the setter was given.
     */
    private Map<String, Object> publicView;
    private String pendingOperationId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public Map<String, Object> getPublicView() {
        return publicView;
    }

    public void setPublicView(Map<String, Object> publicView) {
        this.publicView = publicView;
    }

    public String getPendingOperationId() {
        return pendingOperationId;
    }

    public void setPendingOperationId(String pendingOperationId) {
        this.pendingOperationId = pendingOperationId;
    }
}
