/*
 * Carries no data; its MASTER_CONNECTION_ESTABLISHED type code is the whole message.
 */
package com.api.filephile.event;

/**
 * Fully established master connection
 */
public class MasterConnectionEstablishedEvent extends FilePhileEvent {
	public MasterConnectionEstablishedEvent() {
		super(MASTER_CONNECTION_ESTABLISHED);
	}
}
