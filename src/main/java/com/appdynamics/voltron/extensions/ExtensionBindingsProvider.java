package com.appdynamics.voltron.extensions;

import com.google.inject.Binder;

/**
 * Provides additional bindings that are added to the injector of every extension.
 */
public interface ExtensionBindingsProvider {

  /**
   * Configures the additional bindings for an extension.
   *
   * @param extensionId     the extension whose bindings are being configured
   * @param extensionBinder an extension specific binder to map requests to.
   */
  void configure(String extensionId, Binder extensionBinder);
}
