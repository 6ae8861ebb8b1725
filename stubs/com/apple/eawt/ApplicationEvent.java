/*
 * Stand-in for Apple's runtime class com.apple.eawt.ApplicationEvent, which exists only in Apple's
 * own Java runtime: an event a listener marks as handled. Nothing here reads the mark.
 */
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
	public ApplicationEvent(Object source) {
		super(source);
	}

	public void setHandled(boolean handled) {
	}
}
