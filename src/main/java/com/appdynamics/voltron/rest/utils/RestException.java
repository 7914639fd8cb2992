/*
 * Turns a REST error into an HTTP response. The status, code, user message, extra info and server
 * stack trace are held in one private Payload. The constructors fill it, checking that code and
 * message are not null and either capturing this exception's trace or storing a placeholder. The
 * getters and setters read and write it, getMessage renders it as text, and getResponse sends it
 * as the response entity. Equality and hashing depend only on the payload.
 */
package com.appdynamics.voltron.rest.utils;

import com.appdynamics.voltron.utils.ExceptionUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A generic exception for rest calls.
 *
 */
public class RestException extends WebApplicationException {

  private static final long serialVersionUID = 1L;
  @VisibleForTesting
  static final String STACKTRACE_HIDDEN_MESSAGE = "Hidden";

  /**
   * Sole state of the exception: every getter and setter delegates here, and getResponse
   * serializes this object as the body.
   */
  private Payload payload;

  /**
   * Leaves the status at 0 and every string null, so getMessage renders "null (0 - null)" and
   * skips both optional sections.
   */
  protected RestException() {
    payload = new Payload();
  }

  public RestException(int httpStatus, String code, String userMessage, boolean includeStacktrace) {
    this(httpStatus, code, userMessage, null, null, includeStacktrace);
  }

  public RestException(int httpStatus, String code, String userMessage, Throwable cause,
                       boolean includeStacktrace) {
    this(httpStatus, code, userMessage, null, cause, includeStacktrace);
  }

  public RestException(int httpStatus, String code, String userMessage, String addlInfo,
                       boolean includeStacktrace) {
    this(httpStatus, code, userMessage, addlInfo, null, includeStacktrace);
  }

  public RestException(
      int httpStatus,
      String code,
      String userMessage,
      String additionalInfo,
      Throwable cause,
      boolean shouldShowStackTrace) {
    // The cause is handed to the parent, so it is part of the trace that safeSetServerStackTrace
    // captures below.
    super(cause);
    Preconditions.checkNotNull(code, "code is null");
    Preconditions.checkNotNull(userMessage, "userMessage is null");
    payload = new Payload();
    // Passing this captures the trace of this exception, including its cause chain, at
    // construction time rather than when the response is built.
    payload.setHttpStatus(httpStatus)
        .setCode(code)
        .setUserMessage(userMessage)
        .setAdditionalInfo(additionalInfo)
        .safeSetServerStackTrace(this, shouldShowStackTrace);
  }

  @Override
  public String getMessage() {
    // For example, message "Not found", status 404 and code "NF" give "Not found (404 - NF)".
    StringBuilder sb = new StringBuilder()
        .append(getUserMessage())
        .append(" (")
        .append(getHttpStatus())
        .append(" - ")
        .append(getCode())
        .append(")");
    if (getAdditionalInfo() != null && !getAdditionalInfo().isEmpty()) {
      sb.append("\n\t* Additional Info:")
          .append(getAdditionalInfo());
    }
    // Only a null trace skips this section; a hidden trace still appears, showing the placeholder
    // text.
    if (getServerStackTrace() != null) {
      sb.append("\n\t* Server stack trace:\n\t\t");
      // Puts every line of the trace under the same double-tab indent as the section heading.
      sb.append(getServerStackTrace()
          .replaceAll("\\n", "\n\t\t"));
    }
    return sb.toString();
  }

  @Override
  public Response getResponse() {
    // The body is the whole Payload, so the client sees the same fields that getMessage prints.
    return Response.status(getHttpStatus())
        .type(mediaType())
        .entity(payload)
        .build();
  }

  public static MediaType mediaType() {
    return MediaType.valueOf(AppdMediaTypes.appdJsonType("exception"));
  }


  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    // Any subclass can match, since canEqual below accepts every RestException.
    if (!(o instanceof RestException)) return false;
    final RestException other = (RestException) o;
    if (!other.canEqual(this)) return false;
    final Object thisPayload = this.payload;
    final Object otherPayload = other.payload;
    if (thisPayload == null ? otherPayload != null : !thisPayload.equals(otherPayload))
      return false;
    return true;
  }

  public boolean canEqual(final Object other) {
    return other instanceof RestException;
  }

  @Override
  public int hashCode() {
    final int prime = 59;
    int result = 1;
    final Object thisPayload = this.payload;
    // With a single field this comes to 59 plus the payload hash, or just 59 when the payload is
    // null.
    result = result * prime + (thisPayload == null ? 0 : thisPayload.hashCode());
    return result;
  }

  public int getHttpStatus() {
    return payload.getHttpStatus();
  }
  public String getCode() {
    return payload.getCode();
  }
  public String getUserMessage() {
    return payload.getUserMessage();
  }
  public String getAdditionalInfo() {
    return payload.getAdditionalInfo();
  }
  public String getServerStackTrace() {
    return payload.getServerStackTrace();
  }

  /**
   * Setters return the Payload for chained calls, not the exception, and skip the constructor's
   * null checks on code and message.
   */
  public Payload setHttpStatus(int httpStatus) {
    return payload.setHttpStatus(httpStatus);
  }
  public Payload setCode(String code) {
    return payload.setCode(code);
  }
  public Payload setUserMessage(String userMessage) {
    return payload.setUserMessage(userMessage);
  }
  public Payload setAdditionalInfo(String additionalInfo) {
    return payload.setAdditionalInfo(additionalInfo);
  }
  public Payload setServerStackTrace(String serverStackTrace) {
    return payload.setServerStackTrace(serverStackTrace);
  }

  @Data
  @Accessors(chain = true)
  private static class Payload {
    private int httpStatus;
    private String code;
    private String userMessage;
    private String additionalInfo;
    private String serverStackTrace;

    private Payload safeSetServerStackTrace(Exception exception, boolean shouldShow) {
      // Reads the supplied exception now, so a later change to the cause is not reflected in the
      // stored text.
      serverStackTrace = shouldShow ? ExceptionUtils.toString(exception) : STACKTRACE_HIDDEN_MESSAGE;
      return this;
    }
  }
}
