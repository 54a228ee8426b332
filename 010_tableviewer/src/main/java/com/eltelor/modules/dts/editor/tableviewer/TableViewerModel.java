package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.dts.client.concept.DTSConcept;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 *  Internal Table Viewer class; the unsorted table data.
 *     Column 0 ("CONCEPT") holds each row's DTSConcept, the other columns the text of
 *     the attribute named by the column identifier (a TableViewerAttribute).
 *     Cells are not edited in place; a concept dropped on a cell sets its text.
 */
class TableViewerModel extends DefaultTableModel {
	DTSEditorModuleMgr moduleMgr;

	TableViewerModel(DTSEditorModuleMgr mgr) {
		super();
		moduleMgr = mgr;
	}

	TableViewerAttribute getColumnIdentifier(int col) {
		return (TableViewerAttribute) columnIdentifiers.get(col);
	}

	public String getColumnName(int col) {
		return String.valueOf(columnIdentifiers.get(col));
	}

	public Class<?> getColumnClass(int col) {
		return (col == 0) ? Object.class : String.class;
	}

	public boolean isCellEditable(int row, int col) {
		return false;
	}

	/**
	 *  Builds the row of a concept: the concept, then the value of every attribute column.
	 */
	Vector<Object> buildRow(DTSConcept con) {
		Vector<Object> row = new Vector<Object>();
		row.add(con);
		for ( int col = 1; col < getColumnCount(); col++ ) {
			row.add(getColumnIdentifier(col).getValue(con));
		}
		return row;
	}

	void addRow(DTSConcept con) {
		addRow(buildRow(con));
	}

	/**
	 *  Replaces the concept of a row and recomputes its values.
	 */
	@SuppressWarnings("unchecked")
	void updateRow(int row, DTSConcept con) {
		Vector<Object> data = buildRow(con);
		Vector<Object> old = (Vector<Object>) dataVector.get(row);
		for ( int col = 0; col < data.size(); col++ ) {
			old.set(col, data.get(col));
		}
		fireTableRowsUpdated(row, row);
	}
}
