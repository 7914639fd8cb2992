/*
 * Holds two injected maps, one of listeners keyed by a name and config class and one of custom
 * validators keyed by config class, and forwards every entry to the shared ConfigurationRegistrar.
 * The lifecycle hooks run in a fixed order: all listeners first, then all validators, both when
 * adding and when removing. A listener that fails with a configuration error is logged and
 * skipped, while an interrupt ends the pass early. The private helpers cast to raw types so that
 * the wildcard-typed entries fit the registrar's typed methods.
 */
package com.appdynamics.voltron.configuration;

import com.google.inject.Inject;

import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * After construction, registers every bound listener and custom validator with
 * ConfigurationRegistrar. Before destruction, it removes them again.
 */
class DynamicConfigurationRegistrar {
   private static final Logger log = LoggerFactory.getLogger(DynamicConfigurationRegistrar.class);

   /**
    * Each key supplies both a name and a config class, and every listener in its set is registered
    * under that same pair.
    */
   private final Map<ConfigurationListenerKey, Set<ConfigurationListener<?>>>
         allListeners;
   /**
    * Keyed by config class alone, since validators are registered without a name.
    */
   private final Map<Class<?>, Set<CustomValidator<?>>>
         customValidators;
   /**
    * The only target of every add and remove call made here.
    */
   private final ConfigurationRegistrar configurationRegistrar;

   @Inject
   DynamicConfigurationRegistrar(
         @ConfigurationInternal
         Map<ConfigurationListenerKey, Set<ConfigurationListener<?>>> allListeners,
         @ConfigurationInternal Map<Class<?>, Set<CustomValidator<?>>> customValidators,
         ConfigurationRegistrar configurationRegistrar) {
      this.allListeners = allListeners;
      this.customValidators = customValidators;
      this.configurationRegistrar = configurationRegistrar;
   }

   @PostConstruct
   private void addListenersAndValidators() {
      for (Map.Entry<ConfigurationListenerKey, Set<ConfigurationListener<?>>> listener : allListeners.entrySet()) {
         String name = listener.getKey().getName();
         Class<?> configClass = listener.getKey().getConfigClass();

         // A key holding two listeners yields two registrar calls that share one name and class.
         for (ConfigurationListener<?> configurationListener : listener.getValue()) {
            try {
               addConfigListener(name, configClass, configurationListener);
            } catch (InterruptedException e) {
               // Restore the interrupt flag and stop. Listeners not yet reached and all custom
               // validators are then left unregistered.
               Thread.currentThread().interrupt();
               return;
            } catch (ConfigurationException e) {
               // A listener that fails is logged and skipped, so the remaining ones still
               // register.
               log.warn("Could not add config listener " + configurationListener + " for " + name + " and type " +
                        configClass + ". Skipping..." + " Some functions may not work.", e);
            }
         }
      }

      // Validator calls declare no checked exceptions, so a runtime exception thrown by the
      // registrar ends this loop and leaves later validators unregistered.
      for (Map.Entry<Class<?>, Set<CustomValidator<?>>> entry : customValidators.entrySet()) {
         Class<?> configClass = entry.getKey();
         for (CustomValidator<?> validator : entry.getValue()) {
            addCustomValidator(configClass, validator);
         }
      }
   }

   @PreDestroy
   private void removeListenersAndValidators() {
      for (Map.Entry<ConfigurationListenerKey, Set<ConfigurationListener<?>>> listener : allListeners.entrySet()) {
         String name = listener.getKey().getName();
         Class<?> configClass = listener.getKey().getConfigClass();

         for (ConfigurationListener<?> configurationListener : listener.getValue()) {
            try {
               removeConfigListener(name, configClass, configurationListener);
            } catch (InterruptedException e) {
               // Same on removal. Remaining listeners and all validators stay registered with the
               // registrar.
               Thread.currentThread().interrupt();
               return;
            } catch (ConfigurationException e) {
               log.warn("Could not add config listener " + configurationListener + " for " + name + " and type " +
                        configClass + ". Skipping..." + " Some functions may not work.", e);
            }
         }
      }

      // Validators are removed only after every listener has been handled, in the same order used
      // at registration.
      for (Map.Entry<Class<?>, Set<CustomValidator<?>>> entry : customValidators.entrySet()) {
         Class<?> configClass = entry.getKey();
         for (CustomValidator<?> validator : entry.getValue()) {
            removeCustomValidator(configClass, validator);
         }
      }
   }

   /**
    * The class key and the validator pass through unchanged. The map is assumed to pair each class
    * with validators of that type.
    */
   @SuppressWarnings("unchecked")
   private void addCustomValidator(Class<?> configClass, CustomValidator<?> validator) {
      configurationRegistrar.addCustomValidator((Class) configClass, (CustomValidator) validator);
   }

   /**
    * Raw casts drop the wildcards so the registrar's typed method accepts the name, class and
    * listener unchanged. Checked exceptions go to the caller, which handles each listener
    * separately.
    */
   @SuppressWarnings("unchecked")
   private void addConfigListener(String name, Class<?> configClass,
                                  ConfigurationListener<?> configurationListener)
      throws InterruptedException, ConfigurationException {
      configurationRegistrar.addConfigurationListener(name, (Class) configClass, (ConfigurationListener) configurationListener);
   }

   /**
    * Uses the same raw casts as addCustomValidator and declares no checked exceptions.
    */
   @SuppressWarnings("unchecked")
   private void removeCustomValidator(Class<?> configClass, CustomValidator<?> validator) {
      configurationRegistrar.removeCustomValidator((Class) configClass, (CustomValidator) validator);
   }

   /**
    * Mirrors addConfigListener. A failure here is logged per listener by
    * removeListenersAndValidators.
    */
   @SuppressWarnings("unchecked")
   private void removeConfigListener(String name, Class<?> configClass,
                                     ConfigurationListener<?> configurationListener)
      throws InterruptedException, ConfigurationException {
      configurationRegistrar.removeConfigurationListener(name, (Class) configClass, (ConfigurationListener) configurationListener);
   }

}
