/*
 * Unchecked exception whose only state is the message given by the thrower.
 */
package com.pelreren.applerosterservice.exceptions;

public class IllegalResponseException extends RosterRuntimeException {
  public IllegalResponseException(final String message) {
    super(message);
  }
}
