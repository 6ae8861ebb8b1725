/*
 * Stand-in for Apple's runtime interface com.apple.eawt.ApplicationListener, which exists only in
 * Apple's own Java runtime: the application menu and Dock callbacks.
 */
package com.apple.eawt;

import java.util.EventListener;

public interface ApplicationListener extends EventListener {
	void handleAbout(ApplicationEvent event);

	void handleOpenApplication(ApplicationEvent event);

	void handleOpenFile(ApplicationEvent event);

	void handlePreferences(ApplicationEvent event);

	void handlePrintFile(ApplicationEvent event);

	void handleQuit(ApplicationEvent event);

	void handleReOpenApplication(ApplicationEvent event);
}
