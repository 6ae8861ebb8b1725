/*
 * Carries a chat message string and the association it arrived on, under the INCOMING_CHAT_MESSAGE
 * type code.
 */
package com.api.filephile.event;

import com.api.filephile.Association;

/**
 * Incoming chat message
 */
public class IncomingChatMessageEvent extends FilePhileEvent {
	public final Association association;
	public final String message;
	public IncomingChatMessageEvent(Association association,String message) {
		super(INCOMING_CHAT_MESSAGE);
		this.association = association;
		this.message = message;
	}
}
