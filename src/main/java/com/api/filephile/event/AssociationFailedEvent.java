/*
 * Carries the string an association attempt was made with, tagged with the ASSOCIATION_FAILED type
 * code.
 */
package com.api.filephile.event;

/**
 * Attempted association failed
 */
public class AssociationFailedEvent extends FilePhileEvent {
	public final String with;
	public AssociationFailedEvent(String with) {
		super(ASSOCIATION_FAILED);
		this.with = with;
	}
}
