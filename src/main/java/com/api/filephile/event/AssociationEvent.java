package com.api.filephile.event;

/**
 * An association with a user was made
 */
public class AssociationEvent extends FilePhileEvent {
	public final String with;
	public AssociationEvent(String with) {
		// Consumers match ASSOCIATION through type() before casting to read with.
		super(ASSOCIATION);
		this.with = with;
	}
}
