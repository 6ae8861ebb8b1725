/*
 * Hooks the app into the macOS application menu and dock. The constructor registers this object as
 * a listener on the eawt Application and enables the About and Preferences menu items, so the
 * handle methods then receive those menu events. startNotifyUser and endNotifyUser share
 * dockBounceId, which holds the id of the pending Cocoa attention request or Integer.MIN_VALUE
 * when there is none.
 */
package com.api.filephile.gui.osdep;

import com.api.filephile.FilePhile;
import com.api.filephile.gui.AboutFrame;
import com.api.filephile.gui.DesktopIntegrator;
import com.api.filephile.gui.MainFrame;
import com.api.filephile.gui.PreferencesFrame;
import com.apple.cocoa.application.NSApplication;
import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

import java.awt.Point;

import javax.swing.JButton;

public final class AppleKoolAid implements ApplicationListener, DesktopIntegrator {
	private final MainFrame mainFrame;
	private final FilePhile instance;
	/**
	 * The catch blocks write this outside the synchronized blocks, so the field is volatile to
	 * make those writes visible to other threads.
	 */
	private volatile int dockBounceId;
	
	public AppleKoolAid(MainFrame mainFrame, FilePhile instance) {
		this.instance = instance;
		this.mainFrame = mainFrame;
		this.dockBounceId = Integer.MIN_VALUE;
		
		final Application application = Application.getApplication();
		application.addApplicationListener(this);
		application.addPreferencesMenuItem();
		application.addAboutMenuItem();
		application.setEnabledAboutMenu(true);
		application.setEnabledPreferencesMenu(true);
	}
	
	public void startNotifyUser(String message) {
		try {
			synchronized (this) {
				// A start while a request is pending does nothing, so the next end cancels that
				// one request.
				if(dockBounceId == Integer.MIN_VALUE)
				dockBounceId = NSApplication.sharedApplication().requestUserAttention(10);
			}
		}
		catch(Throwable e) {
			// After any failure the id goes back to none, so a later start can try again and end
			// does not cancel a stale id.
			dockBounceId = Integer.MIN_VALUE;
		}
	}

	public void endNotifyUser() {
		try {
			synchronized (this) {
				if(dockBounceId != Integer.MIN_VALUE)
					NSApplication.sharedApplication().cancelUserAttentionRequest(dockBounceId);
				// The id is reset even when nothing was pending, so calling end twice is harmless.
				dockBounceId = Integer.MIN_VALUE;
			}
		}
		catch(Throwable e) {
			dockBounceId = Integer.MIN_VALUE;
		}
	}

	public void handleAbout(ApplicationEvent event) {
		event.setHandled(true);
		final AboutFrame frame = new AboutFrame();
		frame.setLocationRelativeTo(mainFrame);
		frame.setVisible(true);
	}

	public void handleOpenApplication(ApplicationEvent event) {
	}

	public void handleOpenFile(ApplicationEvent event) {
	}

	public void handlePreferences(ApplicationEvent event) {
		event.setHandled(true);
		final PreferencesFrame frame = new PreferencesFrame(instance, mainFrame);
		final Point location = mainFrame.getLocation();
		// Places preferences 50 pixels right and down from the main frame's corner; for example, a
		// main frame at (100, 200) gives (150, 250).
		frame.setLocation(location.x+50, location.y+50);
		frame.setVisible(true);
	}

	public void handlePrintFile(ApplicationEvent event) {
	}

	public void handleQuit(ApplicationEvent event) {
		mainFrame.confirmQuit();
    	event.setHandled(true);
	}

	public void handleReOpenApplication(ApplicationEvent event) {
		mainFrame.setVisible(true);
		event.setHandled(true);
	}

	public void setUpMainWindowButton(JButton button) {
		// Client property that asks the Aqua look and feel for its square button style.
		button.putClientProperty("JButton.buttonType", "square");
		button.setFont(button.getFont().deriveFont(10.0f));
	}
}
