/*
 * Window where the user types an e-mail address to add as a buddy; the Add button stays disabled
 * until the trimmed text is non-empty. Pressing Enter or clicking Add both go through addBuddy,
 * which rejects the user's own name and addresses that fail the e-mail pattern, otherwise hands
 * the address to the FilePhile instance to associate. The frame closes after each attempt, whether
 * it succeeded or showed an error.
 */
package com.api.filephile.gui;

import com.api.filephile.FilePhile;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Frame for adding a new user
 */
public class AddBuddyFrame extends JFrame {
	/**
	 * The running FilePhile instance: supplies the user's own name for the self-check and receives
	 * the association request.
	 */
	private final FilePhile instance;
	private JTextField buddyTextField;
	private JButton addBuddyButton;

	private static final Pattern emailRegex = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	public AddBuddyFrame(FilePhile instance)
	{
		super("Add Buddy");
		super.setIconImage(MainFrame.LOGO_ICON.getImage());
		super.setLayout(new GridBagLayout());

		this.instance = instance;

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.insets = new Insets(5,10,0,5);
		super.add(new JLabel("E-Mail Address to Add:"),gbc);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.insets = new Insets(5,0,0,10);
		super.add(buddyTextField = new JTextField(),gbc);
		// Runs on every edit; addBuddyButton is only assigned further down, which works because no
		// edit can happen before the constructor finishes.
		buddyTextField.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) { _update(); }
			public void insertUpdate(DocumentEvent e) { _update(); }
			public void removeUpdate(DocumentEvent e) { _update(); }
			private final void _update() {
				addBuddyButton.setEnabled(buddyTextField.getText().trim().length() > 0);
			}
		});
		buddyTextField.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {}
			public void keyTyped(KeyEvent e)
			{
				// Enter acts like clicking Add, with the same non-empty guard so an empty field
				// does nothing.
				if (e.getKeyChar() == '\n') {
					String buddy = buddyTextField.getText().trim();
					if (buddy.length() > 0) {
						addBuddy();
					}
				}
			}
		});

		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridx = 0;
		// Rows 1 to 6 hold nothing, and GridBagLayout gives empty rows no height, so the buttons
		// sit directly under the text field.
		gbc.gridy = 7;
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.insets = new Insets(2,10,5,10);
		JPanel buttonBox = new JPanel();
		buttonBox.setLayout(new FlowLayout(FlowLayout.RIGHT));
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { dispose(); }
		});
		buttonBox.add(closeButton);
		addBuddyButton = new JButton("Add Buddy");
		addBuddyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { addBuddy(); }
		});
		addBuddyButton.setEnabled(false);
		buttonBox.add(addBuddyButton);
		super.add(buttonBox,gbc);

		// Pack first to get the natural height, then widen to 450 pixels while keeping that
		// height.
		super.pack();
		super.setSize(450,super.getHeight());
	}

	private void addBuddy()
	{
		String buddy = buddyTextField.getText().trim();
		if (buddy.length() > 0) {
			if (buddy.equalsIgnoreCase(instance.name()))
				JOptionPane.showMessageDialog(this,"You cannot add yourself as a buddy.","Error Adding Buddy",JOptionPane.PLAIN_MESSAGE);
			else if (!emailRegex.matcher(buddy).matches())
				JOptionPane.showMessageDialog(this,"The address '" + buddy + "' does not appear to be valid.","Error Adding Buddy",JOptionPane.PLAIN_MESSAGE);
			else instance.associate(buddy,0);
		}
		this.dispose();
	}
}
