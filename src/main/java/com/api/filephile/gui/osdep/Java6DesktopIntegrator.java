/*
 * Integrates the app with the desktop through the AWT system tray. The constructor builds a tray
 * icon with a Show/Quit popup menu and a scaled logo, and a left click on the icon toggles the
 * main frame. It then adds the icon to the tray and passes on the AWTException if the tray rejects
 * it. A notification is a tray message, and nothing needs undoing afterwards.
 */
package com.api.filephile.gui.osdep;

import com.api.filephile.FilePhile;
import com.api.filephile.gui.DesktopIntegrator;
import com.api.filephile.gui.MainFrame;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

public class Java6DesktopIntegrator implements DesktopIntegrator {
	private final TrayIcon trayIcon;
	private final MainFrame mainFrame;
	@SuppressWarnings("unused")
	private final FilePhile instance;

	public Java6DesktopIntegrator(final MainFrame mainFrame, final FilePhile instance) throws AWTException {
		this.instance = instance;
		this.mainFrame = mainFrame;

		final PopupMenu menu = new PopupMenu();
		final MenuItem showItem = new MenuItem("Show");
		showItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				mainFrame.setVisible(true);
			}
		});
		menu.add(showItem);

		final MenuItem quitItem = new MenuItem("Quit");
		quitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				mainFrame.confirmQuit();
			}
		});
		menu.add(quitItem);

		// Scales the logo to the size the tray reports, so the image fits its slot instead of
		// being cropped or padded.
		final Dimension trayIconSize = SystemTray.getSystemTray().getTrayIconSize();
		trayIcon = new TrayIcon(MainFrame.LOGO_ICON.getImage()
				.getScaledInstance(trayIconSize.width, trayIconSize.height, Image.SCALE_SMOOTH), "FilePhile", menu);
		trayIcon.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent event) {
				// Only the primary button toggles the frame; other buttons do nothing here, so
				// they cannot interfere with the popup menu.
				if (event.getButton() == MouseEvent.BUTTON1)
					mainFrame.setVisible(mainFrame.isVisible() == false);
			}

			public void mouseEntered(MouseEvent event) {
			}

			public void mouseExited(MouseEvent event) {
			}

			public void mousePressed(MouseEvent event) {
			}

			public void mouseReleased(MouseEvent event) {
			}
		});
		// Throws AWTException if the desktop tray is unavailable, which fails the whole
		// constructor.
		SystemTray.getSystemTray().add(trayIcon);
	}

	/**
	 * The message is shown once and no handle is kept, so endNotifyUser has nothing to cancel.
	 */
	public void startNotifyUser(String message) {
		this.trayIcon.displayMessage("FilePhile", message, TrayIcon.MessageType.INFO);
	}

	public void endNotifyUser() {
	}

	public void setUpMainWindowButton(JButton button) {
		// Uses the same 10-point font as the macOS integration but without the square button
		// style.
		button.setFont(button.getFont().deriveFont(10.0f));
	}
}
