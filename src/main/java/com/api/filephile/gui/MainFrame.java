/*
 * Builds and drives the main window: a buddy table on the left, a transfer table on the right, a
 * row of controls and a status line below, and a File and Help menu. A one-second Swing timer
 * calls update, which drains the application's event queue and turns each event into dialogs, chat
 * windows, incoming-transfer prompts or table refreshes, then refreshes the tables and the rate
 * and online labels. Buttons, menu items, mouse clicks and file drops all funnel into a few
 * private actions that read the selected table row and look up the matching Association through
 * the owning FilePhile instance. Window size, position, divider location and the Slow/Yield
 * choices are saved to preferences as they change and read back at construction or when the window
 * opens. Incoming transfers that arrive while the window is hidden are queued and shown by
 * componentShown.
 */
package com.api.filephile.gui;

import com.api.filephile.Association;
import com.api.filephile.ErrorSubmitter;
import com.api.filephile.FilePhile;
import com.api.filephile.IncomingTransfer;
import com.api.filephile.MasterErrors;
import com.api.filephile.MasterMessageFields;
import com.api.filephile.Transfer;
import com.api.filephile.UserStatusFlags;
import com.api.filephile.event.AssociationFailedEvent;
import com.api.filephile.event.FatalUnexpectedExceptionEvent;
import com.api.filephile.event.FilePhileEvent;
import com.api.filephile.event.FilePhileEventQueue;
import com.api.filephile.event.IncomingChatMessageEvent;
import com.api.filephile.event.IncomingTransferEvent;
import com.api.filephile.event.LoadedTransfersNotValidEvent;
import com.api.filephile.event.MasterConnectionClosedEvent;
import com.api.filephile.event.NewVersionAvailableEvent;
import com.api.filephile.event.WarningUnexpectedExceptionEvent;
import com.api.filephile.gui.osdep.AppleKoolAid;
import com.api.filephile.gui.osdep.BrowserLaunch;
import com.api.filephile.gui.osdep.Java6DesktopIntegrator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.table.TableColumnModel;

/**
 * The main frame for FilePhile, the central control center of the GUI.  Also
 * contains static resource members.
 */
public final class MainFrame
	extends JFrame
	implements ComponentListener,WindowListener
{
	/**
	 * Drop-targeting listener for main frame.
	 */
	public final class MainFrameDropTargetListener implements java.awt.dnd.DropTargetListener {
		/**
		 * Darkens the buddy table while a drag is over the frame, as a hint that a drop here will
		 * be accepted; dragExit and drop restore the saved normal colour.
		 */
		public void dragEnter(java.awt.dnd.DropTargetDragEvent dragEvent) {
			buddyList.setBackground(darkBuddyListBackground);
		}
		public void dragExit(java.awt.dnd.DropTargetEvent event) {
			buddyList.setBackground(normalBuddyListBackground);
		}
		public void dragOver(java.awt.dnd.DropTargetDragEvent dragEvent) {
			// Useless
		}
		/**
		 * The drop is accepted with whatever action the source offers before the data is read,
		 * because the transfer data is read only after acceptDrop.
		 */
		public void drop(java.awt.dnd.DropTargetDropEvent dropEvent) {
			buddyList.setBackground(normalBuddyListBackground);
			dropEvent.acceptDrop(dropEvent.getDropAction());
			final java.awt.datatransfer.Transferable transferable = dropEvent.getTransferable();
			final ArrayList<File> files = new ArrayList<File>(2);
			// A native file list is tried first; only entries that exist on disk are kept, and any
			// failure while reading or casting the data leaves the list as it was.
			if (transferable.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
				try {
					final Object t = transferable.getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor);
					for(final File f : (List<File>)t) {
						if (f.exists())
							files.add(f);
					}
				} catch (final Throwable t) {
					// Ignored
				}
			}
			// Falls back to a plain string only when the file list gave nothing; the whole string
			// is taken as one path, so a drop of several paths as text yields no file unless the
			// joined text happens to name one.
			if (files.size() == 0) {
				if (transferable.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor)) {
					try {
						final File f = new File(transferable.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor).toString());
						if (f.exists())
							files.add(f);
					} catch (final Throwable t) {
						// Ignored
					}
				}
			}
			// With no usable file nothing is opened, but the drop is still reported complete so
			// the source does not wait.
			if (files.size() > 0)
				handleDrop(files);
			// Reported as successful even when no file was found, since the frame has already
			// accepted the drop.
			dropEvent.dropComplete(true);
		}
		public void dropActionChanged(java.awt.dnd.DropTargetDragEvent dragEvent) {
			// Useless
		}
	}

	/**
	 * Drop-targeting listener for buddy list, which accepts the drop
	 * regardless of whether it is over a buddy.
	 */
	public final class BuddyListDropTargetListener implements java.awt.dnd.DropTargetListener {
		/**
		 * Unlike the frame listener, this one moves the selection with the pointer, so handleDrop,
		 * which looks at the selected row first, sends to the buddy under the cursor.
		 */
		public void dragEnter(java.awt.dnd.DropTargetDragEvent e) {
			// Useless
		}
		/**
		 * Leaving the table clears the selection so a later drop elsewhere is not sent to the last
		 * row hovered.
		 */
		public void dragExit(java.awt.dnd.DropTargetEvent e) {
			buddyList.clearSelection();
		}
		/**
		 * Called repeatedly during the drag; below the last row selectBuddyAt clears the
		 * selection, so dropping on empty space sends with no recipient chosen.
		 */
		public void dragOver(java.awt.dnd.DropTargetDragEvent e) {
			selectBuddyAt(e.getLocation());
		}
		/**
		 * Same file extraction as the frame listener: file list first, then a single path string,
		 * keeping only files that exist, and always reporting the drop complete.
		 */
		public void drop(java.awt.dnd.DropTargetDropEvent dropEvent) {
			buddyList.setBackground(normalBuddyListBackground);
			dropEvent.acceptDrop(dropEvent.getDropAction());
			final java.awt.datatransfer.Transferable transferable = dropEvent.getTransferable();
			final ArrayList<File> files = new ArrayList<File>(2);
			if (transferable.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
				try {
					final Object t = transferable.getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor);
					for(final File f : (List<File>)t) {
						if (f.exists())
							files.add(f);
					}
				} catch (final Throwable t) {
					// Ignored
				}
			}
			if (files.size() == 0) {
				if (transferable.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor)) {
					try {
						final File f = new File(transferable.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor).toString());
						if (f.exists())
							files.add(f);
					} catch (final Throwable t) {
						// Ignored
					}
				}
			}
			if (files.size() > 0)
				handleDrop(files);
			dropEvent.dropComplete(true);
		}
		public void dropActionChanged(java.awt.dnd.DropTargetDragEvent dragEvent) {
			// Useless
		}
	}

	/**
	 * Paths starting with '/' are absolute resource names, looked up through the class loader
	 * that loaded MainFrame, so they are found in FilePhile's own jar or class path.
	 */
	public final static ImageIcon ICON = new ImageIcon(MainFrame.class.getResource("/com/api/filephile/resources/icon.png"));
	public final static ImageIcon LOGO_ICON = new ImageIcon(MainFrame.class.getResource("/com/api/filephile/resources/logoicon.png"));
	public final static ImageIcon UPLOAD_ICON = new ImageIcon(MainFrame.class.getResource("/com/api/filephile/resources/up.png"));
	public final static ImageIcon DOWNLOAD_ICON = new ImageIcon(MainFrame.class.getResource("/com/api/filephile/resources/down.png"));
	public final static ImageIcon ONLINE_ICON = new ImageIcon(MainFrame.class.getResource("/com/api/filephile/resources/online.png"));
	public final static ImageIcon OFFLINE_ICON = new ImageIcon(MainFrame.class.getResource("/com/api/filephile/resources/offline.png"));
	public final static ImageIcon LINKED_ICON = new ImageIcon(MainFrame.class.getResource("/com/api/filephile/resources/linked.png"));
	public final static ImageIcon AUTOACCEPT_ICON = new ImageIcon(MainFrame.class.getResource("/com/api/filephile/resources/autoaccept.png"));
	public final static ImageIcon NOAUTOACCEPT_ICON = new ImageIcon(MainFrame.class.getResource("/com/api/filephile/resources/noautoaccept.png"));
	public final static ImageIcon EMPTY12X12_ICON = new ImageIcon(MainFrame.class.getResource("/com/api/filephile/resources/empty12x12.png"));
	/**
	 * Built in a static block as an icon with no image, so it can stand in where an icon is
	 * required but nothing should be drawn.
	 */
	public final static ImageIcon BLANK_ICON;
	static {
		BLANK_ICON = new ImageIcon();
	}
	public final static ImageIcon LOCK_ICON = new ImageIcon(MainFrame.class.getResource("/com/api/filephile/resources/lock.png"));

	/**
	 * Set by the constructor and cleared again there if the Macintosh integrator cannot be built;
	 * it decides which menu items are created.
	 */
	public static boolean isMac = false;

	/**
	 * <p>Constructs the FilePhile main frame object.</p>
	 *
	 * @param	instance	We need a backlink to the owning FilePhile instance.
	 */

	public MainFrame(final FilePhile instance)
	{
		// Call up
		super("FilePhile");

		// The logo image becomes the window icon, while the plain icon and the others are for
		// tables and labels.
		this.setIconImage(LOGO_ICON.getImage());

		// Finish initialization
		super.setLayout(new BorderLayout());
		// The frame listens to itself so that moves, resizes, showing and closing reach the
		// handlers further down.
		super.addComponentListener(this);
		super.addWindowListener(this);

		// Closing is handled by windowClosing()
		super.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// Setup
		this.instance = instance;
		// Incoming transfers seen while the window is hidden are held here, first in first out,
		// until componentShown.
		this.pendingIncomingTransfers = new LinkedList<IncomingTransferEvent>();
		// Keyed by lower-cased buddy name through registerChatFrame, so a lookup for "Bob" and
		// "bob" finds the same chat window.
		this.chatWindows = new HashMap<String,ChatFrame>(8,(float).875);
		this.ignoreChatsFrom = new HashSet<String>(8,(float).875);

		// Load last window position
		super.setSize(instance.guiPreferences().getInt("sizeX",800),instance.guiPreferences().getInt("sizeY",300));
		// Defaults of 800 by 300 at 120,120 apply only before componentResized and componentMoved
		// have saved values.
		super.setLocation(instance.guiPreferences().getInt("locationX",120),instance.guiPreferences().getInt("locationY",120));

		// Try to load KoolAid if we're on a mac
		isMac = (System.getProperty("mrj.version") != null);
		// The Mac integrator is created only when the mrj.version system property exists; if its
		// construction throws, the stack trace is printed and isMac is reset so the full menu is
		// built instead.
		if (isMac) {
			try {
				desktopIntegrator = new AppleKoolAid(this,instance);
			} catch (final Throwable t) {
				System.out.println("*** FilePhile Warning: unable to create Macintosh desktop integrator:");
				t.printStackTrace();
				isMac = false;
			}
		} else {
			try {
				// Probes for the tray icon class first; if the class is absent or the integrator
				// throws, desktopIntegrator stays null, which later makes closing the window quit
				// instead of hiding it.
				Class.forName("java.awt.TrayIcon");
				desktopIntegrator = new Java6DesktopIntegrator(this,instance);
			} catch (final Throwable t) {
				desktopIntegrator = null;
			}
		}

		// Menu setup
		final JMenuBar menuBar = new JMenuBar();
		final JMenu fileMenu = new JMenu("File");
		// One listener serves all File and Help items and dispatches on the action command, which
		// for these items is their label text, so renaming an item also means changing
		// MenuActionListener.
		final MenuActionListener menuActionListener = new MenuActionListener(this);
		// (Skip preferences and quit on mac)
		JMenuItem menuItem = new JMenuItem("Send");
		menuItem.addActionListener(menuActionListener);
		fileMenu.add(menuItem);
		// Preferences, Quit and About are left out of the menus when isMac is true.
		if (!isMac) {
			JMenuItem menuItem_ = new JMenuItem("Preferences");
			menuItem_.addActionListener(menuActionListener);
			fileMenu.add(menuItem_);
			fileMenu.addSeparator();
			menuItem_ = new JMenuItem("Quit");
			menuItem_.addActionListener(menuActionListener);
			fileMenu.add(menuItem_);
		}
		menuBar.add(fileMenu);

		final JMenu helpMenu = new JMenu("Help");
		if (!isMac) {
			JMenuItem aboutItem = new JMenuItem("About");
			aboutItem.addActionListener(menuActionListener);
			helpMenu.add(aboutItem);
		}
		JMenuItem usersGuideItem = new JMenuItem("Users Guide...");
		usersGuideItem.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent arg0) {
				// Opens the guide page in the system browser through the BrowserLaunch helper.
				BrowserLaunch.openURL("http://www.app-site.example/guide.html");
			}
		});
		helpMenu.add(usersGuideItem);
		menuBar.add(helpMenu);

		super.setJMenuBar(menuBar);

		// Create buddy list, setup
		buddyListTableModel = new BuddyListTableModel();
		// The buddy table model has at least four columns: 0 and 1 are icon columns, 2 holds the
		// buddy name that every action reads with getValueAt, and 3 is the auto-accept toggle.
		buddyList = new JTable(buddyListTableModel);
		// The normal background is saved before any drag so the drop listeners can restore it, and
		// the darker shade is computed once from it.
		normalBuddyListBackground = buddyList.getBackground();
		darkBuddyListBackground = normalBuddyListBackground.darker();
		buddyList.setColumnSelectionAllowed(false);
		buddyList.setCellSelectionEnabled(false);
		buddyList.setRowSelectionAllowed(true);
		buddyList.setShowGrid(false);
		buddyList.setTableHeader(null);
		buddyList.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		buddyList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Columns 0, 1 and 3 are fixed at 12 pixels, the size of the status icons; column 2 takes
		// the rest under AUTO_RESIZE_LAST_COLUMN.
		buddyList.getColumnModel().getColumn(0).setMaxWidth(12);
		buddyList.getColumnModel().getColumn(0).setResizable(false);
		buddyList.getColumnModel().getColumn(1).setMaxWidth(12);
		buddyList.getColumnModel().getColumn(1).setResizable(false);
		buddyList.getColumnModel().getColumn(3).setMaxWidth(12);
		buddyList.getColumnModel().getColumn(3).setResizable(false);

		// Setup tool-tips and double-click
		buddyList.addMouseMotionListener(new MouseMotionListener() {
			// Remembers the column last hovered so the tooltip text is replaced only when the
			// pointer crosses into another column; -1 means none yet.
			int lastCol = -1;
			public void mouseDragged(final MouseEvent e) {
				// Useless
			}
			public void mouseMoved(final MouseEvent e) {
				final int thisCol = buddyList.columnAtPoint(e.getPoint());
				// columnAtPoint returns -1 off the table, which the default branch turns into no
				// tooltip.
				if (thisCol != lastCol) {
					lastCol = thisCol;
					switch (thisCol) {
					case 0:
						buddyList.setToolTipText("Online indicator: red for offline, green for online.");
						break;
					case 1:
						buddyList.setToolTipText("Link indicator: shown if your computers are directly communicating.");
						break;
					case 2:
						buddyList.setToolTipText("Name or e-mail address of buddy.");
						break;
					case 3:
						buddyList.setToolTipText("Auto-accept: click to authorize automatic downloading of files from this user.");
						break;
					default:
						buddyList.setToolTipText(null);
						break;
					}
				}
			}
		});
		buddyList.addMouseListener(new MouseListener() {
			public void mouseClicked(final MouseEvent e) {
				// Any double click opens the send dialog for the buddy in that row, but only when
				// an association exists for the name; the click count is checked before the
				// button, so a double right-click also lands here.
				if (e.getClickCount() > 1) {
					final Object user = buddyList.getValueAt(buddyList.rowAtPoint(e.getPoint()),2);
					if (user != null) {
						if (instance.getAssociation(user.toString()) != null) {
							sendFile(user.toString(),null);
						}
					}
				} else {
					// A single left click in column 3 flips the auto-accept bit with XOR, e.g.
					// flags 0 become the flag value and a second click returns them to 0, then the
					// table is rebuilt so the icon changes.
					if (e.getButton() == MouseEvent.BUTTON1) {
						if (buddyList.columnAtPoint(e.getPoint()) == 3) {
							final Object user = buddyList.getValueAt(buddyList.rowAtPoint(e.getPoint()),2);
							if (user != null) {
								final Association a = instance.getAssociation(user.toString());
								if (a != null) {
									a.setFlags(a.flags() ^ MasterMessageFields.ASSOCIATION_FLAGS_AUTOACCEPT);
									buddyListTableModel.refreshBuddies(instance.associations());
								}
							}
						}
					} else if (e.getButton() == MouseEvent.BUTTON3) {
						// The right-click menu is rebuilt on each click; its three items act on
						// the clicked row or on the selection set just before it is shown.
						final JPopupMenu popup = new JPopupMenu();
						JMenuItem item = new JMenuItem("Send File");
						item.addActionListener(new ActionListener() {
							public void actionPerformed(final ActionEvent evt) {
								// Uses the point of the original right click, captured by the
								// enclosing listener, not the point where the menu item was
								// chosen.
								final Object user = buddyList.getValueAt(buddyList.rowAtPoint(e.getPoint()),2);
								if (user != null) {
									if (instance.getAssociation(user.toString()) != null) {
										sendFile(user.toString(),null);
									}
								}
							}
						});
						popup.add(item);
						item = new JMenuItem("Chat");
						item.addActionListener(new ActionListener() {
							public void actionPerformed(final ActionEvent evt) {
								chatWithBuddy();
							}
						});
						popup.add(item);
						item = new JMenuItem("Remove");
						item.addActionListener(new ActionListener() {
							public void actionPerformed(final ActionEvent evt) {
								removeBuddy();
							}
						});
						popup.add(item);
						// Chat and Remove act on the selected row, so select the row right-clicked.
						selectBuddyAt(e.getPoint());
						popup.show(buddyList,e.getX(),e.getY());
					}
				}
			}
			public void mouseEntered(final MouseEvent e) {
				// Useless
			}
			public void mouseExited(final MouseEvent e) {
				buddyList.setToolTipText(null);
			}
			public void mousePressed(final MouseEvent e) {
				// Useless
			}
			public void mouseReleased(final MouseEvent e) {
				// Useless
			}
		});

		// Setup drop targets (buddy list is done with a special class)
		new DropTarget(buddyList,new BuddyListDropTargetListener());

		// Create transfer list and setup
		transferListTableModel = new TransferListTableModel();
		// The transfer table uses column 0 for a 16-pixel direction icon and column 1 for the text
		// that inspectTransfer passes on; sizeTransferListColumns later sets columns 1 to 6.
		transferList = new JTable(transferListTableModel);
		transferList.setColumnSelectionAllowed(false);
		transferList.setCellSelectionEnabled(false);
		transferList.setRowSelectionAllowed(true);
		transferList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		transferList.setShowGrid(false);
		// With AUTO_RESIZE_SUBSEQUENT_COLUMNS, dragging a column border takes space only from the
		// columns to its right.
		transferList.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		transferList.getColumnModel().getColumn(0).setMaxWidth(16);
		transferList.getColumnModel().getColumn(0).setResizable(false);

		transferList.addMouseListener(new MouseListener() {
			public void mouseClicked(final MouseEvent e) {
				if (e.getClickCount() > 1)
					inspectTransfer();
			}
			public void mouseEntered(final MouseEvent e) {
				// Useless
			}
			public void mouseExited(final MouseEvent e) {
				// Useless
			}
			public void mousePressed(final MouseEvent e) {
				// Useless
			}
			public void mouseReleased(final MouseEvent e) {
				// Useless
			}
		});

		// Add center components to the frame (using a horizontally-split pane)
		final JScrollPane buddyScrollPane = new JScrollPane(buddyList,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		final JScrollPane transferScrollPane = new JScrollPane(transferList,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		centerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,buddyScrollPane,transferScrollPane);
		// On systems other than Linux, 22 percent of any extra width goes to the buddy list and
		// the rest to the transfers; on Linux the split keeps the default weight.
		if (!System.getProperty("os.name", "").toLowerCase().startsWith("linux"))
			centerSplitPane.setResizeWeight(.22);
		centerSplitPane.setDividerSize(2);
		// Every divider move is written to preferences at once; windowOpened reads the value back.
		centerSplitPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent arg0) {
				if ("dividerLocation".equals(arg0.getPropertyName())) {
					instance.guiPreferences().putInt("mainWindowDividerLocation",centerSplitPane.getDividerLocation());
				}
			}
		});
		super.add(centerSplitPane,BorderLayout.CENTER);

		// Build control panel on south side of frame
		final JPanel southPanel = new JPanel(new BorderLayout());
		// Right-aligned with 1-pixel gaps; every button is first handed to the desktop integrator,
		// when there is one, before its listener is attached.
		final JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,1,1));
		JButton button = new JButton("Add Buddy");
		button.setToolTipText("Try to add someone to your buddy list (to the left).");
		if (desktopIntegrator != null)
			desktopIntegrator.setUpMainWindowButton(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				addBuddy();
			}
		});
		controlPanel.add(button);
		button = new JButton("Remove Buddy");
		button.setToolTipText("Remove the selected user from your buddy list.");
		if (desktopIntegrator != null)
			desktopIntegrator.setUpMainWindowButton(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				removeBuddy();
			}
		});
		controlPanel.add(button);
		button = new JButton("Chat");
		if (desktopIntegrator != null)
			desktopIntegrator.setUpMainWindowButton(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				chatWithBuddy();
			}
		});
		controlPanel.add(button);
		controlPanel.add(Box.createHorizontalStrut(25));
		systemRateLabel = new JLabel("in/out kb/sec 0/0");
		systemRateLabel.setFont(systemRateLabel.getFont().deriveFont((float)10.0));
		controlPanel.add(systemRateLabel);
		controlPanel.add(Box.createHorizontalStrut(25));
		button = new JButton("Inspect");
		button.setToolTipText("View contents of a transfer.");
		if (desktopIntegrator != null)
			desktopIntegrator.setUpMainWindowButton(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				inspectTransfer();
			}
		});
		controlPanel.add(button);
		button = new JButton("Cancel");
		button.setToolTipText("Cancel the selected transfer.");
		if (desktopIntegrator != null)
			desktopIntegrator.setUpMainWindowButton(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				cancelTransfer();
			}
		});
		controlPanel.add(button);
		button = new JButton("Clean");
		button.setToolTipText("Remove cancelled and completed transfers from the list.");
		if (desktopIntegrator != null)
			desktopIntegrator.setUpMainWindowButton(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final Iterator<Association> iter = instance.associations().iterator();
				while (iter.hasNext()) {
					final Association a = iter.next();
					a.clearCancelledOrCompleted();
				}
			}
		});
		controlPanel.add(button);
		controlPanel.add(Box.createHorizontalStrut(10));
		// Slow and Yield are kept mutually exclusive: ticking one clears the other, and each
		// listener writes both preferences so they never disagree with the boxes.
		slowCheckBox = new JCheckBox("Slow",instance.corePreferences().getBoolean("speedLimitEngaged",false));
		slowCheckBox.setToolTipText("Engage configured upload/download speed limits.");
		slowCheckBox.setFont(slowCheckBox.getFont().deriveFont((float)10.0));
		slowCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Clearing Yield with setSelected does not fire Yield's action listener, which is
				// why this listener also stores the yield value itself.
				if (slowCheckBox.isSelected())
					yieldCheckBox.setSelected(false);
				instance.corePreferences().putBoolean("yield",yieldCheckBox.isSelected());
				instance.corePreferences().putBoolean("speedLimitEngaged",slowCheckBox.isSelected());
			}
		});
		controlPanel.add(slowCheckBox);
		// Starts from the saved yield preference, default false; if both saved values are true,
		// both boxes start ticked until one is clicked.
		yieldCheckBox = new JCheckBox("Yield",instance.corePreferences().getBoolean("yield",false));
		yieldCheckBox.setToolTipText("Enable adaptive yielding: FilePhile will try to yield to other network traffic.");
		yieldCheckBox.setFont(yieldCheckBox.getFont().deriveFont((float)10.0));
		yieldCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (yieldCheckBox.isSelected())
					slowCheckBox.setSelected(false);
				instance.corePreferences().putBoolean("yield",yieldCheckBox.isSelected());
				instance.corePreferences().putBoolean("speedLimitEngaged",slowCheckBox.isSelected());
			}
		});
		controlPanel.add(yieldCheckBox);
		final JLabel sepLabel = new JLabel("    "); // Separator
		controlPanel.add(sepLabel);

		southPanel.add(controlPanel,BorderLayout.EAST);

		final JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		final JLabel lockLabel = new JLabel(LOCK_ICON);
		lockLabel.setToolTipText("All Connections Encrypted");
		statusPanel.add(lockLabel);

		// Starts as Offline in red; update rewrites it every tick from the login state.
		onlineStatusLabel = new JLabel("   Offline ");
		onlineStatusLabel.setFont(onlineStatusLabel.getFont().deriveFont((float)10.0).deriveFont(Font.BOLD));
		onlineStatusLabel.setForeground(Color.RED);
		onlineStatusLabel.addMouseListener(new MouseListener() {
			public void mouseClicked(final MouseEvent e) {
				// A click on the status label retries the connection only while not logged in;
				// when online the click is ignored.
				if (!instance.loggedInToMaster()) {
					instance.tryAgain();
				}
			}
			public void mouseEntered(final MouseEvent e) {
				// Useless
			}
			public void mouseExited(final MouseEvent e) {
				// Useless
			}
			public void mousePressed(final MouseEvent e) {
				// Useless
			}
			public void mouseReleased(final MouseEvent e) {
				// Useless
			}
		});
		statusPanel.add(onlineStatusLabel);
		southPanel.add(statusPanel,BorderLayout.WEST);

		super.add(southPanel,BorderLayout.SOUTH);

		// Set initial conditions
		hasNotifiedOfNewVersion = false;

		// Main frame drop-target
		new DropTarget(this,new MainFrameDropTargetListener());

		// Create update timer for onscreen status and make it active
		timer = new Timer(1000,new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				MainFrame.this.update();
			}
		});
		// A Swing timer fires on the event dispatch thread, so update can touch components and
		// open dialogs directly; windowClosed stops it.
		timer.setRepeats(true);
		timer.start();
	}

	/**
	 * Handles generic drop event.
	 *
	 * @param	files	List of <code>File</code> objects that were dropped.
	 *
	 */
	protected final void handleDrop(final ArrayList<File> files)
	{
		// Check for selected buddy, then for buddy under the mouse
		String who = null;
		// The selected row wins over the row under the pointer, so a buddy picked before dragging
		// a file onto the frame receives it.
		int row = buddyList.getSelectedRow();
		if (row >= 0) {
			final Object user = buddyList.getValueAt(row,2);
			if (user != null)
				who = user.toString();
		}
		// getMousePosition returns null when the pointer is outside the table, in which case no
		// recipient is chosen.
		if (who == null) {
			final Point pos = buddyList.getMousePosition();
			if (pos != null) {
				row = buddyList.rowAtPoint(pos);
				if (row >= 0) {
					final Object user = buddyList.getValueAt(row,2);
					if (user != null)
						who = user.toString();
				}
			}
		}

		// See if user is valid
		if (who != null) {
			// A name with no association is dropped so the send dialog is opened with a null
			// recipient instead of an unknown one.
			if (instance.getAssociation(who) == null)
				who = null;
		}

		// Pass along
		for(File f : files)
			sendFile(who,f);
	}

	/**
	 * Add buddy.
	 *
	 */
	private final void addBuddy()
	{
		final AddBuddyFrame frame = new AddBuddyFrame(instance);
		frame.setLocationRelativeTo(this);
		frame.setVisible(true);
	}

	/**
	 * Selects the buddy row at the point, or no row when the point is below the last one.
	 */
	private final void selectBuddyAt(Point point)
	{
		// rowAtPoint gives -1 below the last row, so empty space clears the selection rather than
		// keeping a stale one.
		final int row = buddyList.rowAtPoint(point);
		if (row >= 0)
			buddyList.setRowSelectionInterval(row,row);
		else
			buddyList.clearSelection();
	}

	/**
	 * Chat with buddy.
	 *
	 */
	private final void chatWithBuddy()
	{
		// The selected buddy row is used first; if it has no name, the buddy of the selected
		// transfer is used instead, so chat can be started from either table.
		final int buddyRow = buddyList.getSelectedRow();
		final int transferRow = transferList.getSelectedRow();
		if ((buddyRow >= 0) || (transferRow >= 0)) {
			Object who = null;
			if (buddyRow >= 0)
				who = buddyList.getValueAt(buddyRow,2);
			if ((who == null) && (transferRow >= 0))
				who = transferListTableModel.getBuddy(transferRow);
			if (who != null) {
				final String s = who.toString();
				final Association association = instance.getAssociation(s);
				if (association != null) {
					if ((association.status() & UserStatusFlags.ONLINE) != 0) {
						// Only one chat window per buddy is opened, matched case-insensitively
						// through the lower-cased keys of chatWindows; if one exists nothing new
						// is shown.
						if (!chatWindows.containsKey(association.withName().toLowerCase())) {
							final ChatFrame frame = new ChatFrame(instance,association.withName(),this);
							frame.setLocationRelativeTo(this);
							frame.setVisible(true);
						}
					} else {
						JOptionPane.showMessageDialog(this,"User '" + association.withName() + "' is not online.","User Not Online",JOptionPane.PLAIN_MESSAGE);
					}
				}
			}
		}
	}

	/**
	 * Remove buddy.
	 *
	 */
	private final void removeBuddy()
	{
		// Acts only on a selected row with a known association, and only after the user confirms.
		final int row = buddyList.getSelectedRow();
		if (row >= 0) {
			final Object user = buddyList.getValueAt(row,2);
			if (user != null) {
				final String s = user.toString();
				final Association association = instance.getAssociation(s);
				if (association != null) {
					if (JOptionPane.showConfirmDialog(this,"Really remove buddy '" + s + "'?  This will cancel any transfers with them.","Remove Buddy?",JOptionPane.YES_NO_OPTION,JOptionPane.PLAIN_MESSAGE) == JOptionPane.YES_OPTION) {
						// All transfers with the buddy are cancelled before the association is
						// dropped by user id.
						Iterator<Transfer> iter = association.transfers().iterator();
						while(iter.hasNext()) {
							final Transfer transfer = iter.next();
							transfer.cancel("Cancelled");
						}
						instance.dissociate(association.withUserId());
					}
				}
			}
		}
	}

	/**
	 * The order is the option index returned by the cancel dialog: 0 keeps partial files, 1
	 * deletes them, 2 does nothing.
	 */
	private static final Object[] cancelTransferOptions = new Object[] {
		"Yes, Keep Files",
		"Yes, Delete Files",
		"Don't Cancel"
	};

	/**
	 * Cancel transfer.
	 *
	 */
	private final void cancelTransfer()
	{
		final int row = transferList.getSelectedRow();
		if (row >= 0) {
			final Transfer transfer = transferListTableModel.getTransfer(row);
			if (transfer != null) {
				if (!transfer.isComplete() && !transfer.isCancelled()) {
					if (transfer instanceof IncomingTransfer) {
						// Index 0 and 1 call the incoming cancel with the delete flag false or
						// true; "Don't Cancel" (2) and closing the dialog (-1) match no case, so
						// the transfer goes on.
						switch(JOptionPane.showOptionDialog(this,"Really cancel transfer of '" + transfer.baseName() + "'?","Cancel Transfer?",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE, null, cancelTransferOptions, 0)) {
						case 0:
							((IncomingTransfer)transfer).cancel("Receiver Cancelled",false);
							break;
						case 1:
							((IncomingTransfer)transfer).cancel("Receiver Cancelled",true);
							break;
						}
					} else {
						// Outgoing transfers have no files to delete here, so a plain yes/no
						// confirmation is enough.
						if (JOptionPane.showConfirmDialog(this,"Really cancel transfer of '" + transfer.baseName() + "'?","Cancel Transfer?",JOptionPane.YES_NO_OPTION,JOptionPane.PLAIN_MESSAGE) == JOptionPane.YES_OPTION) {
							transfer.cancel("Sender Cancelled");
						}
					}
				}
			}
		}
	}

	/**
	 * Inspect transfer.
	 *
	 */
	private final void inspectTransfer()
	{
		// Inspection is offered only for approved transfers that are not cancelled, and uses the
		// text of column 1 of the selected row.
		final int row = transferList.getSelectedRow();
		if (row >= 0) {
			final Transfer transfer = transferListTableModel.getTransfer(row);
			if (transfer != null) {
				if (transfer.isApproved() && !transfer.isCancelled()) {
					final Object s = transferList.getValueAt(row,1);
					if (s != null) {
						final InspectFrame frame = new InspectFrame(s.toString(),transfer);
						frame.setLocationRelativeTo(this);
						frame.setVisible(true);
					}
				}
			}
		}
	}

	/**
	 * Quit without asking for confirmation.
	 *
	 */
	public final void confirmQuit()
	{
		// Configuration is flushed before the window is disposed so saved preferences survive the
		// exit that follows.
		instance.flushConfig();
		super.dispose();
		Thread.yield();
		// Ends the whole JVM with status 0, so no code after a call to confirmQuit runs.
		java.lang.Runtime.getRuntime().exit(0);
	}

	/**
	 * Send file dialog to user.
	 *
	 */
	protected final void sendFile(final String who,final File file)
	{
		// who and file may each be null, as in the File menu's Send; toFront brings the dialog up
		// even when the frame is behind other windows.
		final SendFileFrame frame = new SendFileFrame(instance,who,file);
		frame.setLocationRelativeTo(this);
		frame.setVisible(true);
		frame.toFront();
	}

	/**
	 * Periodic update
	 *
	 */
	private final void update()
	{
		// Tracks whether any event already rebuilt the buddy list this tick, so the periodic
		// refresh below is skipped when it would repeat it.
		boolean buddyListWasUpdated = false;
		final ArrayList<Association> associations = instance.associations();
		final FilePhileEventQueue queue = instance.eventQueue();
		FilePhileEvent event;
		// Every queued event is handled in one tick, and each modal dialog opened below blocks the
		// loop until it is closed.
		while ((event = queue.poll()) != null) {
			switch (event.type()) {
			case FilePhileEvent.NEW_VERSION_AVAILABLE:
				// Latest version tracker
				if (instance.getJar() != null) {
					// The new-version window opens at most once per run, and only when getJar
					// returns non-null.
					if (!hasNotifiedOfNewVersion) {
						hasNotifiedOfNewVersion = true;
						final NewVersionFrame frame = new NewVersionFrame(this,instance,((NewVersionAvailableEvent)event).newVersion);
						frame.setLocationRelativeTo(this);
						frame.setVisible(true);
						frame.toFront();
					}
				}
				break;
			case FilePhileEvent.FATAL_UNEXPECTED_EXCEPTION:
				// Fatal unexpected exception
				final FatalUnexpectedExceptionEvent fatalEvent = (FatalUnexpectedExceptionEvent)event;
				// The error report is started before the dialog is shown; join waits for it before
				// the process exits with status -1, and any error from join is ignored.
				final ErrorSubmitter fatalErrorSubmitter = new ErrorSubmitter(instance.userId(),fatalEvent.context,fatalEvent.exception);
				JOptionPane.showMessageDialog(this,"FilePhile: Fatal Error: " + fatalEvent.exception.getMessage() + "\n(This error has been automatically reported to the FilePhile developers.)","Fatal Error",JOptionPane.PLAIN_MESSAGE);
				this.dispose();
				try {
					fatalErrorSubmitter.join();
				} catch (final Throwable t) {
					// Ignored
				}
				java.lang.System.exit(-1);
				break;
			case FilePhileEvent.WARNING_UNEXPECTED_EXCEPTION:
				// Warning for unexpected exception
				final WarningUnexpectedExceptionEvent warningEvent = (WarningUnexpectedExceptionEvent)event;
				// Warnings are reported the same way but without telling the user or stopping the
				// program.
				new ErrorSubmitter(instance.userId(),warningEvent.context,warningEvent.exception);
				break;
			case FilePhileEvent.MASTER_CONNECTION_CLOSED:
				// Master connection closed: report to user
				switch(((MasterConnectionClosedEvent)event).masterError) {
				// FATAL_LOGIN_FAILED_INVALID_CREDENTIALS also opens the preferences 50 px down and right of this frame.
				case MasterErrors.FATAL_LOGIN_FAILED_INVALID_CREDENTIALS:
					JOptionPane.showMessageDialog(this,"FilePhile Login Failed:\n\nBe sure to log in with the same e-mail and password that you\nused on the main site. If you haven't signed up yet, go\nto http://www.app-site.example/ and create an account.\nIf you have forgotten your password, you can retrieve it there too.","Login Failed",JOptionPane.PLAIN_MESSAGE);
					// Bring up the preferences window, placing it a little bit down and to the right of us
					PreferencesFrame frame = new PreferencesFrame(instance,this);
					// The preferences window is placed 50 pixels right and 50 pixels down from the
					// main frame's top-left corner.
					Point p = this.getLocation();
					frame.setLocation(p.x + 50,p.y + 50);
					frame.setVisible(true);
					break;
				case MasterErrors.FATAL_LOGIN_FAILED_EXPIRED:
					JOptionPane.showMessageDialog(this,"FilePhile Login Failed: Your account is expired. Go to www.app-site.example to renew.","Login Failed",JOptionPane.PLAIN_MESSAGE);
					break;
				case MasterErrors.FATAL_LOGIN_FAILED_NOT_ACTIVATED:
					JOptionPane.showMessageDialog(this,"FilePhile Login Failed: Your account was never activated. Check your e-mail for an activation message","Login Failed",JOptionPane.PLAIN_MESSAGE);
					break;
				case MasterErrors.FATAL_LOGIN_FAILED_CLIENT_TOO_OLD:
					JOptionPane.showMessageDialog(this,"FilePhile Login Failed: Your client is too old. Download a new version from www.app-site.example.","Login Failed",JOptionPane.PLAIN_MESSAGE);
					// FATAL_LOGIN_FAILED_CLIENT_TOO_OLD ends the whole process after the dialog.
					confirmQuit();
					break;
				case MasterErrors.FATAL_LOGIN_FAILED_SERVER_BRAIN_DAMAGE:
					JOptionPane.showMessageDialog(this,"FilePhile Login Failed: Our server is undergoing maintenance. Try again later.","Login Failed",JOptionPane.PLAIN_MESSAGE);
					break;
				case MasterErrors.FATAL_LOGGED_OUT_BY_LOGIN_FROM_ANOTHER_COMPUTER:
					JOptionPane.showMessageDialog(this,"This instance of FilePhile has been logged out due to a login from your\ne-mail and password from a different computer.\nWhen you are finished using FilePhile on the other computer, click\nthe red 'Error' message in the bottom left to reconnect.","Login Failed",JOptionPane.PLAIN_MESSAGE);
					break;
				}
				break;
			case FilePhileEvent.ASSOCIATIONS_UPDATED:
			case FilePhileEvent.USER_STATUS_CHANGE:
				// Both event types lead to the same buddy rebuild, and the flag suppresses the
				// periodic refresh for this tick.
				buddyListTableModel.refreshBuddies(associations);
				buddyListWasUpdated = true;
				break;
			case FilePhileEvent.ASSOCIATION_FAILED:
				// Association failed
				final String who = ((AssociationFailedEvent)event).with;
				// A failed association offers an invitation to that address; the buddy list is
				// rebuilt whatever the answer.
				if (JOptionPane.showConfirmDialog(this,"'" + who + "' does not appear to be a FilePhile user. Would you like to invite them?","Invite new user?",JOptionPane.YES_NO_OPTION,JOptionPane.PLAIN_MESSAGE) == JOptionPane.YES_OPTION)
					instance.inviteNewUser(who);
				buddyListTableModel.refreshBuddies(associations);
				buddyListWasUpdated = true;
				break;
			// Rebuilding here lets the link indicator column reflect a connection that is being
			// set up.
			case FilePhileEvent.ESTABLISHING_P2P_CONNECTION:
				buddyListTableModel.refreshBuddies(associations);
				buddyListWasUpdated = true;
				break;
			// If the frame is hidden and interruptAlways is off, the event is held in
			// pendingIncomingTransfers and shown later by componentShown. Otherwise it is
			// auto-accepted or shown now.
			case FilePhileEvent.INCOMING_TRANSFER:
				// Get incoming transfer event info
				final IncomingTransferEvent itEvent = (IncomingTransferEvent)event;
				// Don't pop up a window if the top-level frame is invisible and if we suppress them all
				if (!super.isVisible() && (!instance.guiPreferences().getBoolean("interruptAlways",true))) {
					// Not visible: hold it until the window is opened
					pendingIncomingTransfers.addLast(itEvent);
					// Kool-Aid integration for hidden main window
					if (desktopIntegrator != null)
						desktopIntegrator.startNotifyUser("Incoming Transfer");
				} else {
					// Process now
					boolean done = false;
					// Do we have automatic downloading enabled?
					if (!itEvent.association.isTemporary() && (itEvent.association.flags() & MasterMessageFields.ASSOCIATION_FLAGS_AUTOACCEPT) != 0) {
						// Get default path, has it been setup?
						final File defaultDirFile = new File(instance.corePreferences().get("defaultSavePath","."));
						// The save path defaults to the working directory "."; mkdirs failing is
						// not an error, since the exists check below decides whether to go on.
						defaultDirFile.mkdirs(); // If it doesn't exist, try to make it
						if (defaultDirFile.exists()) {
							// Does it exist now?  Go ahead.
							final File holdingDirFile = new File(defaultDirFile,itEvent.association.withName());
							// Each buddy gets a subfolder named after them; auto-accept goes ahead
							// only if it exists, is writable and is a directory, and otherwise the
							// normal prompt is shown.
							holdingDirFile.mkdirs(); // If it doesn't exist, try to make it
							if (holdingDirFile.exists()) {
								if (holdingDirFile.canWrite()) {
									if (holdingDirFile.isDirectory()) {
										// Approving with the folder accepts the transfer without
										// asking the user.
										itEvent.transfer.approve(holdingDirFile); // call up to auto-accept
										done = true;
									}
								}
							}
						}
					}
					// Reached for temporary associations, buddies without the auto-accept flag, or
					// when the folder checks fail.
					if (!done) {
						final IncomingTransferFrame frame = new IncomingTransferFrame(instance,itEvent.baseName,itEvent.totalTransferBytes,itEvent.totalTransferFiles,itEvent.transfer,itEvent.association);
						// When the frame is hidden but interruptAlways is on, the prompt is placed
						// by the platform since there is no visible frame to centre on.
						if (super.isVisible())
							frame.setLocationRelativeTo(this);
						else
							frame.setLocationByPlatform(true);
						frame.setVisible(true);
						frame.toFront();
					}
				}
				break;
			case FilePhileEvent.INCOMING_CHAT_MESSAGE:
				// Fetch incoming chat message event info
				final IncomingChatMessageEvent chatEvent = (IncomingChatMessageEvent)event;
				// Activate chat window, if necessary
				ChatFrame frame = chatWindows.get(chatEvent.association.withName().toLowerCase());
				// A new chat window opens only if none is registered for this buddy and the frame
				// is visible or interruptAlways is on; otherwise frame stays null and the message
				// gets no listener here.
				if ((frame == null) && (super.isVisible() || instance.guiPreferences().getBoolean("interruptAlways",true))) {
					boolean showIt = false;
					// A sender not on the buddy list is asked about once: yes adds them with flags
					// 0 and opens chat, no puts the exact name in ignoreChatsFrom so later
					// messages from them are not asked about again.
					if (chatEvent.association.isTemporary()) {
						if (!ignoreChatsFrom.contains(chatEvent.association.withName())) {
							if (JOptionPane.showConfirmDialog(this,"The user '" + chatEvent.association.withName() + "' would like to chat but\nisn't in your buddy list. Accept and add them?","Uninvited Chat",JOptionPane.YES_NO_OPTION,JOptionPane.PLAIN_MESSAGE) == JOptionPane.YES_OPTION) {
								instance.associate(chatEvent.association.withName(),0);
								showIt = true;
							} else {
								// The ignore set is case-sensitive, unlike chatWindows, so a
								// different letter case in the name would prompt again.
								ignoreChatsFrom.add(chatEvent.association.withName());
							}
						}
					} else {
						showIt = true;
					}
					if (showIt) {
						frame = new ChatFrame(instance,chatEvent.association.withName(),this);
						frame.setLocationRelativeTo(this);
						frame.setVisible(true);
						frame.toFront();
					}
				}
				// Pass along to listeners
				if (frame != null) {
					// The chat window is added as a listener on every message, whether it was just
					// created or already open.
					chatEvent.association.addChatListener(frame);
				}
				break;
			case FilePhileEvent.LOADED_TRANSFERS_NOT_VALID:
				// Loaded transfers that are no longer valid
				final Iterator<Transfer> iter = ((LoadedTransfersNotValidEvent)event).invalidTransfers.iterator();
				// Only transfers that were approved and still in progress are reported; cancelled,
				// completed or never approved ones are passed over silently.
				while (iter.hasNext()) {
					final Transfer t = iter.next();
					if (!t.isCancelled() && !t.isComplete() && t.isApproved())
						JOptionPane.showMessageDialog(this,((t.isOutgoing()) ? "Outgoing" : "Incoming") + " transfer of '" + t.baseName() + "' could not be resumed.\nFiles on disk are no longer present or no longer readable.","Transfer No Longer Valid",JOptionPane.PLAIN_MESSAGE);
				}
				break;
			}
		}


		// Every 16 ticks, unless already refreshed above, refresh buddy list
		buddyListRefreshCtr++;
		// The counter runs 1, 2, ... 15, 0 and so on; it reaches 15 on the 15th tick and then
		// every 16 ticks, about every 16 seconds with the one-second timer.
		buddyListRefreshCtr &= 0x0f;
		// The transfer table, unlike the buddy table, is refreshed on every tick.
		if ((buddyListRefreshCtr == 0x0f) && (!buddyListWasUpdated))
			buddyListTableModel.refreshBuddies(associations);

		// Get transfers to refresh
		transferListTableModel.refreshTransfers(associations);

		// Set system transfer rate label
		final double inRate = instance.incomingRate();
		final double outRate = instance.outgoingRate();
		// Dividing by 102.4, rounding, then dividing by 10 gives kb per second to one decimal
		// place, e.g. 2048 gives 20.0, rounds to 20, and shows 2.0; 1500 gives about 14.65, rounds
		// to 15, and shows 1.5.
		final double inRateS = inRate / 102.4;
		final double outRateS = outRate / 102.4;
		final double inKbRounded = ((double)Math.round(inRateS)) / 10;
		final double outKbRounded = ((double)Math.round(outRateS)) / 10;
		systemRateLabel.setText("in/out kb/sec " + Double.toString(inKbRounded) + "/" + Double.toString(outKbRounded));

		// Update online status line
		if (instance.loggedInToMaster()) {
			onlineStatusLabel.setText("   Online ");
			// Online is drawn in a dark green; Error and Offline both use red and differ only in
			// text.
			onlineStatusLabel.setForeground(new Color(0x00,0x7f,0x00));
		} else {
			// Error is shown when the master reported a fatal failure, such as bad credentials, as
			// opposed to simply not being connected.
			if (instance.fatalErrorFromMaster()) {
				onlineStatusLabel.setText("   Error ");
				onlineStatusLabel.setForeground(Color.RED);
			} else {
				onlineStatusLabel.setText("   Offline ");
				onlineStatusLabel.setForeground(Color.RED);
			}
		}
	}

	/**
	 * The name is lower-cased here and in every lookup so chatWithBuddy and update find a window
	 * whatever case the name arrives in.
	 */
	protected void registerChatFrame(final String with,final ChatFrame frame) {
		chatWindows.put(with.toLowerCase(),frame);
	}

	/**
	 * Removes the entry by the same lower-cased key, so the next message or Chat action from that
	 * buddy can open a new window.
	 */
	protected void unregisterChatFrame(final String with) {
		chatWindows.remove(with.toLowerCase());
	}

	/**
	 * Set transfer list columns to weighted sizes.
	 *
	 */
	private final void sizeTransferListColumns()
	{
		// Reads the table's current width, so the result depends on this being called after
		// layout; windowOpened calls it once.
		final double totalWidth = transferList.getWidth();
		final TableColumnModel model = transferList.getColumnModel();
		// Only the ratios matter: columns 1 to 6 get 10, 10, 3, 10, 20 and 20 parts of the width,
		// so column 3 gets 3/73 of the space, and column 0 keeps its fixed 16 pixels.
		model.getColumn(1).setPreferredWidth((int)Math.round(totalWidth * 10.0));
		model.getColumn(2).setPreferredWidth((int)Math.round(totalWidth * 10.0));
		model.getColumn(3).setPreferredWidth((int)Math.round(totalWidth * 3.0));
		model.getColumn(4).setPreferredWidth((int)Math.round(totalWidth * 10.0));
		model.getColumn(5).setPreferredWidth((int)Math.round(totalWidth * 20.0));
		model.getColumn(6).setPreferredWidth((int)Math.round(totalWidth * 20.0));
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
	 */
	public void componentHidden(ComponentEvent arg0)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
	 */
	public void componentShown(ComponentEvent arg0)
	{
		// KoolAid integration (we're unhidden, ask for user attention to be removed)
		if (desktopIntegrator != null)
			desktopIntegrator.endNotifyUser();
		// Pop up any hidden incoming transfers
		while (pendingIncomingTransfers.size() > 0) {
			// Each held event is removed before its prompt opens, so the queue is empty once the
			// window is shown and no transfer is prompted for twice.
			final IncomingTransferEvent itEvent = pendingIncomingTransfers.removeFirst();
			IncomingTransferFrame frame = new IncomingTransferFrame(instance,itEvent.baseName,itEvent.totalTransferBytes,itEvent.totalTransferFiles,itEvent.transfer,itEvent.association);
			// Placed by the platform, unlike the live case, and without toFront.
			frame.setLocationByPlatform(true);
			frame.setVisible(true);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#
	 * componentMoved(java.awt.event.ComponentEvent)
	 */
	public void componentMoved(final ComponentEvent e)
	{
		// Saved on every move so the next start can restore the position in the constructor.
		final Point location = super.getLocation();
		final Preferences preferences = instance.guiPreferences();
		preferences.putInt("locationX",location.x);
		preferences.putInt("locationY",location.y);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ComponentListener#
	 * componentResized(java.awt.event.ComponentEvent)
	 */
	public void componentResized(final ComponentEvent e)
	{
		// Saved on every resize, including the one the constructor's setSize causes.
		final Dimension dim = super.getSize();
		final Preferences preferences = instance.guiPreferences();
		preferences.putInt("sizeX",dim.width);
		preferences.putInt("sizeY",dim.height);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
	 */
	public void windowActivated(WindowEvent arg0)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
	 */
	public void windowClosed(WindowEvent arg0)
	{
		// Stopping the timer ends update calls, and clearing the integrator makes a later
		// windowClosing quit rather than hide.
		timer.stop();
		desktopIntegrator = null;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
	 */
	public void windowClosing(WindowEvent arg0)
	{
		// With a desktop integrator the window only hides, so the program keeps running in the
		// background; without one, closing quits at once.
		if (desktopIntegrator == null)
			confirmQuit();
		else
			super.setVisible(false);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
	 */
	public void windowDeactivated(WindowEvent arg0)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
	 */
	public void windowDeiconified(WindowEvent arg0)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
	 */
	public void windowIconified(WindowEvent arg0)
	{
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
	 */
	public void windowOpened(WindowEvent arg0)
	{
		// The saved divider position is applied only when it is positive and leaves at least 4
		// pixels at the right, e.g. 700 is ignored in a 702-pixel split pane; -1 marks no saved
		// value.
		int loc = instance.guiPreferences().getInt("mainWindowDividerLocation",-1);
		// Runs in windowOpened because the split pane's width is known only once the window is
		// laid out.
		if ((loc > 0) && (loc < (centerSplitPane.getWidth() - 4)))
			centerSplitPane.setDividerLocation(loc);
		// User License Agreement Check
		if (!instance.hasReadEula()) {
			// The licence dialog comes before the initial setup window, which opens only if
			// needsInitialSetup still returns true after it.
			final EULADialog eula = new EULADialog(this,instance);
			eula.setVisible(true);
		}
		// Display preferences window if required
		if (instance.needsInitialSetup()) {
			// Bring up the preferences window, placing it a little bit down and to the right of us
			final PreferencesFrame frame = new PreferencesFrame(instance,this);
			final Point p = this.getLocation();
			frame.setLocation(p.x + 50,p.y + 50);
			frame.setVisible(true);
		}
		// Size transfer list columns
		if (!transferListColumnsSized) {
			// Columns are sized only on the first opening, so widths changed by the user are kept
			// when the window is hidden and shown again.
			transferListColumnsSized = true;
			sizeTransferListColumns();
		}
	}

	/**
	 * Desktop integration helper, or null if none is available.
	 */
	private DesktopIntegrator desktopIntegrator;

	/**
	 * The owning application object; every action reads associations, preferences and the event
	 * queue through it.
	 */
	private final FilePhile instance;

	/**
	 * Column 2 of this table holds each buddy's name, which all buddy actions read.
	 */
	private JTable buddyList;
	private JTable transferList;
	/**
	 * Saved by the constructor so drop listeners can restore the colour after darkening it during
	 * a drag.
	 */
	private Color normalBuddyListBackground;
	private Color darkBuddyListBackground;

	/**
	 * The models are rebuilt from the association list by update and by the auto-accept toggle.
	 */
	private BuddyListTableModel buddyListTableModel;
	private TransferListTableModel transferListTableModel;

	/**
	 * Kept as a field so windowOpened can restore its divider and the property listener can read
	 * its position.
	 */
	private JSplitPane centerSplitPane;

	/**
	 * Both labels are rewritten by update on every timer tick.
	 */
	private JLabel onlineStatusLabel;
	private JLabel systemRateLabel;

	/**
	 * Each box's listener refers to the other one to keep them mutually exclusive.
	 */
	protected JCheckBox slowCheckBox;
	protected JCheckBox yieldCheckBox;

	/**
	 * Timer for updating at periodic intervals.
	 */
	private Timer timer;

	/**
	 * Incoming transfer events held while the frame is hidden; componentShown drains them first in,
	 * first out.
	 */
	private LinkedList<IncomingTransferEvent> pendingIncomingTransfers;
	/**
	 * Open chat windows by lower-cased buddy name, filled through registerChatFrame and emptied
	 * through unregisterChatFrame.
	 */
	private HashMap<String,ChatFrame> chatWindows;
	/**
	 * Names whose uninvited chat was declined; it only grows during a run.
	 */
	private HashSet<String> ignoreChatsFrom;

	/**
	 * Counts timer ticks modulo 16 to schedule the periodic buddy refresh.
	 */
	private int buddyListRefreshCtr;

	/**
	 * Set on the first windowOpened so column sizing happens once.
	 */
	private boolean transferListColumnsSized;

	/**
	 * Set the first time a new-version window is opened, so later version events show nothing.
	 */
	private boolean hasNotifiedOfNewVersion;

	/**
	 * Simple action listener for menu items.
	 */
	private final static class MenuActionListener
		implements ActionListener
	{
		/**
		 * Held to reach the frame's package-level actions and its instance field from this static
		 * nested class.
		 */
		private final MainFrame mainFrame;

		public MenuActionListener(final MainFrame mainFrame) {
			this.mainFrame = mainFrame;
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent evt)
		{
			// Matches the item labels exactly; an unmatched command does nothing.
			final String cmd = evt.getActionCommand();
			// Send opens the send dialog with neither a recipient nor a file chosen.
			if (cmd.equals("Send")) {
				mainFrame.sendFile(null,null);
			} else if (cmd.equals("Preferences")) {
				// Bring up the preferences window, placing it a little bit down and to the right of us
				final PreferencesFrame frame = new PreferencesFrame(mainFrame.instance,mainFrame);
				final Point p = mainFrame.getLocation();
				frame.setLocation(p.x + 50,p.y + 50);
				frame.setVisible(true);
			} else if (cmd.equals("About")) {
				// Pop up the about box
				final AboutFrame frame = new AboutFrame();
				frame.setLocationRelativeTo(mainFrame);
				frame.setVisible(true);
			} else if (cmd.equals("Quit")) {
				// Close and quit
				mainFrame.confirmQuit();
			}
		}
	}
}
