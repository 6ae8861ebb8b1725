/*
 * Final notice for an outgoing transfer, pairing the association it belongs to with the transfer
 * object, under the OUTGOING_TRANSFER_COMPLETE code.
 */
package com.api.filephile.event;

import com.api.filephile.Association;
import com.api.filephile.OutgoingTransfer;

/**
 * Final update on an outgoing transfer
 */
public class OutgoingTransferCompleteEvent extends FilePhileEvent {
	public final Association association;
	public final OutgoingTransfer transfer;
	public OutgoingTransferCompleteEvent(Association association,OutgoingTransfer transfer) {
		super(OUTGOING_TRANSFER_COMPLETE);
		this.association = association;
		this.transfer = transfer;
	}
}
