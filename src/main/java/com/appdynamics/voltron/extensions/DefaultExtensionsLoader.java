package com.appdynamics.voltron.extensions;

import com.appdynamics.voltron.extensions.api.ExtensionModule;
import com.google.inject.Module;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link ExtensionsLoader}.
 */
class DefaultExtensionsLoader implements ExtensionsLoader {
  private static final Logger log = LoggerFactory.getLogger(DefaultExtensionsLoader.class);

  @Override
  public Collection<Module> loadModulesFromJars(Collection<URL> jarUrls) {
    log.debug("Loading modules from {}", jarUrls);
    // One loader spans all the extension's JARs, so classes in one JAR can see another. The parent
    // lets Module and ExtensionModule resolve to the framework's classes, which the
    // isAssignableFrom check depends on.
    URLClassLoader classLoader = new URLClassLoader(jarUrls.toArray(new URL[jarUrls.size()])
        , getClass().getClassLoader());
    List<Module> modules = new ArrayList<>();
    // Each JAR is scanned separately so that logs and errors can name the JAR a module came from.
    for (URL jarUrl : jarUrls) {
      Set<Class<? extends Module>> moduleClasses = loadClasses(classLoader, jarUrl);
      if (!moduleClasses.isEmpty()) {
        log.debug("Found module classes {} in {}", moduleClasses, jarUrl);
      }
      try {
        modules.addAll(instantiateModules(moduleClasses, jarUrl));
      } catch (ModuleLoadingException e) {
        // No module of these JARs is returned, so the loader is closed to release them.
        IOUtils.closeQuietly(classLoader);
        throw e;
      }
    }
    return modules;
  }

  /**
   * Instantiates all modules using the public, no-arg constructors.
   *
   * @param moduleClasses classes to instantiate
   * @param jarFileUrl    the JAR URL that the module comes from
   * @return the instantiated modules
   */
  static List<Module> instantiateModules(Set<Class<? extends Module>> moduleClasses, URL jarFileUrl) {
    List<Module> modules = new ArrayList<>(moduleClasses.size());
    for (Class<? extends Module> modClass : moduleClasses) {
      try {
        log.debug("Instantiating {}", modClass);
        // Needs an accessible no-arg constructor. Any failure, including one thrown by the
        // constructor, aborts the whole load, so no partial module list is returned.
        Module module = modClass.newInstance();
        modules.add(module);
      } catch (Exception e) {
        throw new ModuleLoadingException("Could not load extension module " + modClass
            + " from " + jarFileUrl + ". Make sure the module class has a public, no-args constructor.", e);
      }
    }
    log.debug("Instantiated all extension modules from {}", jarFileUrl);
    return modules;
  }

  /**
   * Creates new {@link Reflections} for a given classloader and JAR URL, and then uses these to get all classes
   * annotated with {@link ExtensionModule}.
   *
   * @param classLoader the classloader
   * @param jarUrl      the JAR URL
   * @return the classes annotated with {@code @}{@link ExtensionModule}
   */
  private static Set<Class<? extends Module>> loadClasses(ClassLoader classLoader, URL jarUrl) {
    Reflections reflections = new Reflections(jarUrl, classLoader);
    Set<Class<?>> annotatedClasses = reflections.getTypesAnnotatedWith(ExtensionModule.class);
    // A HashSet, so the instantiation order of modules within a JAR is unspecified.
    Set<Class<? extends Module>> moduleClasses = new HashSet<>();
    for (Class<?> klass : annotatedClasses) {
      if (Module.class.isAssignableFrom(klass)) {
        @SuppressWarnings("unchecked")
        Class<? extends Module> moduleClass = (Class<? extends Module>) klass;
        moduleClasses.add(moduleClass);
      } else {
        // A misannotated type is only logged and skipped; it never fails the load.
        log.info("Extension from JAR {} contains a programming error. It has a non-module type ({}) that is " +
                "annotated with the ExtensionModule annotation.", jarUrl, klass);
      }
    }
    return moduleClasses;
  }
}
