/*
 * Declares how a collection of jar URLs becomes a collection of Guice modules.
 */
package com.appdynamics.voltron.extensions;

import com.google.inject.Module;

import java.net.URL;
import java.util.Collection;

interface ExtensionsLoader {

    Collection<Module> loadModulesFromJars(Collection<URL> urls);

}
