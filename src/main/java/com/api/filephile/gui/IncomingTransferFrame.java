/*
 * Builds the window that asks the user whether to accept an incoming transfer, showing the sender,
 * the file or directory name, file and byte totals, an editable save location and the sender's
 * description. The constructor lays everything out in one GridBagLayout, moving a row counter on
 * as each row is placed, and stores in fields the widgets that the button listeners read later.
 * Decline and closing the window both call transfer.cancel("Declined"). Accept creates the chosen
 * folder, checks that it is writable, approves the transfer with it and, when asked to, adds the
 * sender through the FilePhile instance. The transfer passed in must be an IncomingTransfer, since
 * Accept casts it.
 */
package com.api.filephile.gui;

import com.api.filephile.Association;
import com.api.filephile.FilePhile;
import com.api.filephile.IncomingTransfer;
import com.api.filephile.Transfer;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class IncomingTransferFrame extends JFrame {
    /**
     * Holds this frame so the anonymous listeners, where this means the listener, can use it as
     * the parent of the dialogs they open.
     */
    private final IncomingTransferFrame       frame;
    /**
     * Created only when the sender's association is temporary; otherwise it stays null, which
     * Accept checks before reading it.
     */
    private JCheckBox  makePermanentAssociationCheckBox;
    /**
     * Follows the same rule as the other box: it is set only for a temporary sender and is
     * explicitly null otherwise.
     */
    private JCheckBox  addBuddyCheckBox;
    /**
     * Read by the Browse handler to preselect a folder and by Accept as the folder to save into,
     * so a path typed here by hand is used as well.
     */
    private JTextField saveLocationTextField;


    /**
     * Every widget is added to the frame directly with the shared constraints object c, so each
     * block resets every field of c it relies on before calling add; forWho supplies the sender's
     * name and whether the sender is temporary.
     */
    public IncomingTransferFrame (final FilePhile     instance,
                                  final String        willBeTitled,
                                  final long          willBeBytes,
                                  final long          willBeFiles,
                                  final Transfer      transfer,
                                  final Association     forWho) throws HeadlessException {
        super ("Incoming Transfer");
        super.setIconImage(MainFrame.LOGO_ICON.getImage());
        super.setSize(500, 500);
        super.setLayout(new GridBagLayout());
        frame = this;
        // Closing the window declines the transfer, as the Decline button does.
        super.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        super.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // windowClosing fires only when the user asks to close the window, not on
                // dispose(), so the dispose() calls in the Decline and Accept handlers never
                // trigger a second cancel.
                transfer.cancel("Declined");
            }
        });

        GridBagConstraints c = new GridBagConstraints();
        // Next free grid row; each label/value pair adds the label at row and the value at row++,
        // so both sit on one row and the counter moves on once.
        int row = 0;
        
        // This chunk sets up the whole JFrame as a single "Panel",
        // using a grid bag layout and distributing all of the
        // objects in a GridBagConstraints object as I add() them.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.weighty = 0;
        c.insets = new Insets(10, 10, 0, 10);
        JLabel text = new JLabel ("FilePhile: Incoming File Transfer");
        Font bold = text.getFont().deriveFont (Font.BOLD);
        // The title is bold and 2 points larger than the default label font, e.g. 12 becomes 14.
        text.setFont(text.getFont().deriveFont(Font.BOLD, bold.getSize() + 2));
        super.add (text, c);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(10, 10, 0, 5);
        super.add (new JLabel ("From:"), c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        c.gridy = row++;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(10, 0, 0, 10);
        text = new JLabel (forWho.withName());
        text.setFont(bold);
        super.add (text, c);

        // A temporary sender gets an extra red, pre-ticked row; this row exists only in that case,
        // so every later row moves down by one.
        if (forWho.isTemporary()) {
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.CENTER;
            c.gridx = 0;
            c.gridy = row++;
            c.gridwidth = 2;
            c.weightx = 1;
            c.weighty = 0;
            c.insets = new Insets(5, 10, 0, 10);
            addBuddyCheckBox = new JCheckBox ("This user is not in your buddy list. Add them?");
            addBuddyCheckBox.setFont(addBuddyCheckBox.getFont().deriveFont (Font.BOLD));
            addBuddyCheckBox.setForeground(Color.RED);
            addBuddyCheckBox.setSelected(true);
            super.add (addBuddyCheckBox, c);
        } else {
            addBuddyCheckBox = null;
        }

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(5, 10, 0, 5);
        super.add (new JLabel ("File/Directory Name:"), c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        c.gridy = row++;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(5, 0, 0, 10);
        text = new JLabel (willBeTitled);
        text.setFont(bold);
        super.add (text, c);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(5, 10, 0, 5);
        super.add (new JLabel ("Total Files:"), c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        c.gridy = row++;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(5, 0, 0, 10);
        text = new JLabel (Long.toString (willBeFiles));
        text.setFont(bold);
        super.add (text, c);
        
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(5, 10, 0, 5);
        super.add (new JLabel ("Total Bytes:"), c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        c.gridy = row++;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(5, 0, 0, 10);
        // Counts are shown as plain decimal numbers, e.g. 1048576, with no unit formatting.
        text = new JLabel (Long.toString (willBeBytes));
        text.setFont(bold);
        super.add (text, c);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(5, 10, 0, 5);
        super.add (new JLabel ("Save At:"), c);

        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        c.gridy = row++;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(5, 0, 0, 10);
        saveLocationTextField = new JTextField();
        // The save folder comes from the "defaultSavePath" preference, falling back to the working
        // directory "."; mkdirs creates it if it is missing.
        final File defaultSaveFolder = new File (instance.corePreferences().get ("defaultSavePath", "."));
        defaultSaveFolder.mkdirs();
        // If the folder could not be created, the field is left blank; otherwise it suggests a
        // subfolder named after the sender, e.g. folder /downloads and sender peer1 give
        // /downloads/peer1.
        if (defaultSaveFolder.exists()) {
            final File suggestedSave = new File (defaultSaveFolder, forWho.withName());
            saveLocationTextField.setText (suggestedSave.getAbsolutePath());
        }
        super.add (saveLocationTextField, c);
        
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        // The Browse button takes column 1 of its own row, directly under the text field.
        c.gridy = row++;
        c.gridwidth = 1;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(0, 0, 0, 0);
        JButton button = new JButton ("Browse ...");
        button.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (MainFrame.isMac) {
                        // On a Mac: native file dialog in directory mode
                        System.setProperty ("apple.awt.fileDialogForDirectories", "true");
                        FileDialog fd = new FileDialog (frame, "Choose A Default Save Path", FileDialog.LOAD);
                        fd.setModal(true);
                        
                        String text = saveLocationTextField.getText().trim();
                        if (text.length() > 0) {
                            File selectedDir = new File (text);
                            fd.setDirectory (selectedDir.getAbsolutePath());
                        }
                        fd.setVisible(true);
                        // getFile() is null when the user cancels, which leaves the field
                        // unchanged; if a plain file comes back anyway, its parent folder is used
                        // instead.
                        if (fd.getFile() != null) {
                            File selectedWithMac = new File (fd.getDirectory(), fd.getFile());
                            if (selectedWithMac.isFile()) {
                                selectedWithMac = selectedWithMac.getParentFile();
                            }
                            saveLocationTextField.setText (selectedWithMac.getAbsolutePath());
                        }
                    } else {
                        JFileChooser jfc = new JFileChooser();
                        jfc.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
                        jfc.setMultiSelectionEnabled (false);
                        String saveStr = saveLocationTextField.getText().trim();
                        if (saveStr.length() > 0) {
                            // Preselecting the typed path opens the chooser there; only an
                            // approved choice overwrites the field.
                            jfc.setSelectedFile (new File (saveStr));
                        }
                        if (jfc.showDialog (frame, "Choose Location for Received File/Directory") == JFileChooser.APPROVE_OPTION) {
                            saveLocationTextField.setText (jfc.getSelectedFile().getAbsolutePath());
                        }
                    }
                }
            }
        );
        super.add (button, c);
        
        // A second box for a temporary sender, also ticked by default; Accept treats a tick in
        // either box as a request.
        if (forWho.isTemporary()) {
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.CENTER;
            c.gridx = 0;
            c.gridy = row++;
            c.gridwidth = 2;
            c.weightx = 1;
            c.weighty = 0;
            c.insets = new Insets(5, 10, 0, 10);
            makePermanentAssociationCheckBox = new JCheckBox ("Add unknown user '" + forWho.withName() + "' to buddy list?");
            makePermanentAssociationCheckBox.setSelected(true);
            super.add (makePermanentAssociationCheckBox, c);
        }

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(5, 10, 0, 10);
        super.add (new JLabel ("Description sent by sender:"), c);

        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        c.weightx = 1;
        // Only this row has a weighty of 1, so the description area takes all the extra height
        // when the window is resized.
        c.weighty = 1;
        c.insets = new Insets(5, 10, 0, 10);
        // Read-only, word-wrapped area for the sender's description.
        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setText (transfer.description());
        // Putting the caret at 0 keeps the scroll pane showing the start of a long description.
        textArea.setCaretPosition (0);
        JScrollPane sp = new JScrollPane (textArea);
        sp.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        super.add (sp, c);

        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(5, 10, 0, 10);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout (FlowLayout.RIGHT));
        button = new JButton ("Decline");
        button.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The transfer is cancelled here before closing, because dispose() alone does
                    // not reach the windowClosing listener.
                    transfer.cancel("Declined");
                    dispose();
                }
            }
        );
        buttonPanel.add (button);
        button = new JButton ("Accept");
        button.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    File saveLocation = new File (saveLocationTextField.getText().trim());
                    // mkdirs first creates the chosen folder and its parents, so canWrite tests a
                    // folder that now exists; if it still cannot be written, a message is shown
                    // and the frame stays open so the user can pick another path.
                    saveLocation.mkdirs();
                    if (!saveLocation.canWrite()) {
                        JOptionPane.showMessageDialog (frame, "Location not writable: " + saveLocation.getAbsolutePath(), "Location Not Writable", JOptionPane.PLAIN_MESSAGE);
                    } else {
                        ((IncomingTransfer) transfer).approve(saveLocation);
                        // One request adds the sender, whichever of the two boxes asks for it.
                        if ((addBuddyCheckBox != null && forWho.isTemporary() && addBuddyCheckBox.isSelected())
                            || (makePermanentAssociationCheckBox != null && makePermanentAssociationCheckBox.isSelected())) {
                            // The sender is registered by name through the FilePhile instance only
                            // after the transfer has been approved.
                            instance.associate (forWho.withName(), 0);
                        }
                        // Closing through dispose() bypasses the windowClosing listener, so an
                        // approved transfer is not cancelled afterwards.
                        dispose();
                    }
                }
            }
        );
        buttonPanel.add (button);
        super.add (buttonPanel, c);
    }
}
