/*
 * Guice providers that build Feign's Jackson encoder and decoder. Each get call wraps the same
 * injected mapper in a new encoder or decoder, so any mapper settings apply to both directions.
 */
package com.appdynamics.voltron.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Provider;

import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;

/**
 * Providers of the JSON encoder and decoder working on the client module's {@code @VoltronFeign}
 * ObjectMapper.
 */
final class Jackson {

    static class JacksonEncoderProvider implements Provider<Encoder> {
        private final ObjectMapper mapper;

        @Inject
        JacksonEncoderProvider(@VoltronFeign ObjectMapper mapper) {
            this.mapper = mapper;
        }

        @Override
        public Encoder get() {
            return new JacksonEncoder(mapper);
        }
    }

    /**
     * Mirrors the encoder provider, so requests and responses share a single mapper configuration.
     */
    static class JacksonDecoderProvider implements Provider<Decoder> {
        private final ObjectMapper mapper;

        @Inject
        JacksonDecoderProvider(@VoltronFeign ObjectMapper mapper) {
            this.mapper = mapper;
        }

        @Override
        public Decoder get() {
            return new JacksonDecoder(mapper);
        }
    }

    /**
     * Private so that only the nested providers are instantiated.
     */
    private Jackson() {
    }
}
