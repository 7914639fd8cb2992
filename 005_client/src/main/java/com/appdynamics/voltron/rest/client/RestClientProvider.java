/*
 * Guice provider that turns a REST interface into a Feign proxy whose requests go to a base URL
 * looked up on each request.
 */
package com.appdynamics.voltron.rest.client;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.spi.BindingTargetVisitor;
import com.google.inject.spi.ProviderInstanceBinding;
import com.google.inject.spi.ProviderWithExtensionVisitor;
import com.google.inject.spi.Toolable;

import feign.Feign;
import feign.Request;
import feign.RequestTemplate;
import feign.Target;

class RestClientProvider<T> implements ProviderWithExtensionVisitor<T> {
  private final Class<T> targetClass;
  private volatile Feign.Builder feign;
  private volatile Provider<String> baseUrlProvider;

  RestClientProvider(Class<T> targetClass) {
    this.targetClass = targetClass;
  }

  @Override
  public T get() {
    return (T) feign.target(new Target<T>() {
      @Override
      public Class<T> type() {
        return targetClass;
      }

      @Override
      public String name() {
        return url();
      }

      @Override
      public String url() {
        String url = baseUrlProvider.get();
        return url;
      }

      @Override
      public Request apply(RequestTemplate input) {
        input.insert(0, url());
        return input.request();
      }
    });
  }

  /**
   * Guice injects this on the provider instance; the volatile fields make the values visible to
   * whichever thread calls get.
   */
  @Inject
  @Toolable
  void initialize(Feign.Builder feign, @RestClientUrl Provider<String> baseUrlProvider) {
    this.feign = feign;
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public <B, V> V acceptExtensionVisitor(BindingTargetVisitor<B, V> visitor, ProviderInstanceBinding<? extends B> binding) {
    return visitor.visit(binding);
  }
}
