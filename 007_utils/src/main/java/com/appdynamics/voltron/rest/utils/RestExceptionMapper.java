/*
 * Converts any exception that reaches JAX-RS into a Response whose body is a RestException
 * payload. A RestException supplies its own response unchanged. A WebApplicationException keeps
 * its status, and any other exception becomes a 500 "INTERNAL_ERROR". In both wrapped cases the
 * supplier is asked, on each call, whether the client gets the stack trace or the "Hidden"
 * placeholder.
 */
package com.appdynamics.voltron.rest.utils;

import com.google.common.base.Supplier;

import java.beans.ConstructorProperties;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Provider
@Slf4j
@AllArgsConstructor(onConstructor = @_(@ConstructorProperties({"includeExceptionSupplier"})))
public class RestExceptionMapper implements ExceptionMapper<Exception> {

    private final Supplier<Boolean> includeExceptionSupplier;

    @Override
    public final Response toResponse(Exception exception) {

        if (!(exception instanceof RestException)) {

            if (exception instanceof WebApplicationException) {

                WebApplicationException webExc = (WebApplicationException) exception;
                Response response = webExc.getResponse();
                String msg = exception.getMessage();
                // Message fallback order: a non-empty exception message, then the response
                // entity's toString, then "Unknown error" when the message is null. An empty
                // message with no entity stays empty.
                if (msg == null || msg.length() == 0) {
                    if (response.getEntity() != null) {
                        msg = response.getEntity().toString();
                    } else if (msg == null) {
                        msg = "Unknown error";
                    }
                }

                // The original exception becomes the cause, so when the trace is shown it includes
                // the wrapped exception.
                RestException restException = new RestException(webExc.getResponse().getStatus(), "UNKNOWN_WEB_EXCEPTION", msg, exception, includeExceptionSupplier.get());
                return restException.getResponse();

            } else {

                RestException restException = new RestException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "INTERNAL_ERROR", "An unexpected error occurred", exception, includeExceptionSupplier.get());
                return restException.getResponse();

            }

        } else {
            return ((RestException) exception).getResponse();
        }
    }
}
