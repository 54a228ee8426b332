/*
 * Presents the rows of a TableViewerModel to a JTable in an order sorted on one column, while the
 * model keeps its own row order. Row indices from the table are view indices; modelIndex maps them
 * through viewToModel, a permutation built lazily and dropped whenever the sort or the model
 * changes. Reads and edits pass to the model at the mapped row, and the model's change events come
 * back through tableChanged, which re-fires them to the table. setTableHeader must be called for
 * header clicks to sort and for the arrows to show.
 */
package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Category;

/**
 *  Internal Table Viewer class; the model the table shows: the rows of a TableViewerModel
 *     sorted on one column. A click on a column header sorts on it, ascending, descending,
 *     then unsorted. Every row index passed to or returned by this class is a view (sorted)
 *     index; a change of the sort fires tableDataChanged.
 */
class TableViewerSorter extends DefaultTableModel implements TableModelListener {
	/**
	 * The status doubles as a multiplier in the comparator, so DESCENDING negates each comparison
	 * result.
	 */
	static final int DESCENDING = -1;
	static final int NOT_SORTED = 0;
	static final int ASCENDING = 1;

	TableViewerModel model;
	JTableHeader tableHeader;
	/**
	 * -1 means no sort column; it changes together with sortStatus.
	 */
	int sortColumn = -1;
	int sortStatus = NOT_SORTED;
	/**
	 * viewToModel[viewRow] is the model row shown there; null means it must be rebuilt before use.
	 */
	int[] viewToModel = null;
	MouseAdapter headerListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			if ( SwingUtilities.isRightMouseButton(e) ) return;
			TableColumnModel cm = tableHeader.getColumnModel();
			// getColumnIndexAtX gives -1 for a click past the last column, which is ignored.
			int viewCol = cm.getColumnIndexAtX(e.getX());
			if ( viewCol < 0 ) return;
			// Sort state is kept by model column, so it follows a column the user has dragged
			// elsewhere.
			int col = cm.getColumn(viewCol).getModelIndex();
			int status = getSortingStatus(col);
			// none -> ascending -> descending -> none
			setSortingStatus(col, status == NOT_SORTED ? ASCENDING : (status == ASCENDING ? DESCENDING : NOT_SORTED));
		}
	};

	TableViewerSorter(TableViewerModel model) {
		super();
		this.model = model;
		model.addTableModelListener(this);
	}

	void setTableHeader(JTableHeader header) {
		if ( tableHeader != null ) {
			tableHeader.removeMouseListener(headerListener);
		}
		tableHeader = header;
		if ( tableHeader != null ) {
			tableHeader.addMouseListener(headerListener);
			tableHeader.setDefaultRenderer(new SortRenderer(tableHeader.getDefaultRenderer()));
		}
	}

	// ---------------------------------------------------------------- sort state

	boolean isSorting() {
		// A sort column beyond the current column count, as after a structure change, is treated
		// as unsorted: with sortColumn 4 and three columns the model order is shown.
		return sortStatus != NOT_SORTED && sortColumn < getColumnCount();
	}

	int getSortingStatus(int col) {
		return (col == sortColumn) ? sortStatus : NOT_SORTED;
	}

	void setSortingStatus(int col, int status) {
		// NOT_SORTED for a column other than the sort column keeps the current sort, though the
		// table is still refreshed.
		if ( status == NOT_SORTED ) {
			if ( col == sortColumn ) {
				sortColumn = -1;
				sortStatus = NOT_SORTED;
			}
		} else {
			sortColumn = col;
			// Any positive status means ascending and any negative one means descending.
			sortStatus = (status > 0) ? ASCENDING : DESCENDING;
		}
		sortingChanged();
	}

	void cancelSorting() {
		sortColumn = -1;
		sortStatus = NOT_SORTED;
		sortingChanged();
	}

	private void sortingChanged() {
		viewToModel = null;
		fireTableDataChanged();
		if ( tableHeader != null ) {
			tableHeader.repaint();
		}
	}

	/**
	 *  The model row shown at a view row.
	 */
	int modelIndex(int viewRow) {
		if ( !isSorting() ) return viewRow;
		return getViewToModel()[viewRow];
	}

	private int[] getViewToModel() {
		int n = model.getRowCount();
		// The permutation is also rebuilt when the model's row count no longer matches its length.
		if ( viewToModel == null || viewToModel.length != n ) {
			Integer[] rows = new Integer[n];
			for ( int i = 0; i < n; i++ ) rows[i] = Integer.valueOf(i);
			Arrays.sort(rows, new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					int c = compareValues(model.getValueAt(a.intValue(), sortColumn),
										  model.getValueAt(b.intValue(), sortColumn));
					// Ties keep model order in both directions: rows 2 and 5 with equal values
					// show 2 before 5 even when descending, because the tie-break is not
					// multiplied.
					if ( c == 0 ) return a.compareTo(b);
					return c * sortStatus;
				}
			});
			viewToModel = new int[n];
			for ( int i = 0; i < n; i++ ) viewToModel[i] = rows[i].intValue();
		}
		return viewToModel;
	}

	private static int compareValues(Object a, Object b) {
		// A null sorts before any value, so nulls come first ascending and last descending.
		if ( a == null ) return (b == null) ? 0 : -1;
		if ( b == null ) return 1;
		String sa = (a instanceof DTSConcept) ? ((DTSConcept) a).getName() : a.toString();
		String sb = (b instanceof DTSConcept) ? ((DTSConcept) b).getName() : b.toString();
		int c = sa.compareToIgnoreCase(sb);
		// Case is ignored first and only breaks ties: "abc" and "ABC" tie, then compareTo puts
		// "ABC" first.
		return (c != 0) ? c : sa.compareTo(sb);
	}

	// ---------------------------------------------------------------- model events

	public void tableChanged(TableModelEvent e) {
		viewToModel = null;
		// When unsorted, model rows are the view rows, so the event is re-fired as it is with this
		// model as its source; while sorted, its model row indices say nothing about view
		// positions, so the whole table is refreshed.
		if ( !isSorting() || e.getFirstRow() == TableModelEvent.HEADER_ROW ) {
			// unsorted rows are the model rows; a structure change keeps the sort
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
		} else {
			fireTableDataChanged();
		}
	}

	// ---------------------------------------------------------------- TableModel, view rows

	public int getRowCount() {
		// model is null until the constructor assigns it after super(), so the table reports as
		// empty until then.
		return (model == null) ? 0 : model.getRowCount();
	}

	public int getColumnCount() {
		return (model == null) ? 0 : model.getColumnCount();
	}

	public String getColumnName(int col) {
		return model.getColumnName(col);
	}

	public Class<?> getColumnClass(int col) {
		return model.getColumnClass(col);
	}

	public Object getValueAt(int row, int col) {
		return model.getValueAt(modelIndex(row), col);
	}

	public void setValueAt(Object value, int row, int col) {
		model.setValueAt(value, modelIndex(row), col);
	}

	public boolean isCellEditable(int row, int col) {
		return model.isCellEditable(modelIndex(row), col);
	}

	public void setColumnIdentifiers(Object[] ids) {
		model.setColumnIdentifiers(ids);
	}

	public void setRowCount(int n) {
		model.setRowCount(n);
	}

	public void removeRow(int row) {
		model.removeRow(modelIndex(row));
	}

	void addRow(DTSConcept con) {
		// The new row's view position follows from the sort once the model's change event arrives.
		model.addRow(con);
	}

	void updateRow(int row, DTSConcept con) {
		model.updateRow(modelIndex(row), con);
	}

	/**
	 *  Fetches the row's concept again with all attributes and recomputes the row.
	 */
	void updateRow(int row) {
		// Column 0 is cast to DTSConcept, so it must hold the row's concept.
		DTSConcept con = (DTSConcept) getValueAt(row, 0);
		try {
			DTSConcept fresh = DTSAppManager.getQuery().getSearchQuery().findConceptById(
				con.getId(), con.getNamespaceId(), ConceptAttributeSetDescriptor.ALL_ATTRIBUTES);
			// When no concept is found the row is left unchanged, as it is when the query throws.
			if ( fresh != null ) {
				updateRow(row, fresh);
			}
		} catch (Exception e) {
			Category.getInstance("tableviewer").error(e);
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- header arrows

	private class SortRenderer implements TableCellRenderer {
		TableCellRenderer renderer;
		SortRenderer(TableCellRenderer r) {
			renderer = r;
		}
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if ( c instanceof JLabel ) {
				JLabel l = (JLabel) c;
				l.setHorizontalTextPosition(JLabel.LEFT);
				// The header cell's view column is converted so that the arrow shows on the sorted
				// model column.
				int col = table.convertColumnIndexToModel(column);
				int status = getSortingStatus(col);
				l.setIcon(status == NOT_SORTED ? null : new Arrow(status == DESCENDING));
			}
			return c;
		}
	}

	private static class Arrow implements Icon {
		boolean down;
		Arrow(boolean down) {
			this.down = down;
		}
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Color.gray);
			int[] xs = { x, x + 8, x + 4 };
			// Both triangles sit within the 9 by 9 icon: the down arrow has its base at y+2 and
			// its point at y+7, and the up arrow is its mirror image.
			int[] ys = down ? new int[] { y + 2, y + 2, y + 7 } : new int[] { y + 7, y + 7, y + 2 };
			g.fillPolygon(xs, ys, 3);
		}
		public int getIconWidth() {
			return 9;
		}
		public int getIconHeight() {
			return 9;
		}
	}
}
