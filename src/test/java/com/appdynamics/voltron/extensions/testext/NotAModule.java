/*
 * Annotated as an extension module, but it is not a Guice module.
 */
package com.appdynamics.voltron.extensions.testext;

import com.appdynamics.voltron.extensions.api.ExtensionModule;

@ExtensionModule
public class NotAModule {
}
