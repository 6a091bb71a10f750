/* Stand-in for the platform's KDException. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private ErrorCode errorCode;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        // The args are ignored, so the message is the ErrorCode's text unchanged, while the
        // platform's KDException fills them into that text.
        super(errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    protected KDException(String message) {
        super(message);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
