/*
 * Final notice for an incoming transfer, pairing the association it belongs to with the transfer
 * object, under the INCOMING_TRANSFER_COMPLETE code.
 */
package com.api.filephile.event;

import com.api.filephile.Association;
import com.api.filephile.IncomingTransfer;

/**
 * Final update on an incoming transfer
 */
public class IncomingTransferCompleteEvent extends FilePhileEvent {
	public final Association association;
	public final IncomingTransfer transfer;
	public IncomingTransferCompleteEvent(Association association,IncomingTransfer transfer) {
		super(INCOMING_TRANSFER_COMPLETE);
		this.association = association;
		this.transfer = transfer;
	}
}
