package com.api.filephile.event;

/**
 * An association was torn down
 */
public class DissociationEvent extends FilePhileEvent {
	/**
	 * The peer name is held in from, unlike the with field of association events.
	 */
	public final String from;
	public DissociationEvent(String from) {
		super(DISSOCIATION);
		this.from = from;
	}
}
