/*
 * Stand-in for Apple's runtime class com.apple.eawt.ApplicationEvent, which exists only in Apple's
 * own Java runtime: an event a listener marks as handled.
 */
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
	private boolean handled;

	public ApplicationEvent(Object source) {
		super(source);
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}
}
