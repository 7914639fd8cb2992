/*
 * Guice base module whose final configure builds one private module. That module holds a fresh
 * lifecycle module, an AnnotatedConfigurationClientModule keyed on ConfigurationInternal, and an
 * eager DynamicConfigurationRegistrar. Only the config beans bound through bindInjectableConfig
 * are exposed from it. Subclasses register configs, listeners and validators inside
 * configureListenersAndValidators, which the delegate calls back. The protected helpers forward to
 * that delegate.
 */
package com.appdynamics.voltron.configuration;

import com.appdynamics.voltron.AppLifecycleModule;
import com.google.inject.AbstractModule;
import com.google.inject.PrivateModule;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.name.Names;

/**
 * Sets up configuration bindings annotated with ConfigurationInternal inside a private module and exposes
 * the injectable configuration beans, so no other module needs to be defined to access the config.
 */
public abstract class DynamicConfigurationClientModule extends AbstractModule {
   /**
    * Assigned only inside the private module's configure. The helpers below therefore work only
    * while that runs, i.e. from configureListenersAndValidators; before then the field is null.
    */
   AnnotatedConfigurationClientModule clientModuleDelegate;

   @Override
   protected final void configure() {
      AppLifecycleModule privateLifecycleModule = new AppLifecycleModule();
      requestInjection(privateLifecycleModule);

      //Need to provide private bindings for anything annotated with ConfigurationInternal
      install(new PrivateModule() {
         @Override
         protected void configure() {
            clientModuleDelegate = new AnnotatedConfigurationClientModule(ConfigurationInternal.class) {
               @Override
               protected void configureListenersAndValidators() {
                  DynamicConfigurationClientModule.this.configureListenersAndValidators();
               }

               @Override
               protected <T> void bindInjectableConfig(String name, Class<T> configClass, T initialValue,
                                                       boolean makeDefault) {
                  super.bindInjectableConfig(name, configClass, initialValue, makeDefault);
                  // Each bound config leaves the private module under @Named(name). With
                  // makeDefault it is also exposed unannotated: name "db" with makeDefault true
                  // yields both @Named("db") Foo and plain Foo.
                  expose(configClass).annotatedWith(Names.named(name));
                  if (makeDefault) {
                     expose(configClass);
                  }
               }
            };
            install(privateLifecycleModule);
            install(clientModuleDelegate);
            // Bound inside the private module and not exposed; eager, so it is built when the
            // injector is created.
            bind(DynamicConfigurationRegistrar.class).asEagerSingleton();
         }
      });
   }

   protected abstract void configureListenersAndValidators();

   protected <T> void bindInjectableConfig(String name, Class<T> configClass, T initialValue,
                                           boolean makeDefault) {
      clientModuleDelegate.bindInjectableConfig(name, configClass, initialValue, makeDefault);
   }

   protected <T> LinkedBindingBuilder<ConfigurationListener<? extends T>> bindConfigListener(
         String name,
         Class<T> configClass) {
      return clientModuleDelegate.bindConfigListener(name, configClass);
   }

   protected <T> LinkedBindingBuilder<CustomValidator<? extends T>> bindCustomValidator(Class<T> configClass) {
      return clientModuleDelegate.bindCustomValidator(configClass);
   }
}
