package com.api.filephile.gui;

import static org.junit.Assert.assertEquals;

import com.api.filephile.Association;
import com.api.filephile.FilePhile;
import com.api.filephile.IncomingTransfer;
import com.api.filephile.ProgramCopy;
import com.api.filephile.event.IncomingTransferEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window and the Add Buddy window, under a (virtual) X display, driven as the user drives
 * them. There is no master: the buddies are put in the list as its model takes them.
 */
public class MainFrameTest {
	private static FilePhile instance;
	private static MainFrame mainFrame;
	private static JTable buddyList;

	@BeforeClass
	public static void start() throws Exception {
		ProgramCopy.clearThisJvmsHome();
		instance = new FilePhile();
		instance.setReadEula(true);
		instance.corePreferences().put("name", "me@example.com");
		instance.guiPreferences().putBoolean("interruptAlways", false);
		onScreen(new Callable<Object>() {
			public Object call() {
				mainFrame = new MainFrame(instance);
				mainFrame.setVisible(true);
				buddyList = find(mainFrame, JTable.class);
				return null;
			}
		});
	}

	@Test
	public void enterAddsNoBuddyTheAddButtonWouldRefuse() throws Exception {
		final AddBuddyFrame frame = onScreen(new Callable<AddBuddyFrame>() {
			public AddBuddyFrame call() {
				AddBuddyFrame frame = new AddBuddyFrame(instance);
				frame.setVisible(true);
				return frame;
			}
		});
		final JTextField field = find(frame, JTextField.class);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				field.setText("Me@Example.com");
				// A KEY_TYPED event carrying a newline acts as pressing Enter in the field.
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
			}
		});
		// Any showing JDialog owned by the Add Buddy frame within ten seconds counts as the
		// refusal. It is disposed so that it does not linger into later tests.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100))
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && window.getOwner() == frame) {
					window.dispose();
					return;
				}
		throw new AssertionError("adding oneself was not refused");
	}

	@Test
	public void rightClickActsOnTheBuddyUnderThePointer() throws Exception {
		int selected = onScreen(new Callable<Integer>() {
			public Integer call() {
				showBuddies("ann@example.com", "bob@example.com");
				// Row 0 is selected first, so row 1 can end up selected only through the
				// right-click on bob's cell in row 1, column 2.
				buddyList.setRowSelectionInterval(0, 0);
				Rectangle bob = buddyList.getCellRect(1, 2, true);
				buddyList.dispatchEvent(new MouseEvent(buddyList, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, bob.x + 2, bob.y + 2, 1, false, MouseEvent.BUTTON3));
				MenuSelectionManager.defaultManager().clearSelectedPath();
				return buddyList.getSelectedRow();
			}
		});
		assertEquals(1, selected);
	}

	@Test
	public void draggingBelowTheLastBuddyChoosesNoBuddy() throws Exception {
		int selected = onScreen(new Callable<Integer>() {
			public Integer call() {
				showBuddies("ann@example.com");
				buddyList.setRowSelectionInterval(0, 0);
				DropTarget target = buddyList.getDropTarget();
				// The point is three row heights down, below the single row shown. The expected -1
				// means the earlier selection of row 0 has been cleared.
				target.dragOver(new DropTargetDragEvent(target.getDropTargetContext(), new Point(5, buddyList.getRowHeight() * 3), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
				return buddyList.getSelectedRow();
			}
		});
		assertEquals(-1, selected);
	}

	@Test
	public void transfersHeldWhileHiddenAreOfferedWhenTheWindowIsShownAgain() throws Exception {
		// The window is hidden before the event is queued. The frame should then keep the offer in
		// its private pendingIncomingTransfers list, which is read below by reflection.
		setVisible(false);
		Association bob = new Association(null, null, "bob@example.com", 2, 1, 0, false);
		IncomingTransfer transfer = new IncomingTransfer((short)3, 7, "photos", 2, 2048, "photos");
		instance.eventQueue().enqueue(new IncomingTransferEvent(bob, transfer, "photos", 2, 2048));
		Field held = MainFrame.class.getDeclaredField("pendingIncomingTransfers");
		held.setAccessible(true);
		for (long end = System.currentTimeMillis() + 10000; ((List<?>)held.get(mainFrame)).isEmpty(); Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the transfer was not held");
		// Once the window is shown again, an IncomingTransferFrame for the held transfer is
		// expected within ten seconds. It is disposed afterwards.
		setVisible(true);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100))
			for (Window window : Window.getWindows())
				if (window instanceof IncomingTransferFrame && window.isShowing()) {
					window.dispose();
					return;
				}
		throw new AssertionError("the held transfer was not offered");
	}

	private static void showBuddies(String... names) {
		ArrayList<Association> buddies = new ArrayList<Association>();
		for (String name : names)
			buddies.add(new Association(null, null, name, 2, 1, 0, false));
		((BuddyListTableModel)buddyList.getModel()).refreshBuddies(buddies);
	}

	private static void setVisible(final boolean visible) throws Exception {
		onScreen(new Callable<Object>() {
			public Object call() {
				mainFrame.setVisible(visible);
				return null;
			}
		});
	}

	private static <T> T onScreen(final Callable<T> job) throws Exception {
		// Slot 0 holds the job's result and slot 1 anything it threw. A list is used because the
		// Runnable can change its contents but cannot assign to the method's locals.
		final List<Object> result = new ArrayList<Object>(Arrays.asList(null, null));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(0, job.call());
				} catch (Throwable thrown) {
					result.set(1, thrown);
				}
			}
		});
		// A throwable from the event thread is wrapped here, so the failure surfaces on the
		// calling thread.
		if (result.get(1) != null)
			throw new AssertionError(result.get(1));
		@SuppressWarnings("unchecked")
		T value = (T)result.get(0);
		return value;
	}

	/**
	 * Depth-first search that returns the first component of the type, or null if none is found.
	 */
	private static <T extends Component> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component))
				return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container)component, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
