/*
 * Checked exception with no state of its own; each of the four constructors forwards an optional
 * message and cause to Exception.
 */
package com.api.filephile;

public class NoMoreTransferSlotsAvailableException extends Exception {

	private static final long serialVersionUID = -1209777011941366625L;

	public NoMoreTransferSlotsAvailableException() { }

	public NoMoreTransferSlotsAvailableException(String message) {
		super(message);
	}

	public NoMoreTransferSlotsAvailableException(Throwable cause) {
		super(cause);
	}

	public NoMoreTransferSlotsAvailableException(String message, Throwable cause) {
		super(message, cause);
	}

}
