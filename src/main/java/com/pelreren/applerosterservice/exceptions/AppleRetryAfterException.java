/*
 * ClientHttpException subtype holding the HTTP response, so handlers can catch this case on its
 * own.
 */
package com.pelreren.applerosterservice.exceptions;

import org.springframework.http.client.ClientHttpResponse;

public class AppleRetryAfterException extends ClientHttpException {
  public AppleRetryAfterException(ClientHttpResponse clientHttpResponse) {
    super(clientHttpResponse);
  }
}
