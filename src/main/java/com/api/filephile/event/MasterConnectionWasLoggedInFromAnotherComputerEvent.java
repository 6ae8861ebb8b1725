package com.api.filephile.event;

/**
 * Another instance of the program has logged in to our master record
 */
public class MasterConnectionWasLoggedInFromAnotherComputerEvent extends FilePhileEvent {
	public MasterConnectionWasLoggedInFromAnotherComputerEvent() {
		// This event carries no data. Its own code lets consumers tell this cause apart from
		// MASTER_CONNECTION_CLOSED.
		super(MASTER_CONNECTION_WAS_LOGGED_IN_FROM_ANOTHER_COMPUTER);
	}
}
