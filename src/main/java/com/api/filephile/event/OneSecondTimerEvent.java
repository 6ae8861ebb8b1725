package com.api.filephile.event;

/**
 * One second timer event
 */
public class OneSecondTimerEvent extends FilePhileEvent {
	public OneSecondTimerEvent() {
		// This is type code 0; the event carries no data beyond the tick.
		super(ONE_SECOND_TIMER);
	}
}
