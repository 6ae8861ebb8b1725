/*
 * Base for the event classes: each subclass passes one of the integer codes below to the protected
 * constructor, and consumers read it back through type() to pick the subclass to cast to. The
 * codes fall into bands by name: timer and version at 0–1, master connection at 10–12,
 * associations at 100–105, transfers and chat at 150–155, peer connection at 200 and exceptions
 * from 1000.
 */
package com.api.filephile.event;

/**
 * Superclass of all FilePhile events
 */
public abstract class FilePhileEvent {
	public static final int ONE_SECOND_TIMER = 0;
	public static final int NEW_VERSION_AVAILABLE = 1;
	public static final int MASTER_CONNECTION_ESTABLISHED = 10;
	public static final int MASTER_CONNECTION_CLOSED = 11;
	public static final int MASTER_CONNECTION_WAS_LOGGED_IN_FROM_ANOTHER_COMPUTER = 12;
	public static final int ASSOCIATION = 100;
	public static final int DISSOCIATION = 101;
	public static final int ASSOCIATION_FAILED = 102;
	public static final int ASSOCIATIONS_UPDATED = 103;
	public static final int USER_STATUS_CHANGE = 104;
	public static final int LOADED_TRANSFERS_NOT_VALID = 105;
	public static final int INCOMING_TRANSFER = 150;
	public static final int INCOMING_TRANSFER_UPDATED = 151;
	public static final int INCOMING_TRANSFER_COMPLETE = 152;
	public static final int OUTGOING_TRANSFER_UPDATED = 153;
	public static final int OUTGOING_TRANSFER_COMPLETE = 154;
	public static final int INCOMING_CHAT_MESSAGE = 155;
	public static final int ESTABLISHING_P2P_CONNECTION = 200;
	public static final int FATAL_UNEXPECTED_EXCEPTION = 1000;
	public static final int WARNING_UNEXPECTED_EXCEPTION = 1001;
	/**
	 * Protected and not final, so a subclass can still change its own code after construction.
	 */
	protected int type;
	protected FilePhileEvent(int type) {
		this.type = type;
	}
	/**
	 * Final, so every subclass reports its code the same way.
	 */
	public final int type() { return type; }
}
