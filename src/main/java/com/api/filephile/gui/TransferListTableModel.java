/*
 * Supplies a JTable with one row per approved transfer across all associations. Each row shows a
 * direction icon, the buddy, progress, percent, speed, status or time remaining, and the file
 * name. refreshTransfers rebuilds the whole row list from scratch and fires a table event, while
 * the other methods only read the rows it built. Each row is an eight-slot array whose last slot
 * keeps the Transfer itself; getTransfer returns it for a given line, but no column shows it.
 */
package com.api.filephile.gui;

import com.api.filephile.Association;
import com.api.filephile.RateMonitor;
import com.api.filephile.Transfer;
import com.api.filephile.UserStatusFlags;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public final class TransferListTableModel extends AbstractTableModel
{
    /**
     * Each Object[8] row holds the seven displayed values at indices 0 to 6 and the Transfer at 7.
     * getColumnCount reports 7, so index 7 is reachable only through getTransfer.
     */
    private final ArrayList<Object[]> transfers = new ArrayList<Object[]>(32);

    public final void refreshTransfers(final Collection<Association> associations)
    {
        Object[] row;
        final ArrayList<Transfer> list = new ArrayList<Transfer>(8);

        // The old row count is kept so the event fired at the end can tell whether only values
        // changed or the number of rows did.
        final int size = transfers.size();

        transfers.clear();

        try
        {
            for (final Association a : associations)
            {
                a.transfers(list);

                for (final Transfer t : list)
                {
                    if (t.isApproved())
                    {
                        row = new Object[8];

                        row[0] = ((t.isOutgoing() == true) ? MainFrame.UPLOAD_ICON : MainFrame.DOWNLOAD_ICON);
                        row[1] = a.withName();
                        row[2] = bytesToString(t.bytesComplete());
                        // percentComplete is treated as a fraction, so 0.456 becomes 46%.
                        row[3] = Integer.toString((int)Math.round(t.percentComplete() * 100d)) + "%";
                        row[4] = bytesToString(t.rate()) + "/s";

                        // Status is chosen by first match: complete, then cancelled with its
                        // reason, then buddy offline, then suspended, then stalled. Only an active
                        // transfer shows time remaining and bytes left; for example, 150000 bytes
                        // left prints as 146.48kb.
                        if (t.isComplete() == true)
                        {
                            row[5] = "Complete";
                        }
                        else if (t.isCancelled() == true)
                        {
                            row[5] = t.cancelReason();
                        }
                        else if ((a.status() & UserStatusFlags.ONLINE) == 0)
                        {
                            row[5] = "Offline";
                        }
                        else if (t.activitySuspended() == true)
                        {
                            row[5] = "Wrong Computer";
                        }
                        else if (t.isStalled() == true)
                        {
                            row[5] = "Waiting...";
                        }
                        else
                        {
                            row[5] = RateMonitor.timeRemainingToString(RateMonitor.calcTimeRemaining(t.rate(), t.bytesComplete(),
                                                                                                     t.totalBytes())) + "/" + bytesToString(t.totalBytes() - t.bytesComplete());
                        }

                        row[6] = t.baseName();
                        row[7] = t;

                        transfers.add(row);
                    }
                }
            }
        }
        catch (final Throwable t)
        {
            // Any error while building rows is printed, and the rows built before it are kept, so
            // the table may show a partial list until the next refresh.
            t.printStackTrace();
        }

        // With an unchanged count only cell values are repainted; a different count needs
        // fireTableDataChanged so the table re-reads getRowCount.
        if (transfers.size() == size)
        {
            super.fireTableRowsUpdated(0, size - 1);
        }
        else
        {
            super.fireTableDataChanged();
        }
    }

    private final String bytesToString(final double bytes)
    {
        // Values use powers of 1024 and keep two decimals. Dividing by a hundredth of the unit,
        // rounding, then dividing by 100 turns 1536 bytes into 1.5kb and 1610612736 into 1.5gb.
        // Zero or negative input gives 0.0kb.
        if (bytes <= 0d) return "0.0kb";

        if (bytes >= 1073741824)
        {
            return Double.toString(Math.round(bytes / 10737418.24d) / 100d) + "gb";
        }
        else if (bytes >= 1048576d)
        {
            return Double.toString(Math.round(bytes / 10485.76d) / 100d) + "mb";
        }
        else
        {
            return Double.toString(Math.round(bytes / 10.24d) / 100d) + "kb";
        }
    }

    public final Transfer getTransfer(final int line)
    {
        if (transfers == null) return null;
        // A line index past the current list returns null instead of throwing.
        if (line >= transfers.size()) return null;

        return (Transfer)((transfers.get(line))[7]);
    }

    public final String getBuddy(final int line)
    {
        if (transfers == null) return null;
        if (line >= transfers.size()) return null;

        return (String)((transfers.get(line))[1]);
    }

    public Class<?> getColumnClass(final int column)
    {
        // Declaring ImageIcon for column 0 lets JTable's default renderer draw the upload or
        // download icon instead of its text.
        if (column == 0) return ImageIcon.class;

        return String.class;
    }

    public int getColumnCount()
    {
        return 7;
    }

    public String getColumnName(final int column)
    {
        switch (column)
        {
            case 0: return "";
            case 1: return "To/From";
            case 2: return "Progress";
            case 3: return "%";
            case 4: return "Speed";
            case 5: return "Remaining";
            case 6: return "File/Directory";
            default: return "";
        }
    }

    public int getRowCount()
    {
        return transfers.size();
    }

    public Object getValueAt(final int rowIndex, final int columnIndex)
    {
        // A row past the end yields an empty string rather than an exception.
        if (rowIndex >= transfers.size()) return "";

        return ((transfers.get(rowIndex))[columnIndex]);
    }

    public boolean isCellEditable(final int rowIndex, final int columnIndex)
    {
        return false;
    }
}
