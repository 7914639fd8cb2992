/*
 * Wraps an HTTP error (status, code, user-facing message, optional extra info and a server stack
 * trace) as an unchecked exception that can render itself as a log message or as a JAX-RS
 * response. All data lives in a private Payload object; Lombok's @Delegate exposes Payload's
 * getters and chained setters directly on the exception. The same Payload is sent as the JSON
 * entity of the response. Equality is generated by Lombok from the payload field alone.
 */
package com.appdynamics.voltron.rest.utils;

import com.appdynamics.voltron.utils.ExceptionUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.Delegate;

@EqualsAndHashCode
public class RestException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    @VisibleForTesting
    static final String STACKTRACE_HIDDEN_MESSAGE = "Hidden";

    public static final String STACKTRACE_STRING = "* Server stack trace:";
    public static final boolean OMIT_SERVER_STACKTRACE_LOGGING_DEFAULT = false;

    /**
     * Getter and setter generation is turned off for the field itself, so callers reach the data
     * only through the delegated Payload methods and never get the Payload object.
     */
    @Delegate
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Payload payload;

    /**
     * Leaves every payload field at its default, so serverStackTrace stays null here and
     * getMessage then prints no stack trace section.
     */
    protected RestException() {
        this.payload = new Payload();
    }

    public RestException(int httpStatus, String code, String userMessage, boolean shouldShowStackTrace) {
        this(httpStatus, code, userMessage, null, null, shouldShowStackTrace);
    }

    public RestException(int httpStatus, String code, String userMessage, Throwable cause, boolean shouldShowStackTrace) {
        this(httpStatus, code, userMessage, null, cause, shouldShowStackTrace);
    }

    public RestException(int httpStatus, String code, String userMessage, String additionalInfo, boolean shouldShowStackTrace) {
        this(httpStatus, code, userMessage, additionalInfo, null, shouldShowStackTrace);
    }

    /**
     * A null code or userMessage throws NullPointerException before any field is set. The cause is
     * passed to super first, so the stack trace captured at the end includes it. After this
     * constructor serverStackTrace is never null: it is either the rendered trace or "Hidden".
     */
    public RestException(int httpStatus, String code, String userMessage, String additionalInfo, Throwable cause, boolean shouldShowStackTrace) {
        super(cause);
        Preconditions.checkNotNull(code, "code is null");
        Preconditions.checkNotNull(userMessage, "userMessage is null");
        this.payload = new Payload();
        this.payload
                .setHttpStatus(httpStatus)
                .setCode(code)
                .setUserMessage(userMessage)
                .setAdditionalInfo(additionalInfo)
                .safeSetServerStackTrace(this, shouldShowStackTrace);
    }

    @Override
    public String getMessage() {
        return getMessage(OMIT_SERVER_STACKTRACE_LOGGING_DEFAULT);
    }

    /**
     * For example, userMessage "Not found", status 404 and code "NF" give "Not found (404 - NF)".
     * Because the full constructor always sets a trace, the trace section (possibly just "Hidden")
     * is added unless omitStackTrace is true.
     */
    public String getMessage(boolean omitStackTrace) {
        StringBuilder sb = new StringBuilder();
        sb.append(getUserMessage()).append(" (").append(getHttpStatus()).append(" - ").append(getCode()).append(")");
        if (getAdditionalInfo() != null && !getAdditionalInfo().isEmpty()) {
            sb.append("\n\t* Additional Info:").append(getAdditionalInfo());
        }
        if (!omitStackTrace && getServerStackTrace() != null) {
            sb.append("\n\t");
            sb.append(STACKTRACE_STRING);
            sb.append("\n\t\t");
            // Replaces every newline in the trace with a newline plus two tabs, so each trace line
            // lines up under the header.
            sb.append(getServerStackTrace().replaceAll("\\n", "\n\t\t"));
        }
        return sb.toString();
    }

    public Response getResponse() {
        // The status comes from the payload, and the entity is the Payload itself, so the client
        // receives the same fields the message is built from.
        return Response.status(getHttpStatus())
                .type(mediaType())
                .entity(this.payload).build();
    }

    public static MediaType mediaType() {
        return MediaType.valueOf(AppdMediaTypes.appdJsonType("exception"));
    }

    @Data
    @Accessors(chain = true)
    private static class Payload {
        private int httpStatus;
        private String code;
        private String userMessage;
        private String additionalInfo;
        private String serverStackTrace;

        /**
         * Stores the string ExceptionUtils builds from the given exception when show is true.
         * Otherwise it stores the placeholder, so the client never sees the trace.
         */
        private Payload safeSetServerStackTrace(Exception exception, boolean show) {
            this.serverStackTrace = (show ? ExceptionUtils.toString(exception) : STACKTRACE_HIDDEN_MESSAGE);
            return this;
        }
    }

}
