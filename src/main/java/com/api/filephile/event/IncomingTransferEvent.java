/*
 * Announces a newly offered incoming transfer with its association, the transfer object, a base
 * name and the offered totals of files and bytes, under the INCOMING_TRANSFER code.
 */
package com.api.filephile.event;

import com.api.filephile.Association;
import com.api.filephile.IncomingTransfer;

/**
 * A new incoming transfer has been offered
 */
public class IncomingTransferEvent extends FilePhileEvent {
	public final Association association;
	public final IncomingTransfer transfer;
	public final String baseName;
	/**
	 * Both totals are long, so offers with file counts or byte sizes beyond the int range still
	 * fit.
	 */
	public final long totalTransferFiles;
	public final long totalTransferBytes;
	public IncomingTransferEvent(Association association,IncomingTransfer transfer,String baseName,long totalTransferFiles,long totalTransferBytes) {
		super(INCOMING_TRANSFER);
		this.association = association;
		this.transfer = transfer;
		this.baseName = baseName;
		this.totalTransferFiles = totalTransferFiles;
		this.totalTransferBytes = totalTransferBytes;
	}
}
