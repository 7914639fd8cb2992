package com.appdynamics.voltron.rest.client;

import com.appdynamics.voltron.rest.utils.RestException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.inject.Inject;

import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class tries to parse the payload from any non-2xx response and decode it to a {@link RestException}.
 * If the payload cannot be handled as a rest exception then a {@link NonRestException} is raised.
 * Upon parsing of the payload, in case a 503 is detected, a {@link VoltronRetryableException}
 * is raised to make feign default behaviour retry the request.
 */
class VoltronErrorDecoder implements ErrorDecoder {
  private static final Logger log = LoggerFactory.getLogger(VoltronErrorDecoder.class);
  private final ObjectMapper mapper;

  @Inject
  VoltronErrorDecoder(@VoltronFeign ObjectMapper mapper) {
    this.mapper = mapper;
  }

  @Override
  public Exception decode(final String methodKey, final Response response) {
    RuntimeException restException = null;

    // Only the first Content-Type value is checked. A missing or empty header skips parsing and
    // ends in a NonRestException.
    Collection<String> contentTypes = response.headers().get("Content-Type");
    if (contentTypes != null && !contentTypes.isEmpty()) {
      String contentType = contentTypes.iterator().next();
      if (MediaType.valueOf(contentType).isCompatible(RestException.mediaType()))  {
        String stringContent = null;
        try (InputStream inputStream = response.body().asInputStream()) {
          stringContent = CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));
          restException = mapper.readValue(stringContent, RestException.class);
        } catch (IOException exception) {
          // stringContent is still null when reading the body failed, and set when only JSON
          // mapping failed; this picks the log message.
          if (stringContent == null) {
            log.warn("Could not read exception payload", exception);
          } else {
            log.warn("Could not parse exception payload " + stringContent, exception);
          }
        }
      }
    }

    // This covers every case where no RestException was decoded: no header, another media type, or
    // a read or parse failure.
    if (restException == null) {
      restException = new NonRestException(methodKey, response);
    }

    // Only 503 is retried. Every other status returns the decoded exception straight to the
    // caller.
    if (!isRetryableException(response)) {
      return restException;
    }

    // Wrapping it as a RetryableException hands it to the Retryer. VoltronRetryer rethrows the
    // inner exception once retries run out.
    return new VoltronRetryableException(restException);
  }

  private boolean isRetryableException(Response response) {
    return response.status() == javax.ws.rs.core.Response.Status.SERVICE_UNAVAILABLE.getStatusCode();
  }

}
