/*
 * Gives the module's CloseableHttpClient the plain HttpClient interface, forwarding every call
 * unchanged, and closes it through a @PreDestroy hook. The lifecycle module records that hook only
 * for instances built by an injector that installs it, and it runs when the lifecycle stops. All
 * request methods share the one delegate and its connection pool.
 */
package com.appdynamics.voltron.rest.client.impl.apache;

import com.google.inject.Inject;

import java.io.IOException;

import javax.annotation.PreDestroy;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * The HttpClient of an Apache client module: forwards to the module's CloseableHttpClient and closes
 * it, with its connection pool, when the lifecycle stops.
 */
@SuppressWarnings("deprecation")
class ManagedHttpClient implements HttpClient {
    /**
     * This wrapper owns the client, since close shuts it down. Closing it elsewhere leaves the
     * forwarded calls working on a closed client.
     */
    private final CloseableHttpClient delegate;

    @Inject
    ManagedHttpClient(@ApacheFeignClient CloseableHttpClient delegate) {
        this.delegate = delegate;
    }

    @PreDestroy
    void close() throws IOException {
        delegate.close();
    }

    /**
     * This and the connection manager getter belong to the deprecated HttpClient API, hence the
     * class-level suppression. They return the delegate's own objects.
     */
    @Override
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return delegate.execute(request, context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        return delegate.execute(target, request);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        return delegate.execute(target, request, context);
    }

    /**
     * In the handler variants the delegate passes the response to the handler and returns the
     * handler's result.
     */
    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
        return delegate.execute(request, handler);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context)
            throws IOException {
        return delegate.execute(request, handler, context);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler)
            throws IOException {
        return delegate.execute(target, request, handler);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler,
                         HttpContext context) throws IOException {
        return delegate.execute(target, request, handler, context);
    }
}
