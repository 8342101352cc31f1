/*
 * Unchecked exception that keeps the HTTP response so handlers can inspect it through the getter.
 */
package com.pelreren.applerosterservice.exceptions;

import org.springframework.http.client.ClientHttpResponse;

public class ClientHttpException extends RosterRuntimeException {
  private final ClientHttpResponse clientHttpResponse;

  /**
   * The no-argument parent constructor runs here, so getMessage returns null.
   */
  public ClientHttpException(ClientHttpResponse clientHttpResponse) {
    this.clientHttpResponse = clientHttpResponse;
  }

  public ClientHttpResponse getClientHttpResponse() {
    return clientHttpResponse;
  }
}
