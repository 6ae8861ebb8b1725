package com.api.filephile;

/**
 * Listener for user searches.
 */
public interface UserSearchListener
	{
	/**
	 * Called when a user matches a user search we started
	 * @param token search token
	 * @param name user name
	 * @param email user email
	 * @param statusFlags user's status flags
	 */
	public void userFound(int token, String name, String email, int statusFlags);
	}
