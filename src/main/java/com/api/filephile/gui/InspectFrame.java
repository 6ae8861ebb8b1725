/*
 * Shows a read-only view of one transfer: the peer's name, a table of the transfer's files with
 * their sizes, and where the files are saved. File names are shown relative to the transfer's base
 * file. The table is built only when a base file exists; otherwise the location field says the
 * transfer is not approved yet. Close only disposes the window.
 */
package com.api.filephile.gui;

import com.api.filephile.ScatterableFile;
import com.api.filephile.Transfer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

public class InspectFrame extends JFrame {
    /**
     * Headers of the two table columns, matching the two cells filled in for each row of data.
     */
    private static final Object[]  columnTitles = {"File", "Size"};

    public InspectFrame (final String    peerName,
                         final Transfer  transfer) {
        super ("Inspect Transfer");
        super.setIconImage(MainFrame.LOGO_ICON.getImage());
        super.setSize(800, 600);
        super.setLayout(new BorderLayout());
        
        // Create a table of files
        // Pull the list
        final File file = transfer.baseFile();
        final ScatterableFile[] files = transfer.files();
        // One row per transfer file; the rows stay null when there is no base file, but then no
        // table is built from them.
        final Object[][]        data = new Object[files.length][2];
        if (file != null) {
            // Construct a list
            final String topPathStr = file.getAbsolutePath();
            for (int i = 0; i < files.length; i++) {
                // A null entry stands for a file whose details have not arrived yet, so
                // placeholder text is shown for it.
                if (files[i] == null) {
                    data[i][0] = "<Waiting For Peer>";
                    data[i][1] = "--";
                } else {
                    String path = files[i].path().getAbsolutePath();
                    // The entry that is the base file itself, as in a single-file transfer, shows
                    // just its name and the base file's own length.
                    if (path.equals (topPathStr)) {
                        data[i][0] = file.getName();
                        data[i][1] = Long.toString (file.length());
                    } else {
                        try {
                            // Cuts off the base path and the separator after it, e.g. base
                            // /downloads/pics and file /downloads/pics/a/b.jpg give a/b.jpg; a
                            // path shorter than that throws, and the catch then shows the full
                            // path.
                            data[i][0] = path.substring (topPathStr.length() + 1);
                            data[i][1] = Long.toString (files[i].length());
                        } catch (Throwable t) {
                            data[i][0] = path;
                            data[i][1] = Long.toString (files[i].length());
                        }
                    }
                }
            }
        }
        
        final JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        topPanel.add (new JLabel (transfer.isOutgoing() ? "Outgoing Transfer To: " : "Incoming Transfer From: "));
        JLabel label = new JLabel (peerName);
        label.setFont (label.getFont().deriveFont (Font.BOLD));
        topPanel.add (label);
        super.add (topPanel, BorderLayout.NORTH);

        // Without a base file there is nothing to list yet, so no
        // table is shown.
        if (file != null) {
            // Because isCellEditable returns false and selection is switched off, the table is for
            // display only.
            JTable table = new JTable (data, columnTitles) {
                @Override
                public boolean isCellEditable(int rowIndex, int vColIndex) {
                    return false;
                }
            };
            table.setRowSelectionAllowed(false);
            table.setColumnSelectionAllowed(false);
            table.setCellSelectionEnabled(false);
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setShowGrid (false);
            table.setAutoResizeMode (JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            // The file column starts at 300 pixels; AUTO_RESIZE_SUBSEQUENT_COLUMNS makes the size
            // column give or take width when the file column is resized.
            table.getColumnModel().getColumn(0).setPreferredWidth (300);
            JScrollPane scroller = new JScrollPane (table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            super.add (scroller, BorderLayout.CENTER);
        }
        
        final JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout (new BorderLayout());
        final JPanel locationPanel = new JPanel();
        locationPanel.setLayout (new FlowLayout (FlowLayout.LEFT));
        locationPanel.add (new JLabel ("Download Location:"));
        final JTextField locationField = new JTextField();
        locationField.setEditable(false);
        // No base file means the transfer has not been approved yet.
        locationField.setText (transfer.baseFile() == null ? "(Not approved yet.)" : transfer.baseFile().getAbsolutePath());
        locationPanel.add (locationField);
        bottomPanel.add (locationPanel, BorderLayout.NORTH);
        final JButton closeButton = new JButton ("Close");
        closeButton.addActionListener(
            new ActionListener () {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            }
        );
        bottomPanel.add (closeButton, BorderLayout.SOUTH);
        super.add (bottomPanel, BorderLayout.SOUTH);
    }
}
