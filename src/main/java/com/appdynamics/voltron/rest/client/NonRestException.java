/*
 * Thrown for a non-2xx response whose payload was not decoded as a RestException.
 */
package com.appdynamics.voltron.rest.client;

import feign.Response;

public class NonRestException extends RuntimeException {
  private final String methodKey;
  private final Response response;

  public NonRestException(String methodKey, Response response) {
    super(buildMessage(methodKey, response));
    this.methodKey = methodKey;
    this.response = response;
  }

  /**
   * Example: key Api#list(), status 500, reason Server Error and no body give "Method: Api#list()
   * - Result: 500 Server Error"; a body adds " - content:" and its string form.
   */
  private static String buildMessage(String methodKey, Response response) {
    StringBuilder builder = new StringBuilder();
    builder.append("Method: ").append(methodKey)
            .append(" - Result: ").append(response.status()).append(" ").append(response.reason());
    if (response.body() != null) {
      builder.append(" - content:\n").append(response.body());
    }
    return builder.toString();
  }

  public String getMethodKey() {
    return methodKey;
  }

  public Response getResponse() {
    return response;
  }

}
