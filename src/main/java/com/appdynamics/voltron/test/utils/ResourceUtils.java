/*
 * Turns a classpath resource name into an absolute file-system path, and throws
 * IllegalStateException when the resource does not exist.
 */
package com.appdynamics.voltron.test.utils;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public final class ResourceUtils {
  public static String resourceFilePath(String resourcePath) {
    try {
      URL rscUrl = ResourceUtils.class.getResource(resourcePath);
      if(rscUrl==null) {
        throw new IllegalStateException("Resource " + resourcePath + " does not exist.");
      }
      try {
        // File(URI) rejects a URI that is not a file: URI, such as a resource packed inside a jar.
        return new File(rscUrl.toURI()).getAbsolutePath();
      } catch (RuntimeException e) {
        throw new RuntimeException("Could not get path from URL " + rscUrl, e);
      }
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }
  
  private ResourceUtils(){
    
  }

}
