/*
 * Stand-in for Apple's runtime class com.apple.cocoa.application.NSApplication, which exists only
 * in Apple's own Java runtime. Attention requests get ids and can be cancelled; no Dock icon
 * bounces.
 */
package com.apple.cocoa.application;

import java.util.HashSet;
import java.util.Set;

public class NSApplication {
	private static final NSApplication SHARED = new NSApplication();

	private final Set<Integer> pendingRequests = new HashSet<Integer>();
	private int nextRequestId = 1;

	public static NSApplication sharedApplication() {
		return SHARED;
	}

	public synchronized int requestUserAttention(int requestType) {
		int id = nextRequestId++;
		pendingRequests.add(id);
		return id;
	}

	public synchronized void cancelUserAttentionRequest(int requestId) {
		pendingRequests.remove(requestId);
	}
}
