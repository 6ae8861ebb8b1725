/*
 * Shows a direct chat window with one named peer. The constructor registers the frame with the
 * main window, builds an HTML transcript above an input row, and adds the frame as a chat listener
 * on the peer's association. Incoming text arrives through chatMessage and outgoing text goes
 * through sendChat; both append to the transcript via print. A one-second Swing timer polls the
 * association, reports link drops and recoveries, and enables or disables the input field, using
 * wasOnline so each change is printed once. The Close button and the window close control both
 * unregister the frame, clear good, stop the timer and dispose.
 */
package com.api.filephile.gui;

import com.api.filephile.Association;
import com.api.filephile.ChatListener;
import com.api.filephile.FilePhile;
import com.api.filephile.UserStatusFlags;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * FilePhile secure chat frame.
 */
public class ChatFrame extends JFrame implements ChatListener
{
	/**
	 * HTML color values placed in font tags: info for status notices, error for sign-off and send
	 * failures, name for the peer's nickname, and input for the local user's echoed lines.
	 */
	private static final String INFO_COLOR = "#000088";
	private static final String ERROR_COLOR = "#880000";
	private static final String NAME_COLOR = "#008800";
	private static final String INPUT_COLOR = "#666666";
	/**
	 * Source of associations and the local user's name; the association is looked up again on
	 * every poll and send instead of being kept.
	 */
	private final FilePhile instance;
	private JScrollPane chatScrollPane;
	private JEditorPane chatTextArea;
	private HTMLEditorKit chatEditorKit;
	private HTMLDocument chatDocument;
	private JTextField chatTextField;
	private Timer timer;
	/**
	 * Secure random source passed to Association.sendChat with every outgoing message.
	 */
	private Random prng;
	private String chattingWith;
	/**
	 * Last link state the transcript reported; the timer compares against it so that a sign-off or
	 * establishment notice appears once per change rather than every second.
	 */
	private volatile boolean wasOnline;
	/**
	 * Set false once the frame is closed, after which chatMessage refuses all messages.
	 */
	private volatile boolean good;

	public ChatFrame(FilePhile instance,String chattingWith,final MainFrame mainFrame)
	{
		super("Secure Direct Chat ["+chattingWith+"]");
		super.setSize(640,480);
		super.setIconImage(MainFrame.LOGO_ICON.getImage());
		super.setLayout(new BorderLayout());
		// The close control only fires windowClosing, which runs the unregister-and-dispose
		// sequence itself.
		super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.instance = instance;
		this.chattingWith = chattingWith;
		this.prng = new SecureRandom();

		mainFrame.registerChatFrame(chattingWith,this);
		this.good = true;

		JPanel bottomPane = new JPanel();
		bottomPane.setLayout(new BorderLayout());
		{
			this.chatTextField = new JTextField();
			this.chatTextField.addKeyListener(new KeyListener()
			{
				public void keyPressed(KeyEvent evt)
				{
				}

				public void keyReleased(KeyEvent evt)
				{
				}

				public void keyTyped(KeyEvent evt)
				{
					// Enter arrives as a keyTyped '\n'; a disabled field, meaning no link,
					// suppresses the send.
					if (evt.getKeyChar() == '\n')
					{
						if (ChatFrame.this.chatTextField.isEnabled())
							sendChat();
					}
				}
			});
			bottomPane.add(this.chatTextField,BorderLayout.CENTER);

			JButton sendButton = new JButton("Send");
			sendButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					sendChat();
				}
			});

			JButton closeButton = new JButton("Close");
			closeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					// Same teardown as windowClosing: unregister by peer name, mark closed, stop
					// the timer so it stops polling, then dispose.
					mainFrame.unregisterChatFrame(chattingWith);
					ChatFrame.this.good = false;
					if (ChatFrame.this.timer != null)
					{
						ChatFrame.this.timer.stop();
						ChatFrame.this.timer = null;
					}
					dispose();
				}
			});
			JPanel pl = new JPanel();
			pl.setLayout(new FlowLayout(FlowLayout.RIGHT));
			pl.add(sendButton);
			pl.add(closeButton);
			bottomPane.add(pl,BorderLayout.SOUTH);
		}
		super.add(bottomPane,BorderLayout.SOUTH);

		this.chatTextArea = new JEditorPane("text/html","");
		this.chatEditorKit = new HTMLEditorKit();
		this.chatDocument = new HTMLDocument();
		this.chatTextArea.setEditorKit(this.chatEditorKit);
		this.chatTextArea.setDocument(this.chatDocument);
		this.chatTextArea.setEditable(false);
		// The transcript copies the text field's colors so both match the installed look and feel.
		this.chatTextArea.setBackground(this.chatTextField.getBackground());
		this.chatTextArea.setForeground(this.chatTextField.getForeground());
		this.chatTextArea.setAutoscrolls(true);
		this.chatScrollPane = new JScrollPane(this.chatTextArea,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		super.add(this.chatScrollPane,BorderLayout.CENTER);

		// Looked up once here for the opening notices and the drop targets; the timer fetches a
		// fresh association each tick.
		Association a = instance.getAssociation(chattingWith);
		// Bit 0 of the status is the online flag
		if ((a.status() & UserStatusFlags.ONLINE) == 0)
		{
			print("<font color=\""+INFO_COLOR+"\"><b>***</b> <u>"+a.withName()+"</u> is offline.</font>");
			this.chatTextField.setEnabled(false);
			this.wasOnline = false;
		}
		// This branch decides the final field state and wasOnline; for example, an unlinked
		// association leaves input disabled and wasOnline false, so the first tick that sees a
		// link prints the established notice.
		if (!a.isLinked())
		{
			print("<font color=\""+INFO_COLOR+"\"><b>***</b> Establishing secure link with <u>"+a.withName()+"</u>...</font>");
			this.chatTextField.setEnabled(false);
			this.wasOnline = false;
		}
		else
		{
			print("<font color=\""+INFO_COLOR+"\"><b>***</b> Chat open with <u>"+a.withName()+"</u>.</font>");
			this.chatTextField.setEnabled(true);
			this.wasOnline = true;
		}

		// Example: linked at tick 1 with wasOnline true, unlinked at tick 2, so it prints sign-off
		// or timeout and sets wasOnline false; linked again at tick 3, so it prints established
		// and re-enables input.
		this.timer = new Timer(1000,new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Association a = instance.getAssociation(chattingWith);
				if ((a == null)||(!a.isLinked()))
				{
					if (wasOnline)
					{
						// A missing association counts as signed off; an association that still
						// shows the online bit but is unlinked is reported as a timeout.
						if ((a == null)||((a.status() & UserStatusFlags.ONLINE) == 0))
							print("<font color=\""+ERROR_COLOR+"\"><b>***</b> <u>"+chattingWith+"</u> signed off.</font>");
						else print("<font color=\""+ERROR_COLOR+"\"><b>***</b> Link with <u>"+chattingWith+"</u> timed out, re-establishing.</font>");
						wasOnline = false;
					}
					chatTextField.setEnabled(false);
				}
				else
				{
					if (!wasOnline)
					{
						print("<font color=\""+INFO_COLOR+"\"><b>***</b> Link with <u>"+chattingWith+"</u> established.</font>");
						wasOnline = true;
					}
					chatTextField.setEnabled(true);
				}
			}
		});
		this.timer.setRepeats(true);
		this.timer.start();

		super.addWindowListener(new WindowListener() {
			public void windowActivated(WindowEvent e)
			{
			}
			public void windowClosed(WindowEvent e)
			{
			}
			public void windowClosing(WindowEvent e)
			{
				mainFrame.unregisterChatFrame(chattingWith);
				ChatFrame.this.good = false;
				if (ChatFrame.this.timer != null)
				{
					ChatFrame.this.timer.stop();
					ChatFrame.this.timer = null;
				}
				dispose();
			}
			public void windowDeactivated(WindowEvent e)
			{
			}
			public void windowDeiconified(WindowEvent e)
			{
			}
			public void windowIconified(WindowEvent e)
			{
			}
			public void windowOpened(WindowEvent e)
			{
			}
		});

		// Four targets cover the frame, transcript, scroll pane and input field, so a drop
		// anywhere in the window reaches the same kind of listener, keyed by the association's
		// display name.
		new DropTarget(this,new ChatFrameDropTargetListener(mainFrame,a.withName()));
		new DropTarget(this.chatTextArea,new ChatFrameDropTargetListener(mainFrame,a.withName()));
		new DropTarget(this.chatScrollPane,new ChatFrameDropTargetListener(mainFrame,a.withName()));
		new DropTarget(this.chatTextField,new ChatFrameDropTargetListener(mainFrame,a.withName()));

		// Added last, after the transcript and timer exist, so an incoming message can be printed
		// at once.
		a.addChatListener(this);
	}

	/**
	 * Prints and returns true only when the sender equals this frame's peer name and the frame is
	 * still open; any other sender, or a closed frame, gives false. The type argument is not used.
	 */
	public boolean chatMessage(int type,String who,String message)
	{
		if (this.good)
		{
			if (who.equals(this.chattingWith))
			{
				print("<font color=\""+NAME_COLOR+"\">&lt;"+escapeTags(who)+"&gt;</font> "+escapeTags(message));
				return true;
			}
		}
		return false;
	}

	/**
	 * Chat text arrives with entities already encoded by the sender; only
	 * tag delimiters are encoded here so that entities still render.
	 */
	private static String escapeTags(String s)
	{
		if (s == null)
			return "";
		// Ampersands stay as they are; for example, "a &lt; b <i>" becomes "a &lt; b &lt;i&gt;".
		return s.replace("<","&lt;").replace(">","&gt;");
	}

	/**
	 * Appends one HTML fragment. The first fragment opens html and body, and each later one is
	 * prefixed with a line break. IO and location errors are swallowed, so a failed fragment is
	 * dropped without notice.
	 */
	private final void print(String s)
	{
		try
		{
			if (this.chatDocument.getLength() > 0)
				this.chatEditorKit.insertHTML(this.chatDocument,this.chatDocument.getLength(),"<br>"+s,0,0,HTML.Tag.BR);
			else this.chatEditorKit.insertHTML(this.chatDocument,this.chatDocument.getLength(),"<html><body>"+s,0,0,HTML.Tag.HTML);
		} catch (IOException ie) {
		} catch (BadLocationException ble) {
		}
		// The scroll is queued on the event thread so it runs after the insertion is laid out and
		// the maximum includes the new line.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				ChatFrame.this.chatScrollPane.getVerticalScrollBar().setValue(ChatFrame.this.chatScrollPane.getVerticalScrollBar().getMaximum());
			}
		});
	}

	private final void sendChat()
	{
		// Ampersand is escaped first so the entities made for < and > are not escaped again; for
		// example, "a<b & c" becomes "a&lt;b &amp; c", which is the form both echoed and sent.
		String s = this.chatTextField.getText().trim().replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
		if (s.length() > 0)
		{
			try
			{
				Association a = this.instance.getAssociation(this.chattingWith);
				if (a != null)
				{
					// The echo is printed before sending, so if sendChat throws, the echo stays
					// and the error line follows it.
					print("<font color=\""+INPUT_COLOR+"\">["+this.instance.name()+"] <i>"+s+"</i></font>");
					a.sendChat(this.prng,s);
				}
				else
				{
					print("<font color=\""+INFO_COLOR+"\"><b>***</b> <u>"+this.chattingWith+"</u> is offline.</font>");
					this.chatTextField.setEnabled(false);
					this.wasOnline = false;
				}
			} catch (Throwable t) {
				print("<font color=\""+ERROR_COLOR+"\"><b>***</b> Error sending message, retrying...</font>");
			}
		}
		// The field is cleared in every case, including blank input and failed sends.
		this.chatTextField.setText("");
	}

	/**
	 * Turns files dropped on the chat window into sendFile calls on the main window for this peer.
	 */
	private static final class ChatFrameDropTargetListener implements DropTargetListener
	{
		private final MainFrame mainFrame;
		private final String chattingWith;

		public ChatFrameDropTargetListener(MainFrame frame,String chattingWith)
		{
			this.mainFrame = frame;
			this.chattingWith = chattingWith;
		}

		public void dragEnter(DropTargetDragEvent dtde)
		{
		}

		public void dragExit(DropTargetEvent dte)
		{
		}

		public void dragOver(DropTargetDragEvent dtde)
		{
		}

		@SuppressWarnings("unchecked")
		public void drop(DropTargetDropEvent dtde)
		{
			// The drop is accepted before its data is read, and dropComplete(true) is reported
			// whether or not any file was found.
			dtde.acceptDrop(dtde.getDropAction());
			Transferable t = dtde.getTransferable();
			ArrayList<File> files = new ArrayList<File>(2);
			// The file-list flavor is tried first and keeps only paths that exist; any failure
			// leaves the list empty.
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				try {
					List<File> listFiles = (List<File>)t.getTransferData(DataFlavor.javaFileListFlavor);
					Iterator<File> fli = listFiles.iterator();
					while (fli.hasNext())
					{
						File f = fli.next();
						if (f.exists())
							files.add(f);
					}
				} catch (Throwable ie) {
				}
			}
			// Fallback when no existing file came through: the dropped text is treated as one
			// path.
			if (files.size() == 0)
			{
				if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
				{
					try {
						File f = new File(t.getTransferData(DataFlavor.stringFlavor).toString());
						if (f.exists())
							files.add(f);
					} catch (Throwable ie) {
					}
				}
			}
			if (files.size() > 0)
			{
				Iterator<File> fli = files.iterator();
				while (fli.hasNext())
					this.mainFrame.sendFile(this.chattingWith,fli.next());
			}
			dtde.dropComplete(true);
		}

		public void dropActionChanged(DropTargetDragEvent dtde)
		{
		}
	}
}
