/*
 * Unchecked exception carrying only a caller-supplied message, which is passed up to
 * RuntimeException.
 */
package com.pelreren.applerosterservice.exceptions;

public class InitializationException extends RosterRuntimeException {
  public InitializationException(String message) {
    super(message);
  }
}
