/*
 * Wraps a throwable treated as non-fatal, together with a free-form context string, under the
 * WARNING_UNEXPECTED_EXCEPTION type code.
 */
package com.api.filephile.event;

/**
 * Unexpected non-fatal exception
 */
public class WarningUnexpectedExceptionEvent extends FilePhileEvent {
	public final Throwable exception;
	public final String context;
	public WarningUnexpectedExceptionEvent(Throwable exception,String context) {
		super(WARNING_UNEXPECTED_EXCEPTION);
		this.exception = exception;
		this.context = context;
	}
}
