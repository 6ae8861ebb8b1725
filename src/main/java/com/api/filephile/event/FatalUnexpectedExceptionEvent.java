/*
 * Wraps a throwable treated as fatal, together with a free-form context string, under the
 * FATAL_UNEXPECTED_EXCEPTION type code.
 */
package com.api.filephile.event;

/**
 * Unexpected fatal exception
 */
public class FatalUnexpectedExceptionEvent extends FilePhileEvent {
	public final Throwable exception;
	public final String context;
	public FatalUnexpectedExceptionEvent(Throwable exception,String context) {
		super(FATAL_UNEXPECTED_EXCEPTION);
		this.exception = exception;
		this.context = context;
	}
}
