/*
 * Reports a new integer status for the user of an association, under the USER_STATUS_CHANGE type
 * code.
 */
package com.api.filephile.event;

import com.api.filephile.Association;

/**
 * A user changed status
 */
public class UserStatusChangeEvent extends FilePhileEvent {
	public final Association association;
	public final int newStatus;
	public UserStatusChangeEvent(Association association,int newStatus) {
		super(USER_STATUS_CHANGE);
		this.association = association;
		this.newStatus = newStatus;
	}
}
