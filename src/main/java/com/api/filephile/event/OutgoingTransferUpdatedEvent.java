/*
 * Progress notice for an outgoing transfer, pairing the association it belongs to with the
 * transfer object, under the OUTGOING_TRANSFER_UPDATED code.
 */
package com.api.filephile.event;

import com.api.filephile.Association;
import com.api.filephile.OutgoingTransfer;

/**
 * An outgoing transfer has been updated
 */
public class OutgoingTransferUpdatedEvent extends FilePhileEvent {
	public final Association association;
	public final OutgoingTransfer transfer;
	public OutgoingTransferUpdatedEvent(Association association,OutgoingTransfer transfer) {
		super(OUTGOING_TRANSFER_UPDATED);
		this.association = association;
		this.transfer = transfer;
	}
}
