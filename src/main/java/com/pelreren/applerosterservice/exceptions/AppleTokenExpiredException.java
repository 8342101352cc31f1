/*
 * Another ClientHttpException subtype that adds nothing but its type, which handlers can catch on.
 */
package com.pelreren.applerosterservice.exceptions;

import org.springframework.http.client.ClientHttpResponse;

public class AppleTokenExpiredException extends ClientHttpException {
  public AppleTokenExpiredException(ClientHttpResponse clientHttpResponse) {
    super(clientHttpResponse);
  }
}
