package com.api.filephile.gui;

import javax.swing.JButton;

/**
 * An interface for hooking into OS-specific toolbars, menu bars, and
 * notification systems.
 */
public interface DesktopIntegrator
{
	/**
	 * Start notifying the user with the given message.
	 */
	public void startNotifyUser(String message);

	/**
	 * Stop notifying the user.
	 */
	public void endNotifyUser();

	/**
	 * Take the specified button and set it up to show the main window.
	 */
	public void setUpMainWindowButton(JButton button);
}
