package com.api.filephile.gui.osdep;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a URL in the desktop's web browser.
 */
public final class BrowserLaunch {
	private BrowserLaunch() {
	}

	/**
	 * Returns at once; the browser is started on a thread of its own and a failure is ignored.
	 */
	public static void openURL(final String url) {
		new Thread("BrowserLaunch") {
			public void run() {
				try {
					if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
						Desktop.getDesktop().browse(new URI(url));
						return;
					}
					final String os = System.getProperty("os.name", "").toLowerCase();
					if (os.startsWith("mac"))
						Runtime.getRuntime().exec(new String[] { "open", url });
					else if (os.startsWith("windows"))
						Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
					else
						Runtime.getRuntime().exec(new String[] { "xdg-open", url });
				} catch (Throwable t) {
				}
			}
		}.start();
	}
}
