/*
 * Swing table model for the buddy list, holding one four-cell row per non-temporary association:
 * an online or offline icon, a linked or blank icon, the user name and an auto-accept icon.
 * refreshBuddies rebuilds every row from a fresh list of associations and notifies the table; the
 * getters then serve those rows read-only.
 */
package com.api.filephile.gui;

import com.api.filephile.Association;
import com.api.filephile.MasterMessageFields;
import com.api.filephile.UserStatusFlags;

import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public final class BuddyListTableModel extends AbstractTableModel {

	/**
	 * Rows in display order, each holding the cells for columns 0 to 3.
	 */
	private final ArrayList<Object[]> buddies;

	public BuddyListTableModel()
	{
		super();

		buddies = new ArrayList<Object[]>(64);
	}

	/**
	 * Online state comes from the ONLINE bit in status() and auto-accept from the AUTOACCEPT bit
	 * in flags(); temporary associations get no row.
	 */
	public final void refreshBuddies(ArrayList<Association> associations)
	{
		int oldRowCount = this.buddies.size();
		this.buddies.clear();
		for(Association a : associations) {
			// columns: online status, linked, name, auto-accept
			if (!a.isTemporary())
				this.buddies.add(new Object[]{ ((a.status() & UserStatusFlags.ONLINE) == 0) ? MainFrame.OFFLINE_ICON : MainFrame.ONLINE_ICON, ((a.isLinked()) ? MainFrame.LINKED_ICON : MainFrame.BLANK_ICON), a.withName(), (((a.flags() & MasterMessageFields.ASSOCIATION_FLAGS_AUTOACCEPT) == 0) ? MainFrame.NOAUTOACCEPT_ICON : MainFrame.AUTOACCEPT_ICON) });
		}
		// When the row count is unchanged, only the existing rows are repainted; any change in
		// count fires a full data change so the table rebuilds its rows.
		if (this.buddies.size() == oldRowCount)
			super.fireTableRowsUpdated(0,oldRowCount - 1);
		else super.fireTableDataChanged();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		// Columns 0, 1 and 3 hold icons so the table renders them as images; column 2 holds the
		// name as text.
		switch(columnIndex) {
			case 0:
			case 1:
			case 3:
				return ImageIcon.class;
		}
		return String.class;
	}

	@Override
	public int getColumnCount()
	{
		return 4;
	}

	@Override
	public int getRowCount()
	{
		return buddies.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return buddies.get(rowIndex)[columnIndex];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		return false;
	}
}
