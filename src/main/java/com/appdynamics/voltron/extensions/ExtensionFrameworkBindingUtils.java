/*
 * Gives modules one place to contribute to the two set bindings that the extension contexts and
 * manager receive. The package-private methods return the Multibinder itself. The public ones add
 * one element and return its builder, to be finished with a target such as to or toInstance.
 * Multibinder merges set bindings of the same type across modules, so every call adds to one
 * shared set.
 */
package com.appdynamics.voltron.extensions;

import com.google.inject.Binder;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.Multibinder;

/**
 * Utils class to create the multibindings for extension state listeners and extension bindings providers.
 */
public final class ExtensionFrameworkBindingUtils {

  static Multibinder<ExtensionStateListener> extensionStateListenerBinding(Binder binder) {
    return Multibinder.newSetBinder(binder, ExtensionStateListener.class);
  }

  public static LinkedBindingBuilder<ExtensionStateListener> bindExtensionStateListener(Binder binder) {
    return extensionStateListenerBinding(binder).addBinding();
  }

  static Multibinder<ExtensionBindingsProvider> extensionBindingsProviderBinding(Binder binder) {
    return Multibinder.newSetBinder(binder, ExtensionBindingsProvider.class);
  }

  public static LinkedBindingBuilder<ExtensionBindingsProvider> bindExtensionBindingsProvider(Binder binder) {
    return extensionBindingsProviderBinding(binder).addBinding();
  }

  private ExtensionFrameworkBindingUtils() {
    // Utility class.
  }
}
