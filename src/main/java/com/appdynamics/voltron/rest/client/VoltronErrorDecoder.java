/*
 * Turns non-success Feign responses into exceptions. When the first Content-Type value is
 * compatible with RestException's media type, the UTF-8 body is deserialized into a RestException.
 * Otherwise, or when reading or parsing fails, it produces a NonRestException. A 503 result is
 * wrapped in a RetryableException, so Feign's retryer gets a chance to retry it.
 */
package com.appdynamics.voltron.rest.client;

import com.appdynamics.voltron.rest.utils.RestException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.inject.Inject;

import feign.Response;
import feign.RetryableException;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VoltronErrorDecoder implements ErrorDecoder {
    private static final Logger log = LoggerFactory.getLogger(VoltronErrorDecoder.class);

    private final ObjectMapper mapper;

    @Inject
    VoltronErrorDecoder(@VoltronFeign ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public Exception decode(String methodKey, Response response) {
        RuntimeException exception = null;

        Collection<String> contentTypes = response.headers().get("Content-Type");
        // Only the first Content-Type value is checked. A missing or empty header skips straight
        // to the NonRestException fallback.
        if (contentTypes != null
                && !contentTypes.isEmpty()
                && MediaType.valueOf(contentTypes.iterator().next())
                            .isCompatible(RestException.mediaType())) {
            String errorText = null;
            if (response.body() != null) {
                try {
                    try (InputStream input = response.body().asInputStream()) {
                        errorText = CharStreams.toString(new InputStreamReader(input, Charsets.UTF_8));
                        exception = mapper.readValue(errorText, RestException.class);
                    }
                } catch (IOException e) {
                    // Jackson parse errors are IOExceptions too. A null errorText means reading
                    // the body failed, while a non-null one means the text was read but could not
                    // be mapped.
                    if (errorText == null) {
                        log.warn("Could not read exception payload", e);
                    } else {
                        log.warn("Could not parse exception payload " + errorText, e);
                    }
                }
            }
        }

        // Covers a non-matching content type, a missing body, and read or parse failures.
        if (exception == null) {
            exception = new NonRestException(methodKey, response);
        }

        if (!isRetryableException(response)) {
            return exception;
        }

        // The retry-after argument is null, so the retryer applies its own backoff. For example, a
        // 503 carrying a JSON RestException body gives a RetryableException with status 503 whose
        // cause is that RestException, while a 404 HTML page returns a NonRestException directly.
        return new RetryableException(response.status(),
                "Request " + methodKey + " " + response.status() + " " + response.reason(),
                response.request().httpMethod(), exception, null, response.request());
    }

    private boolean isRetryableException(Response response) {
        return response.status() == javax.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE.getStatusCode();
    }

}
