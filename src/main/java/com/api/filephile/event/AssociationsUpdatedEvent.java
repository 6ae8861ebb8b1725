package com.api.filephile.event;

/**
 * List of associations was updated
 */
public class AssociationsUpdatedEvent extends FilePhileEvent {
	public AssociationsUpdatedEvent() {
		// This event carries no data, and the updated list is not part of it.
		super(ASSOCIATIONS_UPDATED);
	}
}
