/* Stand-in for the platform's OpenAPI error codes: each answers its HTTP status code as text. */
package kd.bos.openapi.common.constant;

public enum ApiErrorCode {
    HTTP_OK("200"), HTTP_BAD_REQUEST("400"), HTTP_UNAUTHORIZED("401"), HTTP_NOT_FOUND("404"), HTTP_INTERNAL_ERROR("500");

    private final String statusCode;

    ApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
