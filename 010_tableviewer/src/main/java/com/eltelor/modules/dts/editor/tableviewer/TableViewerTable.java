package com.eltelor.modules.dts.editor.tableviewer;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.beans.dts.dnd.DtsDnd;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.plugin.transferable.ConceptTransferable;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.plugin.QualifiedObject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table that is both a drag source and a drop target. Rows drag out as concepts. A single
 * concept dropped on a local Name cell writes its name there.
 */
class TableViewerTable extends JTable implements DropTargetListener, DragGestureListener, 
												 DragSourceListener
																				 
{
	JPopupMenu popupMenu;
	JMenuItem addCol;
	JMenuItem remCol;
	TableViewerModel tableModel;
	TableViewerSorter sortModel;
	DTSEditorModuleMgr moduleMgr;
	TableViewerTablePanel parent;
	DTSQuery queryMgr;
	int popupColumn;
	DragSource dragSource;
	DragGestureRecognizer recognizer;
	
	TableViewerTable( DTSEditorModuleMgr dcm, TableViewerTablePanel parent) 
	{
		super();

		this.moduleMgr = dcm;
		this.parent = parent;
		queryMgr = DTSAppManager.getQuery();

		// Columns come only from addColumn, so model changes do not rebuild the column set.
		setAutoCreateColumnsFromModel( false);
		setDefaultRenderer( Object.class, new CodeCellRenderer());

		// Allow single-click editing
		DefaultCellEditor dce = new DefaultCellEditor( new JTextField());
		dce.setClickCountToStart( 1);
		setDefaultEditor( String.class, dce);

		// Set the column model and with a custom Header
		setColumnModel( new DefaultTableColumnModel());
		
		TableViewerTableHeader th = new TableViewerTableHeader( getColumnModel());

		setTableHeader( th);
		th.addMouseListener( new MouseHandler());

		// Set the table caching and table sorter models
		tableModel = new TableViewerModel( moduleMgr);
		sortModel = new TableViewerSorter( tableModel);
		// The view reads through the sorter. Model column 0 holds each row's DTSConcept, which
		// buildColumn and drags rely on.
		setModel( sortModel);
		sortModel.setTableHeader( th);
		
	    setColumnSelectionAllowed( true);
	    setRowSelectionAllowed( true);

		// Set up the column add/delete dropdown
		popupMenu = new JPopupMenu();

		addCol = new JMenuItem("Add Column");
		addCol.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae) 
			{
				addColumn();
			}
		});

		popupMenu.add( addCol);
		
		remCol = new JMenuItem("Delete Column");
		remCol.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae) 
			{
				removeColumn();
			}
		});

		popupMenu.add( remCol);

		// Both the drop target and the drag gesture accept only move actions.
		dropTarget = new DropTarget( this, DnDConstants.ACTION_MOVE, this, true);
		dragSource = new DragSource();
		recognizer = dragSource.createDefaultDragGestureRecognizer( this,
			DnDConstants.ACTION_MOVE, this);
	}
	
	
	
	TableViewerSorter getTableModel()
	{
		return sortModel;
	}



	/**
	 * Overrides the standard header to display column labels as tooltips.
	 */
	
	class TableViewerTableHeader extends JTableHeader
	{
		public TableViewerTableHeader (TableColumnModel columns)
		{
			super (columns);
		}
		
		public String getToolTipText (MouseEvent e)
		{
			int index = columnModel.getColumnIndexAtX (e.getX());
			
			return( index < 0 ? null : (String)columnModel.getColumn( index).getHeaderValue());
		}
	}
	
	
	
	/**
	 * Customized cell renderer that displays a hover code box
	 */
	
	class CodeCellRenderer extends DefaultTableCellRenderer
	{
		public Component getTableCellRendererComponent( JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent( table, value,
				isSelected, hasFocus, row, column);
            setOpaque( true);
			
			// A hoverCell row of -1 means no cell is highlighted.
			if ( hoverCell.y >= 0 &&
				 hoverCell.x == column &&
				 hoverCell.y == row)
			{
				c.setBackground( Color.yellow);
			}
            else 
            {
				c.setBackground( isSelected ? selectionBackground : TableViewerTable.this.getBackground());
            }
			
			return c;
		}
	}
	
	
	
	/**
	 * Displays a popup for choosing an attribute to display in a column.
	 */
	
	private void addColumn()
	{
		TableViewerAttribute attr = TableViewerAttrDialog.showDialog( getParent(), parent.getDirector());

		if (attr == null)
		{
			return;
		}
		
		String name = attr.toString();
		
		// Check for this column already present
		
		TableColumnModel cm = getColumnModel();

		int col;
		int count = cm.getColumnCount();
		// Duplicate columns are detected by header label, which is the attribute's toString.
		for (col=0; col<count; col++)
		{
			if (name.equals ((String)cm.getColumn(col).getHeaderValue()))
			{
				break;
			}
		}
		
		if (col == count)
		{
			// Add a new attribute column
			Vector<String> data = buildColumn( attr);
			tableModel.addColumn( attr, data);

			// The new column is the last model column, since addColumn just appended it.
			TableColumn column = new TableColumn( tableModel.getColumnCount() - 1);
			column.setHeaderValue( attr.toString());

			cm.addColumn( column);
			
			// Move to just after popup column (a click past the last column leaves it last)
			cm.moveColumn( cm.getColumnCount()-1, Math.min( popupColumn+1, cm.getColumnCount()-1));
		}
		else
		{
			moduleMgr.showErrorMessage( "Attribute column already present.");
		}
	}
	
	
	
	private void removeColumn()
	{
		// The table always keeps at least one column.
		if ( getColumnCount() == 1)
		{
			moduleMgr.showErrorMessage( "Cannot delete only column.");
			return;
		}

		TableColumn column = getColumnModel().getColumn( popupColumn);
		// Only the view column is removed. The model keeps its data.
		removeColumn( column);
	}

	
	
	/**
	 *  Builds a table column. This works by looping through concept names, fetching
	 *  attribute values, and placing these in an entry vector.
	 *
	 *@return    column vector of attribute values
	 */
	private Vector<String> buildColumn( TableViewerAttribute attr) 
	{
		Vector<String> result = new Vector<String>();
		// Model (unsorted) rows, since the column goes into the unsorted model
		int nrows = tableModel.getRowCount();

		for ( int row = 0; row < nrows; row++)
		{
			result.add( attr.getValue( 
				(DTSConcept)tableModel.getValueAt ( row, 0)));
		}

		return result;
	}

		
	
	/**
	 *  Mouse handler for displaying add/delete column menu.
	 */
	private class MouseHandler extends MouseAdapter 
	{
		public void mouseClicked( MouseEvent e) 
		{
			if ( !SwingUtilities.isRightMouseButton( e)) return;

			JTableHeader tableHeader = (JTableHeader) e.getSource();
			TableColumnModel columnModel = tableHeader.getColumnModel();
			// -1 means the click fell past the last column. Delete is then disabled, and
			// popupColumn becomes the column count.
			popupColumn = columnModel.getColumnIndexAtX( e.getX());
			remCol.setEnabled( popupColumn >= 0);
			if (popupColumn < 0) popupColumn = columnModel.getColumnCount();
			popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
		}
	}
	
	
	// DND table cell drop
	
	private boolean dragPending = false;
	
	public void dragGestureRecognized( DragGestureEvent e)
	{
		int row = getSelectedRow();
		if (row >= 0)
		{
			Point p = e.getDragOrigin();
			int col = convertColumnIndexToModel( columnAtPoint( p));

			// A drag starts only from cells that cannot be edited.
			if ( !sortModel.isCellEditable( row, col))
			{
				ConceptTransferable ct = 
					new ConceptTransferable( (DTSConcept)sortModel.getValueAt( row, 0));
				e.startDrag( DragSource.DefaultMoveDrop, ct, this);
				// While this table's own drag is in progress, isDroppable refuses every cell, so a
				// row cannot be dropped onto itself.
				dragPending = true;
			}
		}
	}
	
	public void dragDropEnd( DragSourceDropEvent dse)
	{
		dragPending = false;
	}
	
	// Not implemented
	public void dragEnter( DragSourceDragEvent dse) {}
	public void dragExit( DragSourceEvent dse) {}
	public void dragOver( DragSourceDragEvent dse) {}
	public void dropActionChanged( DragSourceDragEvent dse) {}
	
	DropTarget dropTarget;
	
	public void dragEnter( DropTargetDragEvent e)
	{
		e.acceptDrag( DnDConstants.ACTION_MOVE);
	}
	
	public void drop( DropTargetDropEvent e)
	{	
		// Multiple drops are rejected
		
		try
		{
			// A non-null result means several concepts were dropped. Those drops are rejected.
			Vector v = DtsDnd.checkForMultiDrop( e);
			if (v == null)
			{
				// Check for single drop
				
				DTSConcept dc = DtsDnd.checkForConcept( e);
				if ( dc != null && isDroppable( e.getLocation()))
				{
					e.acceptDrop( DnDConstants.ACTION_MOVE);
					
					// The target cell comes from hoverCell, which isDroppable has just set for
					// this drop point.
					int col = hoverCell.x;
					int row = hoverCell.y;
					String s = QualifiedObject.getNameForObject (dc);
					int modcol = convertColumnIndexToModel( col);
					sortModel.setValueAt( s, row, modcol);
					e.dropComplete( true);
					sortModel.fireTableCellUpdated( row, modcol);

					// Reset
					hoverCell.setLocation( -1, -1);
					return;
				}
			}
			e.rejectDrop();
		}
		catch ( Exception ex)
		{
			System.out.println( ex);
		}
	}

	final Point hoverCell = new Point( -1, -1); // Hover row and column

	
	
	/**
	 *  DND drop handler.
	 *
	 *@param  pt  hover point
	 *@return     true if hover point is droppable
	 */
	private boolean isDroppable( Point pt) 
	{
		if (dragPending) return( false);
		int col = columnAtPoint( pt);
		int row = rowAtPoint( pt);

		// Check for just seen row/column
		if ( row >= 0 && row == hoverCell.y && col  == hoverCell.x) return true;

		// Check for old highlighted cell and reset it
		if ( hoverCell.y >= 0) 
		{
			sortModel.fireTableCellUpdated( hoverCell.y, convertColumnIndexToModel( hoverCell.x));
			hoverCell.setLocation( -1, -1);
			return false;
		}

		// A point below the last row or past the last column is no cell
		if ( row < 0 || col < 0) return false;

		// Check for drop of name attribute in local scope
		int modcol = convertColumnIndexToModel( col);
		if ( modcol >= 0)
		{
			TableViewerAttribute attr = tableModel.getColumnIdentifier( modcol);
			if ( !attr.isLocal()) return false;
			if ( attr.getDisplayAttribute() == null) return false;
			// Drops are accepted only on local attribute columns whose display attribute is named
			// "Name".
			if ( !attr.getDisplayAttribute().getName().equals( TableViewerAttribute.NAME)) return false;
		}
		else return false;

		// Highlight new cell and return true
		hoverCell.setLocation( col, row);
		sortModel.fireTableCellUpdated( row, modcol);
		return true;
	}

	
	
	public void dragOver( DropTargetDragEvent e)
	{
		Point pt = e.getLocation();
		isDroppable( pt);
	}

	/**
	 * This point matches no cell. Passing it clears any highlight. With no highlight it is no cell
	 * and returns false.
	 */
	static final Point dummyPoint = new Point( -1, -1);

	/**
	* TableViewer drop handler
	*/
	public void dragExit( DropTargetEvent e)
	{
		isDroppable( dummyPoint);
	}
	
	public void dropActionChanged( DropTargetDragEvent e) {}
}
