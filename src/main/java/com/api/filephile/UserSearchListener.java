package com.api.filephile;

/**
 * Listener for user searches.
 */
public interface UserSearchListener
	{
	/**
	 * Called when a user matches a user search we started
	 * @param id user id
	 * @param name user name
	 * @param version user version
	 * @param statusFlags user's status flags
	 */
	public void userFound(int id, String name, String version, int statusFlags);
	}
