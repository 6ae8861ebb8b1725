/*
 * Starts the desktop application: it sets macOS menu-bar properties, picks a look and feel,
 * creates the FilePhile core and shows the main window. A running instance, an IO failure and any
 * other throwable each get their own dialog, and all three end the process with status -1.
 */
package com.api.filephile.gui;

import com.api.filephile.ApplicationAlreadyRunningException;
import com.api.filephile.FilePhile;

import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * FilePhile GUI main method.
 */
public class FilePhileGUI
{
	private static FilePhile instance;

	public static void main(String[] args)
	{
		try {
			/* The following are for OS X */
			System.setProperty("com.apple.mrj.application.apple.menu.about.name","FilePhile");
			System.setProperty("apple.laf.useScreenMenuBar","true");
			System.setProperty("com.apple.laf.useScreenMenuBar","true");
			System.setProperty("com.apple.macos.useScreenMenuBar","true");
			System.setProperty("com.apple.macos.use-file-dialog-packages","true");

			String laf = null;
			try {
				// On Linux the GTK look and feel is chosen by class name; if loading that class
				// throws, the catch below falls back to the system default, which is also what
				// every other OS gets.
				String os = System.getProperty("os.name","").toLowerCase();
				if (os.startsWith("linux"))
				{
					if (Class.forName("com.sun.java.swing.plaf.gtk.GTKLookAndFeel") != null)
						laf = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
					else laf = UIManager.getSystemLookAndFeelClassName();
				}
				else laf = UIManager.getSystemLookAndFeelClassName();
			} catch (Throwable t)
			{
				laf = UIManager.getSystemLookAndFeelClassName();
			}
			UIManager.setLookAndFeel(laf);

			// Failures while creating the core or the main window are handled by the catches
			// below.
			instance = new FilePhile();
			new MainFrame(instance).setVisible(true);
		} catch (ApplicationAlreadyRunningException e) {
			JOptionPane.showMessageDialog(null,"FilePhile is Already Running. Close the existing instance\nof FilePhile if you would like to start another.","FilePhile Already Running",JOptionPane.PLAIN_MESSAGE);
			System.exit(-1);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"FilePhile could not initialize: "+e.getMessage()+"\nCheck your system configuration and file permissions, and\ntry searching the forums at www.appforum.example if\nyou need additional help.","FilePhile Could Not Start",JOptionPane.PLAIN_MESSAGE);
			System.exit(-1);
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(null,"FilePhile could not initialize: "+t.getMessage()+"\nCheck your system configuration and file permissions, and\ntry searching the forums at www.appforum.example if\nyou need additional help.","Unexpected Exception",JOptionPane.PLAIN_MESSAGE);
			// Only the unexpected case also prints a stack trace.
			t.printStackTrace();
			System.exit(-1);
		}
	}
}
