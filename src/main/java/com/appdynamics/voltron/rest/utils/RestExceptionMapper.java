/*
 * Registered as a JAX-RS provider, this mapper turns every exception that reaches it into a
 * response built from a RestException. A RestException is answered as it is. Any other
 * WebApplicationException keeps its status, with a message taken from the exception or its entity.
 * Everything else becomes a 500 with a fixed code and message. The injected supplier is read once
 * for each mapped exception and decides whether the stack trace is shown.
 */
package com.appdynamics.voltron.rest.utils;

import com.google.common.base.Supplier;

import java.beans.ConstructorProperties;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code ExceptionMapper} implementation that maps all (uncaught) exceptions to a {@link RestException}
 * instance. These {@code RestException} instances get sent back to the client as the response.
 *
 */
@Provider
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties("includeExceptionSupplier")))
public class RestExceptionMapper implements ExceptionMapper<Exception> {
  private static final Logger log = LoggerFactory.getLogger(RestExceptionMapper.class);
  private final Supplier<Boolean> includeExceptionSupplier;

  @Override
  public final Response toResponse(Exception exception) {
    log.debug("Mapping exception", exception);
    // Returned unchanged, so its own code and stack-trace choice win over the supplier.
    if (exception instanceof RestException) {
      return ((RestException) exception).getResponse();
    } else if (exception instanceof WebApplicationException) {
      WebApplicationException webExc = (WebApplicationException) exception;
      Response response = webExc.getResponse();
      String msg = exception.getMessage();
      // An empty message falls back to the entity's text; if there is no entity, msg stays an
      // empty string rather than null.
      if ((msg == null || msg.length() == 0) && response.getEntity() != null) {
        msg = response.getEntity().toString();
      }
      // Needed because the RestException constructor rejects a null user message.
      if (msg == null) {
        msg = "Unknown error";
      }

      RestException restException =
          new RestException(
              webExc.getResponse().getStatus(),
              "UNKNOWN_WEB_EXCEPTION",
              msg,
              exception,
              this.includeExceptionSupplier.get());
      return restException.getResponse();
    } else {
      // The client gets only this generic message; the original exception reaches it only through
      // the stack trace, when the supplier allows that.
      RestException restException =
          new RestException(
              Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(),
              "INTERNAL_ERROR",
              "An unexpected error occurred",
              exception,
              this.includeExceptionSupplier.get());
      return restException.getResponse();
    }
  }
}
