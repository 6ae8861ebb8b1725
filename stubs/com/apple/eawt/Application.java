/*
 * Stand-in for Apple's runtime class com.apple.eawt.Application, which exists only in Apple's own
 * Java runtime. It holds the listeners and menu flags AppleKoolAid sets; no Dock or menu bar is
 * driven by it.
 */
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

public class Application {
	private static final Application INSTANCE = new Application();

	private final List<ApplicationListener> listeners = new ArrayList<ApplicationListener>();
	private boolean aboutMenuItem;
	private boolean preferencesMenuItem;
	private boolean aboutMenuEnabled;
	private boolean preferencesMenuEnabled;

	public static Application getApplication() {
		return INSTANCE;
	}

	public synchronized void addApplicationListener(ApplicationListener listener) {
		listeners.add(listener);
	}

	public synchronized void addAboutMenuItem() {
		aboutMenuItem = true;
	}

	public synchronized void addPreferencesMenuItem() {
		preferencesMenuItem = true;
	}

	public synchronized void setEnabledAboutMenu(boolean enabled) {
		aboutMenuEnabled = enabled;
	}

	public synchronized void setEnabledPreferencesMenu(boolean enabled) {
		preferencesMenuEnabled = enabled;
	}
}
