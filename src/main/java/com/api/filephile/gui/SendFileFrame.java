/*
 * Builds a window where the user picks a buddy, a file or directory and an optional description,
 * then hands them to that buddy's Association to start a transfer. The constructor lays out a
 * six-row GridBagLayout and wires the listeners. It then fills the buddy list from the FilePhile
 * instance's associations and preselects the buddy and file given by the caller, either of which
 * may be null. Pressing Send runs a chain of checks, and each one shows a dialog and stops if it
 * fails. Only a successful sendFile closes the window, so any error leaves the entered values in
 * place for another try.
 */
package com.api.filephile.gui;

import com.api.filephile.Association;
import com.api.filephile.FilePhile;
import com.api.filephile.IllegalFileCharacterException;
import com.api.filephile.InsufficientFilePermissionsException;
import com.api.filephile.NoMoreTransferSlotsAvailableException;
import com.api.filephile.RedundantTransferException;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SendFileFrame extends JFrame
{
    /**
     * Holds this frame so the anonymous listeners can use it as the parent of their dialogs; the
     * Send handler also mixes its screen x position into the random seed.
     */
    private final JFrame frame;
    private JTextField fileTextField;
    private JTextArea descriptionTextArea;
    private JComboBox buddyComboBox;

    public SendFileFrame(final FilePhile instance, final String buddy, final File file) throws HeadlessException
    {
        super("Send File");
        super.setIconImage(MainFrame.LOGO_ICON.getImage());

        super.setSize(400, 300);
        super.setLayout(new GridBagLayout());

        frame = this;

        //
        // Buddy label.
        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is reused for every component, so each block resets the fields it
        // relies on. Fields a block leaves alone, such as gridwidth and weighty, carry over from
        // the block before. Column 0 holds right-aligned labels and column 1 the inputs that
        // stretch.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.insets = new Insets(10, 10, 0, 5);
        super.add(new JLabel("Buddy to Send File To:"), c);

        //
        // Buddy combo box.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.insets = new Insets(10, 0, 0, 10);

        // Filled at the end of the constructor; its first item is an empty string that stands for
        // no buddy chosen.
        super.add(buddyComboBox = new JComboBox(), c);

        //
        // File label.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0.0;
        c.insets = new Insets(0, 10, 0, 5);
        super.add(new JLabel("File or Directory to Send:"), c);

        //
        // File text field.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1.0;
        c.insets = new Insets(0, 0, 0, 10);
        super.add(fileTextField = new JTextField(), c);

        //
        // File Browse button.
        c.fill = GridBagConstraints.NONE;
        // Row 2 places the button under the text field in column 1, left-aligned and not
        // stretched.
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        c.gridy = 2;
        c.weightx = 1.0;
        c.insets = new Insets(0, 0, 0, 0);

        final JButton browseButton = new JButton("Browse ...");
        browseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                final JFileChooser chooser = new JFileChooser();

                // Directories are allowed as well as files; the chosen path only fills the text
                // field, which Send reads and checks again.
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                chooser.setMultiSelectionEnabled(false);

                if (chooser.showDialog(frame, "Choose File or Directory to Send") == JFileChooser.APPROVE_OPTION)
                {
                    fileTextField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });

        super.add(browseButton, c);

        //
        // Description Label.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 1.0;
        c.weighty = 0.0;
        // From here on components span both columns, and because the constraints are reused, the
        // later rows must keep setting gridwidth and weighty themselves.
        c.gridwidth = 2;
        c.insets = new Insets(0, 10, 0, 10);
        super.add(new JLabel("Enter a description to send with this file (optional):"), c);

        //
        // Add description text area.
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 4;
        c.weightx = 1.0;
        // Only the description row gets vertical weight, so it takes all extra height when the
        // window is resized.
        c.weighty = 1.0;
        c.gridwidth = 2;
        c.insets = new Insets(5, 10, 5, 10);

        descriptionTextArea = new JTextArea();
        // Word wrapping, together with the scroll pane's disabled horizontal bar, makes long text
        // fold onto new lines instead of scrolling sideways.
        descriptionTextArea.setLineWrap(true);
        descriptionTextArea.setEditable(true);
        descriptionTextArea.setWrapStyleWord(true);

        // Scroll pane around the description.
        JScrollPane scrollPane = new JScrollPane(descriptionTextArea);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        super.add(scrollPane, c);

        //
        // Cancel / Send button panel.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 5;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.gridwidth = 2;
        c.insets = new Insets(0, 5, 5, 5);

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        final JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                SendFileFrame.this.dispose();
            }
        });

        buttonPanel.add(cancelButton);

        final JButton sendButton = new JButton("Send");
        sendButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent event)
            {
                int desLength;
                String destination;

                // The description is trimmed, so a blank one is sent as an empty string.
                final String description = descriptionTextArea.getText().trim();

                try
                {
                    // The limit is applied to the UTF-8 byte count, so a character outside ASCII
                    // counts two to four times. If encoding throws, the plain character count is
                    // used. A length equal to FIELD_SIZE_SANITY_CHECK is already rejected.
                    desLength = description.getBytes("UTF8").length;
                }
                catch (final Throwable e)
                {
                    desLength = description.length();
                }

                // Checks run in this order: description length, buddy chosen, path not blank, path
                // exists, path readable, association found. The first failure shows a dialog and
                // ends the handler with the frame still open. Choosing the blank buddy entry gives
                // an empty destination and fails the second check.
                if (desLength >= Association.FIELD_SIZE_SANITY_CHECK)
                {
                    JOptionPane.showMessageDialog(frame, "Description too long (is " + desLength + " characters, max is " + Association.FIELD_SIZE_SANITY_CHECK + " characters).", "Description Too Long", JOptionPane.PLAIN_MESSAGE);
                }
                else if ((destination = buddyComboBox.getSelectedItem().toString()).length() == 0)
                {
                    JOptionPane.showMessageDialog(frame, "You must select a user to send to.", "No User Selected", JOptionPane.PLAIN_MESSAGE);
                }
                else
                {
                    // The path is re-read from the text field, so a typed path is checked the same
                    // way as one picked with Browse.
                    final String path = fileTextField.getText().trim();
                    final File file;

                    if (path.length() == 0)
                    {
                        JOptionPane.showMessageDialog(frame, "You must select a file or directory to send.", "Send Path Not Valid", JOptionPane.PLAIN_MESSAGE);
                    }
                    else if ((file = new File(path)).exists() == false)
                    {
                        JOptionPane.showMessageDialog(frame, "The selected file or directory does not exist.", "Send Path Not Valid", JOptionPane.PLAIN_MESSAGE);
                    }
                    else if (file.canRead() == false)
                    {
                        JOptionPane.showMessageDialog(frame, "You do not have permission to read the selected file or directory.", "Send Path Not Valid", JOptionPane.PLAIN_MESSAGE);
                    }
                    else
                    {
                        final Association association;

                        // The name list was filled when the frame opened, so a listed buddy may no
                        // longer resolve; a null association gets the same message as no
                        // selection.
                        if ((association = instance.getAssociation(destination)) == null)
                        {
                            JOptionPane.showMessageDialog(frame, "You must select a user to send to.", "No User Selected", JOptionPane.PLAIN_MESSAGE);
                        }
                        else
                        {
                            // The seed mixes the current time, this frame's x position and the
                            // JVM's free memory; the Random is then passed to sendFile along with
                            // the file and description.
                            final Random random = new Random(System.currentTimeMillis() ^ frame.getLocation().x ^ Runtime.getRuntime().freeMemory());
                            random.nextLong(); // Burn one off.

                            try
                            {
                                association.sendFile(random, file, description);

                                // The frame closes only after sendFile returns without throwing;
                                // every caught exception below shows a dialog and leaves the frame
                                // open.
                                SendFileFrame.this.dispose();
                            }
                            catch (final IllegalFileCharacterException e)
                            {
                                JOptionPane.showMessageDialog(frame, "The file '" + e.getMessage() + "' contains an illegal character.", "Error Sending File", JOptionPane.PLAIN_MESSAGE);
                            }
                            catch (final InsufficientFilePermissionsException e)
                            {
                                JOptionPane.showMessageDialog(frame, "You don't have permission to read '" + e.getMessage() + "'.", "Error Sending File", JOptionPane.PLAIN_MESSAGE);
                            }
                            catch (final FileNotFoundException e)
                            {
                                // FileNotFoundException is caught before IOException, which it
                                // extends, so it keeps its own message.
                                JOptionPane.showMessageDialog(frame, "File '" + e.getMessage() + "' not found.", "Error Sending File", JOptionPane.PLAIN_MESSAGE);
                            }
                            catch (final IOException e)
                            {
                                JOptionPane.showMessageDialog(frame, "I/O error: " + e.getMessage() + ".", "Error Sending File", JOptionPane.PLAIN_MESSAGE);
                            }
                            catch (final NoMoreTransferSlotsAvailableException e)
                            {
                                JOptionPane.showMessageDialog(frame, "No more transfer slots available (max=32768).", "Error Sending File", JOptionPane.PLAIN_MESSAGE);
                            }
                            catch (final RedundantTransferException e)
                            {
                                JOptionPane.showMessageDialog(frame, "You are already sending that file to the selected user.", "Error Sending File", JOptionPane.PLAIN_MESSAGE);
                            }
                        }
                    }
                }
            }    
        });

        buttonPanel.add(sendButton);

        super.add(buttonPanel, c);

        // The blank item is added first, so it sits at index 0 and becomes the default selection.
        // The buddy names follow in the order the associations collection iterates.
        buddyComboBox.addItem("");

        final Iterator iterator = instance.associations().iterator();

        while (iterator.hasNext())
        {
            buddyComboBox.addItem(((Association)iterator.next()).withName());
        }

        // A null buddy selects the blank entry, so Send will ask the user to pick one.
        if (buddy != null)
        {
            buddyComboBox.setSelectedItem(buddy);
        }
        else
        {
            buddyComboBox.setSelectedItem("");
        }

        // A preset file only fills the text field; it is still validated when Send is pressed.
        if (file != null)
        {
            fileTextField.setText(file.getAbsolutePath());
        }
    }
}
