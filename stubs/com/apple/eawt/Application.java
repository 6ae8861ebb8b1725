/*
 * Stand-in for Apple's runtime class com.apple.eawt.Application, which exists only in Apple's own
 * Java runtime. It keeps the listeners AppleKoolAid adds; no Dock or menu bar is driven by it, so
 * the menu calls do nothing.
 */
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

public class Application {
	private static final Application INSTANCE = new Application();

	private final List<ApplicationListener> listeners = new ArrayList<ApplicationListener>();

	public static Application getApplication() {
		return INSTANCE;
	}

	public synchronized void addApplicationListener(ApplicationListener listener) {
		listeners.add(listener);
	}

	public void addAboutMenuItem() {
	}

	public void addPreferencesMenuItem() {
	}

	public void setEnabledAboutMenu(boolean enabled) {
	}

	public void setEnabledPreferencesMenu(boolean enabled) {
	}
}
