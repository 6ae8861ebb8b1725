/*
 * Stand-in for Apple's runtime class com.apple.cocoa.application.NSApplication, which exists only
 * in Apple's own Java runtime. Attention requests get ids; no Dock icon bounces, so cancelling one
 * does nothing.
 */
package com.apple.cocoa.application;

public class NSApplication {
	private static final NSApplication SHARED = new NSApplication();

	private int nextRequestId = 1;

	public static NSApplication sharedApplication() {
		return SHARED;
	}

	public synchronized int requestUserAttention(int requestType) {
		return nextRequestId++;
	}

	public void cancelUserAttentionRequest(int requestId) {
	}
}
