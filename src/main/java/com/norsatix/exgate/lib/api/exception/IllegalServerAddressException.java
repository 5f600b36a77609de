/*
 * Unchecked exception with no fields or constructors of its own, so throwers need no throws
 * clause.
 */
package com.norsatix.exgate.lib.api.exception;

public class IllegalServerAddressException extends RuntimeException {
}
