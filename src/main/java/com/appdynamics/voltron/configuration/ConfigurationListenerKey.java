package com.appdynamics.voltron.configuration;

import lombok.Value;

/**
 * The MapBinder key of a configuration listener: the configuration name and the class it is built
 * as. Equal keys from several modules merge into one entry.
 */
@Value
class ConfigurationListenerKey {
    String name;
    Class<?> configClass;
}
