package com.api.filephile;

/**
 * User statuses
 */
public class UserStatusFlags
	{
	/**
	 * We are online and all is good -- not really a status!
	 */
	public static final int ONLINE = 1;
	
	}
