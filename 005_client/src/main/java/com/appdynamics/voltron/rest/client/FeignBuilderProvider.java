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

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the Feign.Builder from the injected encoder, decoder, contract, client, retryer,
 * timeouts, error decoder and interceptors. FeignClientModule binds it as a singleton, so every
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
  private final Set<RequestInterceptor> requestInterceptors;

  @Inject
  FeignBuilderProvider(Encoder encoder, Decoder decoder, Contract contract,
                       ErrorDecoder errorDecoder, Client client, Retryer retryer,
                       Request.Options requestOptions, Set<RequestInterceptor> requestInterceptors) {
    this.encoder = encoder;
    this.decoder = decoder;
    this.contract = contract;
    this.errorDecoder = errorDecoder;
    this.client = client;
    this.retryer = retryer;
    this.requestOptions = requestOptions;
    this.requestInterceptors = requestInterceptors;
  }

  @Override
  public Feign.Builder get() {
    // The interceptor set comes from a Multibinder and is empty, not null, when no interceptor was
    // registered.
    return Feign
        .builder()
        .decoder(decoder)
        .encoder(encoder)
        .contract(contract)
        .requestInterceptors(requestInterceptors)
        .client(client)
        .retryer(retryer)
        .options(requestOptions)
        .errorDecoder(errorDecoder);
  }
}
