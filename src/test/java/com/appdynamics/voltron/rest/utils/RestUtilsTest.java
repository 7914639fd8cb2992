/*
 * Checks RestExceptionMapper, the shared ObjectMapper and the string helpers directly, without a
 * server. Mapper responses are turned back into maps through the same ObjectMapper so fields can
 * be read by name. One mapper shows stack traces and one hides them, each built from a fixed
 * supplier.
 */
package com.appdynamics.voltron.rest.utils;

import com.appdynamics.voltron.serialization.SimDtoSerializationModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RestUtilsTest {
    private final ObjectMapper mapper = SimDtoSerializationModule.buildObjectMapper();

    /**
     * The entity is an object, not JSON text, so convertValue maps it to its fields.
     */
    private Map<?, ?> payload(Response response) {
        return mapper.convertValue(response.getEntity(), Map.class);
    }

    @Test
    public void mapperKeepsWebStatusAndShowsStackTraceOnlyWhenAsked() {
        RestExceptionMapper showing = new RestExceptionMapper(Suppliers.ofInstance(true));
        RestExceptionMapper hiding = new RestExceptionMapper(Suppliers.ofInstance(false));

        // A web exception keeps its own status and is given the exception media type and a generic
        // code; the hiding mapper replaces the stack trace with Hidden.
        Response web = hiding.toResponse(new WebApplicationException(404));
        assertEquals(404, web.getStatus());
        assertEquals(RestException.mediaType(), web.getMediaType());
        assertEquals("UNKNOWN_WEB_EXCEPTION", payload(web).get("code"));
        assertEquals("Hidden", payload(web).get("serverStackTrace"));

        Response other = showing.toResponse(new IllegalStateException("secret"));
        assertEquals(500, other.getStatus());
        assertEquals("An unexpected error occurred", payload(other).get("userMessage"));
        // The showing mapper puts the real stack trace in the body, including the exception's
        // class and message.
        assertTrue((String) payload(other).get("serverStackTrace"),
                ((String) payload(other).get("serverStackTrace")).contains("IllegalStateException: secret"));

        RestException rest = new RestException(418, "TEAPOT", "short and stout", "spout", true);
        Response own = hiding.toResponse(rest);
        assertEquals(418, own.getStatus());
        assertEquals("spout", payload(own).get("additionalInfo"));
        // The message packs user message, status and code, then the additional info on an indented
        // line.
        assertTrue(rest.getMessage(), rest.getMessage().startsWith("short and stout (418 - TEAPOT)\n\t* Additional Info:spout"));
    }

    @Test
    public void objectMapperReadsAndWritesGuavaTypes() throws Exception {
        // A present Optional is written as its bare value.
        assertEquals("{\"value\":\"x\"}", mapper.writeValueAsString(Collections.singletonMap("value", Optional.of("x"))));
        // An explicit null reads back as absent, not as a null field.
        Holder holder = mapper.readValue("{\"value\":null}", Holder.class);
        assertEquals(Optional.absent(), holder.value);
    }

    /**
     * Public and static with a public field so the mapper can build and fill it without accessors.
     */
    public static class Holder {
        public Optional<String> value;
    }

    @Test
    public void mediaTypesAndIdStrings() {
        assertEquals("application/vnd.appd.exception+json", RestException.mediaType().toString());
        assertEquals("application/vnd.appd.list.node+json", AppdMediaTypes.appdJsonListType("node"));
        // Blanks are trimmed, empty parts skipped and duplicates folded: " 1, 2,,2 " gives {1, 2}.
        assertEquals(ImmutableSet.of(1L, 2L), StringParsing.convertStringIdsToSetIds(" 1, 2,,2 "));
        // The list form keeps order and duplicates.
        assertEquals(ImmutableList.of(3L, 1L, 3L), StringParsing.convertStringDataToList("3,1,3"));
        assertEquals(ImmutableSet.of("a", "b"), StringParsing.convertStringsToSetStrings("a, b,"));
        assertEquals("4,5", StringParsing.convertCollectionIdsToStringIds(ImmutableList.of(4L, 5L)));
        // An empty collection yields an empty string.
        assertEquals("", StringParsing.convertCollectionIdsToStringIds(ImmutableList.<Long>of()));
        try {
            // A part that is not a number fails the whole parse.
            StringParsing.convertStringIdsToSetIds("1,x");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
