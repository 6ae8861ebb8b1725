package com.api.filephile.event;

import com.api.filephile.Transfer;

import java.util.List;

/**
 * List of transfers included some that are invalid or corrupt.
 */
public class LoadedTransfersNotValidEvent extends FilePhileEvent {
	/**
	 * The list is stored as passed, not copied, so later changes by the caller show through.
	 */
	public final List<Transfer> invalidTransfers;
	public LoadedTransfersNotValidEvent(List<Transfer> invalidTransfers) {
		super(LOADED_TRANSFERS_NOT_VALID);
		this.invalidTransfers = invalidTransfers;
	}
}
