package com.appdynamics.voltron.rest.client;

import com.appdynamics.voltron.rest.utils.RestException;
import com.appdynamics.voltron.rest.utils.RestExceptionMapper;
import com.appdynamics.voltron.serialization.SimDtoSerializationModule;
import com.appdynamics.voltron.serialization.VoltronJacksonJsonProvider;
import com.appdynamics.voltron.serialization.VoltronSerialization;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.Data;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * A JAX-RS service on 127.0.0.1 answering errors through the project's RestExceptionMapper and JSON
 * through its VoltronJacksonJsonProvider; the API its clients call.
 */
public class TestServer implements AutoCloseable {
    /**
     * Static so the test can read it without a handle on the resource instance Jersey creates;
     * callers reset it before counting.
     */
    static final AtomicInteger BUSY_CALLS = new AtomicInteger();

    /**
     * Lombok generates the getters, setters and equality used by the JSON mapper and the
     * assertions.
     */
    @Data
    public static class Item {
        private String name;
        private int count;
        /**
         * Absent by default, so an item whose note is never set still holds an Optional rather
         * than null.
         */
        private Optional<String> note = Optional.absent();
    }

    @Path("/items")
    public interface ItemsApi {
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        Item echo(Item item);

        @GET
        @Path("/rest-error")
        Item restError();

        @GET
        @Path("/web-error")
        Item webError();

        @GET
        @Path("/boom")
        Item boom();

        @GET
        @Path("/plain-error")
        Item plainError();

        @GET
        @Path("/busy")
        Item busy();

        @GET
        @Path("/slow")
        Item slow();
    }

    @Path("/items")
    public static class ItemsResource {
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        public Item echo(Item item, @HeaderParam("X-Test") String header) {
            item.setName(item.getName() + " " + header);
            item.setCount(item.getCount() + 1);
            return item;
        }

        @GET
        @Path("/rest-error")
        public Item restError() {
            // Mapped to a 409 with code CONFLICT by RestExceptionMapper.
            throw new RestException(409, "CONFLICT", "it conflicts", false);
        }

        @GET
        @Path("/web-error")
        public Item webError() {
            throw new WebApplicationException("gone", 410);
        }

        @GET
        @Path("/boom")
        public Item boom() {
            throw new IllegalStateException("boom");
        }

        @GET
        @Path("/plain-error")
        public Response plainError() {
            // Built as a text/plain Response rather than thrown, so it never passes through the
            // exception mapper.
            return Response.status(400).type(MediaType.TEXT_PLAIN).entity("bad").build();
        }

        @GET
        @Path("/busy")
        public Item busy() {
            BUSY_CALLS.incrementAndGet();
            throw new RestException(503, "BUSY", "try later", false);
        }

        @GET
        @Path("/slow")
        public Item slow() throws InterruptedException {
            // Longer than the clients' 300 ms read timeout.
            Thread.sleep(1500);
            return new Item();
        }
    }

    private final HttpServer server;

    public TestServer() {
        // The provider gets its mapper from a Guice binding marked @VoltronSerialization, so a
        // small injector supplies it.
        VoltronJacksonJsonProvider jsonProvider = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ObjectMapper.class).annotatedWith(VoltronSerialization.class)
                        .toInstance(SimDtoSerializationModule.buildObjectMapper());
            }
        }).getInstance(VoltronJacksonJsonProvider.class);
        ResourceConfig config = new ResourceConfig(ItemsResource.class)
                .register(jsonProvider)
                .register(new RestExceptionMapper(Suppliers.ofInstance(false)));
        // Port 0 lets the system pick a free port, read back by url(); createHttpServer returns a
        // server that is already running.
        server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:0/"), config);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
