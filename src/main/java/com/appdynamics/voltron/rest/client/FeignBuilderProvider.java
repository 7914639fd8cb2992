/*
 * Assembles a Feign builder from the injected collaborators, reusing the same stored instances on
 * every call.
 */
package com.appdynamics.voltron.rest.client;

import com.google.inject.Inject;
import com.google.inject.Provider;

import feign.Client;
import feign.Contract;
import feign.Feign;
import feign.Request;
import feign.RequestInterceptor;
import feign.Retryer;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.codec.ErrorDecoder;
import feign.slf4j.Slf4jLogger;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the Feign.Builder from the injected encoder, decoder, contract, client, retryer,
 * timeouts, error decoder, interceptors and logger bound under @VoltronFeign. FeignClientBuilderModule binds it as a singleton, so every
 * REST interface in that module shares one builder.
 */
class FeignBuilderProvider implements Provider<Feign.Builder> {
  private static final Logger log = LoggerFactory.getLogger(FeignBuilderProvider.class);
  private final Encoder encoder;
  private final Decoder decoder;
  private final Contract contract;
  private final ErrorDecoder errorDecoder;
  private final Client client;
  private final Retryer retryer;
  private final Request.Options requestOptions;
  /**
   * Comes from the module's multibinder; Feign applies each interceptor in it to every request
   * made through this builder.
   */
  private final Set<RequestInterceptor> requestInterceptors;

  private final Slf4jLogger logger;

  /**
   * Every parameter carries VoltronFeign, so Guice satisfies it only with a binding made with that
   * annotation; an unqualified binding of the same type does not count.
   */
  @Inject
  FeignBuilderProvider(@VoltronFeign Encoder encoder, @VoltronFeign Decoder decoder, @VoltronFeign Contract contract,
                       @VoltronFeign ErrorDecoder errorDecoder, @VoltronFeign Client client, @VoltronFeign Retryer retryer,
                       @VoltronFeign Request.Options requestOptions,
                       @VoltronFeign Set<RequestInterceptor> requestInterceptors, @VoltronFeign Slf4jLogger logger) {
    this.encoder = encoder;
    this.decoder = decoder;
    this.contract = contract;
    this.errorDecoder = errorDecoder;
    this.client = client;
    this.retryer = retryer;
    this.requestOptions = requestOptions;
    this.requestInterceptors = requestInterceptors;
    this.logger = logger;
  }

  @Override
  public Feign.Builder get() {
    // Each call returns a new builder, but the singleton binding means Guice calls this once and
    // every RestClientProvider in the module targets the same builder.
    return Feign
        .builder()
        .decoder(decoder)
        .encoder(encoder)
        .contract(contract)
        .requestInterceptors(requestInterceptors)
        .client(client)
        .retryer(retryer)
        .options(requestOptions)
        .errorDecoder(errorDecoder)
        .logger(logger);
  }
}
