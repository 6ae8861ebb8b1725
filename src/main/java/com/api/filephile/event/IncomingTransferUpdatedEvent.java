/*
 * Progress notice for an incoming transfer, pairing the association it belongs to with the
 * transfer object, under the INCOMING_TRANSFER_UPDATED code.
 */
package com.api.filephile.event;

import com.api.filephile.Association;
import com.api.filephile.IncomingTransfer;

/**
 * An incoming transfer has been updated
 */
public class IncomingTransferUpdatedEvent extends FilePhileEvent {
	public final Association association;
	public final IncomingTransfer transfer;
	public IncomingTransferUpdatedEvent(Association association,IncomingTransfer transfer) {
		super(INCOMING_TRANSFER_UPDATED);
		this.association = association;
		this.transfer = transfer;
	}
}
