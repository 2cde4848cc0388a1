/*
 * Checks a condition and fails with an Error, which a catch of Exception does not intercept.
 */
package com.dalvirio.impl.debug;

public class Assert {
  /** Throws an Error with the message when the condition is false. */
  public static void condition(boolean condition, String message) {
    if(!condition) throw new Error("Assertion failed: " + message);
  }
}
