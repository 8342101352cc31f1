/*
 * Unchecked base of these exceptions; its no-argument constructor leaves the message null.
 */
package com.pelreren.applerosterservice.exceptions;

public class RosterRuntimeException extends RuntimeException {
  public RosterRuntimeException() {}

  public RosterRuntimeException(final String message) {
    super(message);
  }
}
