/*
 * Starts the desktop program once, after clearing this JVM's home, and drives its windows from the
 * test thread. await() polls the open windows for a showing one of a given type. find() searches a
 * container depth first. click() presses a button on the Swing event thread. On a first start the
 * main window appears only after the EULA has been agreed to, and the about test waits for that
 * window.
 */
package com.api.filephile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.api.filephile.ProgramCopy;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.InputStream;
import java.util.Scanner;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop program started as its user starts it, on a first start: under a (virtual) X display,
 * in this test JVM with the home and preferences root that the build gives it.
 */
public class FilePhileGUITest {
	@BeforeClass
	public static void firstStart() throws Exception {
		ProgramCopy.clearThisJvmsHome();
		Thread main = new Thread() {
			public void run() {
				FilePhileGUI.main(new String[0]);
			}
		};
		// The thread is a daemon, so a FilePhileGUI.main that keeps running does not hold the test
		// JVM open.
		main.setDaemon(true);
		main.start();
	}

	@Test
	public void firstStartShowsTheEulaThenTheMainAndPreferencesWindows() throws Exception {
		final Window eula = await(EULADialog.class);
		assertEquals(resource("EULA.txt"), find(eula, JTextArea.class, null).getText());
		click(find(eula, AbstractButton.class, "I Agree"));

		assertTrue(await(MainFrame.class).isShowing());
		await(PreferencesFrame.class);
	}

	@Test
	public void aboutShowsTheReleaseNotesAndTheEula() throws Exception {
		final MainFrame mainFrame = await(MainFrame.class);
		final JMenu help = (JMenu)find(mainFrame.getJMenuBar(), AbstractButton.class, "Help");
		for (Component item : help.getMenuComponents())
			if ("About".equals(((JMenuItem)item).getText()))
				click((AbstractButton)item);
		final Window about = await(AboutFrame.class);

		// Each button should open a TextResourceFrame with the title that textOf() waits for, and
		// its text must match the resource file exactly.
		click(find(about, AbstractButton.class, "Release Notes"));
		assertEquals(resource("ReleaseNotes.txt"), textOf("FilePhile Release Notes"));
		click(find(about, AbstractButton.class, "EULA"));
		assertEquals(resource("EULA.txt"), textOf("FilePhile EULA"));
	}

	private static String textOf(String title) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
			for (Window window : Window.getWindows())
				if (window instanceof TextResourceFrame && window.isShowing() && title.equals(((JFrame)window).getTitle()))
					return find(window, JTextArea.class, null).getText();
		throw new AssertionError("no window '" + title + "' shown");
	}

	@SuppressWarnings("unchecked")
	private static <T extends Window> T await(Class<T> type) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
			for (Window window : Window.getWindows())
				if (type.isInstance(window) && window.isShowing())
					return (T)window;
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/**
	 * Returns the first match in depth-first order, or null. When text is given, the match is cast
	 * to AbstractButton to compare its label, so text works only with button types.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton)component).getText())))
				return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container)component, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Because of invokeLater, this returns before the click runs. Callers see its effect through
	 * await() or textOf().
	 */
	private static void click(final AbstractButton button) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	private static String resource(String name) throws Exception {
		InputStream in = MainFrame.class.getResourceAsStream("/com/api/filephile/resources/" + name);
		// The delimiter \A, the beginning of input, makes next() return the whole stream as one
		// token. An empty resource would make next() throw NoSuchElementException.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}
}
