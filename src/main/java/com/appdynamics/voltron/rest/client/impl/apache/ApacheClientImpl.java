/*
 * Adapts Feign's Client interface onto Apache HttpClient. execute turns a Feign request into an
 * Apache request by choosing the method class, attaching the body (gzip-compressed when enabled)
 * and copying headers. It then runs the request with a fresh context that carries the shared auth
 * cache. The nested response handler reads the whole response entity into memory and rebuilds a
 * Feign response with status, reason, headers and body. The auth cache, client and gzip flag are
 * injected once and reused for every call.
 */
package com.appdynamics.voltron.rest.client.impl.apache;

import com.appdynamics.voltron.rest.client.VoltronFeignGzip;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.inject.Inject;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.GzipCompressingEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;

@Slf4j
class ApacheClientImpl implements Client {
  private final AuthCache authCache;
  private final HttpClient httpClient;
  private final boolean gzipEnabled;

  /**
   * Only Guice creates this class; the binding annotations choose which AuthCache, HttpClient and
   * gzip flag are injected.
   */
  @Inject
  @SuppressWarnings("unused")
  private ApacheClientImpl(@ApacheFeignClient AuthCache authCache,
                           @ApacheFeignClient HttpClient httpClient,
                           @VoltronFeignGzip boolean gzipEnabled) {
    this.authCache = authCache;
    this.httpClient = httpClient;
    this.gzipEnabled = gzipEnabled;
  }

  @Override
  public Response execute(Request request, Request.Options options) throws IOException {

    HttpUriRequest apacheRequest = buildRequest(request);
    addBody(apacheRequest, request);
    addHeaders(apacheRequest, request);

    // Each call gets a new context so per-request state stays apart, while every call shares one
    // auth cache. Hosts with preemptive entries therefore get credentials on the first request,
    // without waiting for a challenge.
    HttpClientContext httpContext = new HttpClientContext();
    httpContext.setAuthCache(authCache);

    log.debug("Printing Request: {}", apacheRequest.getRequestLine());
    // With a response handler, Apache HttpClient consumes the entity and releases the pooled
    // connection after the handler returns, which is why the body is copied into a byte array
    // inside the handler. Timeouts come from the client's own configuration, not from the options
    // argument.
    return httpClient.execute(apacheRequest, new FeignResponseHandler(request), httpContext);
  }

  private HttpUriRequest buildRequest(Request request) {
    String uri = request.url();

    switch (request.httpMethod()) {
      case POST:
        return new HttpPost(uri);
      case GET:
        return new HttpGet(uri);
      case PUT:
        return new HttpPut(uri);
      case DELETE:
        return new HttpDelete(uri);
      case PATCH:
        return new HttpPatch(uri);
      default:
        // Any other Feign method, such as HEAD or OPTIONS, fails here before anything is sent.
        throw new IllegalArgumentException("HTTP method " + request.httpMethod() + " is not supported.");
    }
  }

  private void addBody(HttpUriRequest apacheRequest, Request request) {
    // A null or zero-length body attaches no entity, so a PUT with an empty array is sent with no
    // body.
    if (request.body() != null && request.body().length > 0) {

      byte[] body = request.body();
      HttpEntity entity = new ByteArrayEntity(body);
      if(gzipEnabled) {
        // The compressed length differs from the original byte count, so a caller-supplied
        // Content-Length would no longer match; addHeaders drops it.
        entity = new GzipCompressingEntity(entity);
      }

      // Check whether the HTTP method we are using allows entity.
      if (apacheRequest instanceof HttpEntityEnclosingRequest) {
        HttpEntityEnclosingRequest apacheEntityRequest = (HttpEntityEnclosingRequest) apacheRequest;
        apacheEntityRequest.setEntity(entity);
      } else {
        // GET and DELETE map to Apache classes that take no entity, so a body given with them is
        // dropped, not sent.
        log.warn("Method {} does not allow entity, but request body was given. Ignoring.",
                apacheRequest.getMethod());
      }
    }
  }

  private void addHeaders(HttpUriRequest apacheRequest, Request request) {
    for (Map.Entry<String, Collection<String>> headerEntry : request.headers().entrySet()) {
      for (String val : headerEntry.getValue()) {
        // Content-Length is skipped because Apache HttpClient derives it from the attached entity
        // and rejects an entity request that already carries the header. Every other header,
        // repeated values included, is copied as-is.
        if (!headerEntry.getKey().equalsIgnoreCase(HttpHeaders.CONTENT_LENGTH)) {
          apacheRequest.addHeader(headerEntry.getKey(), val);
        }
      }
    }
  }

  @VisibleForTesting
  static class FeignResponseHandler implements ResponseHandler<Response> {
    private final Request request;

    private FeignResponseHandler(Request request) {
      this.request = request;
      log.debug("Request that is sent : {}", request);
    }

    @Override
    public Response handleResponse(HttpResponse response) throws IOException, ClientProtocolException {

      // Stays null when the response has no entity, so the Feign response is built with no body.
      byte[] data = null;
      log.debug("Printing the Request :{}", request.url());
      HttpEntity entity = response.getEntity();

      if (entity != null) {
        log.debug("printing content length of entity:{}", entity.getContentLength());
        ByteArrayOutputStream baos;
        // A positive Content-Length pre-sizes the buffer, so 2048 gives a 2048-byte buffer. Zero,
        // or -1 for an unknown length, falls through to the default growing buffer.
        if (entity.getContentLength() > 0) {
          long contentLength = entity.getContentLength();
          // Java byte arrays are indexed by int, so a declared length above Integer.MAX_VALUE is
          // refused with an IOException before any reading.
          if (contentLength > Integer.MAX_VALUE) {
            log.debug("Cannot handle content larger than: {}" + Integer.MAX_VALUE + " bytes.");
            throw new IOException("Cannot handle content larger than " + Integer.MAX_VALUE + " bytes.");
          }

          // Use the length in the header to make a precise size estimate
          baos = new ByteArrayOutputStream((int) contentLength);
        }

        // Length unknown, use the default buffer size
        else {
          baos = new ByteArrayOutputStream();
        }

        entity.writeTo(baos);
        data = baos.toByteArray();
      }


      log.debug("Got response:{}", response);
      log.debug("Printing Response StatusCode:{}", response.getStatusLine().getStatusCode());
      log.debug("Printing Response ReasonPhrase:{}", response.getStatusLine().getReasonPhrase());
      return Response.builder()
              .request(request)
              .status(response.getStatusLine().getStatusCode())
              .reason(response.getStatusLine().getReasonPhrase())
              .headers(buildHeaders(response.getAllHeaders()))
              .body(data)
              .build();

    }

    private Map<String, Collection<String>> buildHeaders(Header[] allHeaders) {
      // Sized for one value per header name, but the multimap still keeps repeated names: two
      // Set-Cookie headers become one key with both values in arrival order. Keys are
      // case-sensitive, exactly as the server sent them.
      ArrayListMultimap<String, String> multimap = ArrayListMultimap.create(allHeaders.length, 1);
      for (Header header : allHeaders) {
        multimap.put(header.getName(), header.getValue());
      }

      return multimap.asMap();
    }
  }

}
