package com.obnebex.api.common;

/**
 * Error reported by the API, identified by a numeric code: an HTTP status or an application error
 * code from the server's JSON error body.
 */
public class APIException extends RuntimeException {

    private static final long serialVersionUID = 4186517349286519537L;

    private int code;

    public APIException(int code, String message) {
        super(message);
        this.code = code;
    }

    public APIException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
