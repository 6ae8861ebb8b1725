/*
 * Shows a modal dialog with the license text read from a classpath resource, sized to about 82
 * monospaced character widths. "I Agree" records acceptance in the configuration and flushes it
 * before closing; "Exit FilePhile" disposes this dialog and the main frame and ends the process.
 * Because the dialog is modal, a caller's setVisible(true) blocks until a button disposes it, and
 * the window's close control does nothing. If the resource cannot be read, the dialog disposes
 * itself with no content.
 */
package com.api.filephile.gui;

import com.api.filephile.FilePhile;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * A JDialog containing the FilePhile EULA text.
 */
public class EULADialog extends JDialog
{
	public EULADialog(final MainFrame mainFrame,final FilePhile instance)
		throws HeadlessException
	{
		super(mainFrame,"FilePhile EULA",true);
		super.setIconImage(MainFrame.LOGO_ICON.getImage());
		JTextArea textArea = new JTextArea();
		textArea.setFont(new Font("Monospaced",Font.PLAIN,12));
		// Width comes from the '=' glyph of the monospaced font; for example, 7 pixels gives 574
		// wide, and a non-positive metric falls back to 8, giving 656.
		int w = super.getFontMetrics(textArea.getFont()).charWidth('=');
		if (w <= 0) w = 8;
		super.setSize(w * 82,480);
		super.setLayout(new BorderLayout());
		super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		try {
			URLConnection uc = EULADialog.class.getResource("/com/api/filephile/resources/EULA.txt").openConnection();
			// The buffer is sized from the connection's reported content length, and the loop
			// fills it until it is full or the stream ends.
			byte[] eula = new byte[uc.getContentLength()];
			InputStream in = uc.getInputStream();
			// A single read may return fewer bytes than requested
			int off = 0;
			int n;
			while ((off < eula.length)&&((n = in.read(eula,off,eula.length - off)) > 0))
				off += n;
			in.close();

			textArea.setEditable(false);
			textArea.setWrapStyleWord(true);
			textArea.setLineWrap(true);
			// The bytes are decoded with the platform default charset.
			textArea.setText(new String(eula));
			textArea.setCaretPosition(0);
			JScrollPane pane = new JScrollPane(textArea);
			pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			super.add(pane,BorderLayout.CENTER);

			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.CENTER));
			JButton button = new JButton("Exit FilePhile");
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					dispose();
					mainFrame.dispose();
					System.exit(0);
				}
			});
			panel.add(button);

			button = new JButton("I Agree");
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					// Acceptance is flushed to the configuration before the dialog closes.
					instance.setReadEula(true);
					instance.flushConfig();
					dispose();
				}
			});
			panel.add(button);
			super.add(panel,BorderLayout.SOUTH);
		} catch (IOException e) {
			dispose();
		}
	}
}
