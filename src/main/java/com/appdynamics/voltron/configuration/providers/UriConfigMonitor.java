/*
 * Adds a URI to, or removes it from, the set watched for configuration files.
 */
package com.appdynamics.voltron.configuration.providers;

import java.net.URI;

public interface UriConfigMonitor {
   void addUriToMonitorForConfigFiles(URI uri);
   void removeUriToMonitorForConfigFiles(URI uri);
}
