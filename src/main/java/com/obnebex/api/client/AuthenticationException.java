/*
 * Unchecked exception carrying an HTTP status code with its message. description is set only by
 * the three-argument constructor and is otherwise null. SpritzApiClient's token refresh rethrows
 * it instead of swallowing it.
 */
package com.obnebex.api.client;

public class AuthenticationException extends RuntimeException {

    private static final long serialVersionUID = -7220050911993386275L;

    private int httpStatusCode;
    private String description;

    public AuthenticationException(int httpStatusCode, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public AuthenticationException(int httpStatusCode, String message, String description) {
        this(httpStatusCode,message);
        this.description = description;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getDescription() {
        return description;
    }
}
