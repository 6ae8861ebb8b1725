/*
 * Offers the user a newer program version described by a NewVersionFetcher, showing its version
 * number, whether its authenticity was verified, and its release notes in a monospaced text area.
 * The window width is derived from the font used for the notes. Later only closes the window.
 * Install asks the FilePhile instance to install the version, closes this window and calls
 * confirmQuit on the main window; on any error it shows a message with the failure text instead.
 */
package com.api.filephile.gui;

import com.api.filephile.FilePhile;
import com.api.filephile.NewVersionFetcher;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class NewVersionFrame extends JFrame {
    /**
     * Set to this in the constructor so the install handler's error dialog, inside an anonymous
     * listener, gets this frame as its parent.
     */
    private NewVersionFrame  frame;

    public NewVersionFrame (final MainFrame         mainWindow,
                            final FilePhile         instance,
                            final NewVersionFetcher newVersion) {
        super ("New Version Available");
        super.setIconImage(MainFrame.LOGO_ICON.getImage());
        JTextArea textArea = new JTextArea();
        Font courier = new Font ("Monospaced", Font.PLAIN, 12);
        textArea.setFont (courier);
        // Measures one '=' in the monospaced font and makes the frame 86 such characters wide,
        // e.g. 7 pixels gives 602; if the metric reports 0 or less, 8 pixels is assumed, which
        // gives 688.
        int charWidth = super.getFontMetrics (textArea.getFont()).charWidth('=');
        if (charWidth <= 0) charWidth = 8;
        super.setSize(charWidth * 86, 500);

        super.setLayout(new GridBagLayout());
        frame = this;

        GridBagConstraints c = new GridBagConstraints();
        int row = 0;
        
        // This chunk sets up the whole JFrame as a single "Panel",
        // using a grid bag layout and distributing all of the objects
        // in a GridBagConstraints object as I add() them.
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.weighty = 0;
        c.insets = new Insets(10, 10, 0, 10);
        JLabel label = new JLabel ("A New Version of FilePhile is Available!");
        Font bold = label.getFont().deriveFont (Font.BOLD);
        label.setFont(label.getFont().deriveFont(Font.BOLD, bold.getSize() + 2));
        super.add (label, c);

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.weightx = 0.1;
        c.weighty = 0;
        c.insets = new Insets(10, 10, 0, 5);
        super.add (new JLabel ("New Version:"), c);
        
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        c.gridy = row++;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.weighty = 0;
        c.insets = new Insets(10, 0, 0, 10);
        // Joins the major and minor numbers with a dot, e.g. 2 and 5 give "2.5", and shows the
        // result in dark green.
        label = new JLabel (Integer.toString (newVersion.newVersionMajor()) + '.' + Integer.toString (newVersion.newVersionMinor()));
        label.setForeground (new Color(0, 127, 0));
        super.add (label, c);
        
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.weightx = 0.1;
        c.weighty = 0;
        c.insets = new Insets(2, 10, 0, 5);
        super.add (new JLabel ("Authenticity Verified:"), c);
        
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        c.gridy = row++;
        c.gridwidth = 1;
        c.weightx = 1.0;
        c.weighty = 0;
        c.insets = new Insets(2, 0, 0, 10);
        // This row only reports newVersion.isValidated(); the install button is offered whatever
        // it shows.
        super.add (new JLabel (newVersion.isValidated() ? "YES" : "NO"), c);
        
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(10, 10, 0, 10);
        super.add (new JLabel ("Release Notes for New Version:"), c);
        
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        c.weightx = 1;
        // A weighty of 1 lets the release notes take any extra height when the window grows.
        c.weighty = 1;
        c.insets = new Insets(2, 10, 0, 10);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setText (newVersion.releaseNotes());
        // Putting the caret at 0 keeps the notes scrolled to their start.
        textArea.setCaretPosition (0);
        JScrollPane sp = new JScrollPane (textArea);
        sp.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        super.add (sp, c);
        
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(2, 10, 0, 10);
        super.add (new JLabel ("(Changes will take effect next time you restart FilePhile.)"), c);
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(5, 10, 10, 10);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        JButton button = new JButton ("Later");
        button.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Later only closes this window and leaves the new version untouched.
                    dispose();
                }
            }
        );
        buttonPanel.add (button);
        button = new JButton ("Install New Version (and Exit)");
        button.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The order matters: installation runs first, and the window is disposed and
                    // confirmQuit called on the main window only if it returns without throwing.
                    try {
                        instance.installNewVersion (newVersion);
                        dispose();
                        mainWindow.confirmQuit();
                    } catch (Throwable t) {
                        JOptionPane.showMessageDialog (frame,
                                                       "An error occurred installing the new version: " + t.getMessage() + "\n" +
                                                       "(If you are not the administrator on this computer and FilePhile is installed\n" +
                                                       "on the system, you may have problems upgrading.)\n" +
                                                       "We recommend you re-download FilePhile from the web site and re-install.",
                                                       "Could Not Install", JOptionPane.PLAIN_MESSAGE);
                    }
                    // This runs on both paths, so the window closes after a successful install and
                    // also after the modal error dialog is dismissed.
                    dispose();
                }
            }
        );
        buttonPanel.add (button);
        super.add (buttonPanel, c);
    }
}
