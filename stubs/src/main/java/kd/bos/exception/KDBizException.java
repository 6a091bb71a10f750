/* Stand-in for the platform's KDBizException: a business error with a user-facing message. */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
