/*
 * Reports the master connection closing, carrying a short error code under the
 * MASTER_CONNECTION_CLOSED type.
 */
package com.api.filephile.event;

/**
 * Master connection has been closed
 */
public class MasterConnectionClosedEvent extends FilePhileEvent {
	public final short masterError;
	public MasterConnectionClosedEvent(short masterError) {
		super(MASTER_CONNECTION_CLOSED);
		this.masterError = masterError;
	}
}
