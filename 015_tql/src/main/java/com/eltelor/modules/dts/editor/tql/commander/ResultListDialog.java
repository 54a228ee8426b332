/*
 * Shows a borderless, non-modal popup under a TemplateField that lists DTSObject results; choosing
 * one sets it as the field's value and closes the popup. Clicking elsewhere, which removes focus
 * without a choice, restores the field's value and closes it. showResults creates the dialog and
 * places it, and the constructor fills the list model and sizes its rows. The selected flag links
 * the selection listener and the focus listener. A hover index set by mouse motion makes the
 * renderer paint the row under the pointer in selection colours.
 */
package com.eltelor.modules.dts.editor.tql.commander;

import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ResultListDialog extends JDialog implements WindowFocusListener, MouseMotionListener{

	private static int MAX_ROWS = 10;

	TemplateField field;	
	boolean selected;
	private JList<ResultObject> list;
	private int hoverIdx;

	public ResultListDialog(TemplateField tf, DTSObject[] results, boolean showNamespace) {
		super((Frame) null, false);
		setUndecorated(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		field = tf;
		addWindowFocusListener( this );
		JPanel c = new JPanel(new BorderLayout());
		c.add(createListPanel(), BorderLayout.CENTER);
		setContentPane(c);
		DefaultListModel<ResultObject> comp = new DefaultListModel<ResultObject>();
		for (int i = 0; i < results.length; i++) {
			comp.addElement(new ResultObject(results[i], showNamespace));
		}
		list.setModel(comp);
		selected = false;
		// This pack must come before getCellBounds(0, 0) so the first row has a measured height;
		// results must not be empty, since that call returns null when the list has no rows.
		pack();
		// Rows are two pixels narrower than the field, so a 150-pixel field gives 148-pixel rows.
		list.setFixedCellWidth(tf.getBounds().width - 2);
		list.setFixedCellHeight(list.getCellBounds(0, 0).height);
		// With 40 results the popup shows 10 rows and scrolls; with 4 it shows 4. Packing again
		// fits the dialog to that height.
		list.setVisibleRowCount(Math.min(MAX_ROWS, results.length));
		pack();
	}

	static void showResults(TemplateField tf, DTSObject[] results, boolean showNamespace) {
		Window parent = SwingUtilities.getWindowAncestor(tf);
		ResultListDialog cd = new ResultListDialog(tf, results, showNamespace);

		Rectangle rec = tf.getBounds();
		Point p = SwingUtilities.convertPoint(tf, 0, 0, parent);
		Rectangle pbounds = parent.getBounds();
		// The popup's top-left corner lands on the field's bottom-left corner in screen
		// coordinates. The field must sit inside a window, or parent is null.
		cd.setLocation(pbounds.x + p.x, pbounds.y + p.y + rec.height);
		cd.setVisible(true);
	}

	private ResultObject getSelectedObject() {
		return list.getSelectedValue();
	}

	private class ResultObject {
		DTSObject obj;
		String name;

		ResultObject(DTSObject obj, boolean showNamespace) {
			this.obj = obj;
			if (showNamespace)
				this.name = QualifiedObject.getNameForObject(obj);
			else
				this.name = obj.toString();
		}

		public String toString() {
			return name;
		}
	}

	public void windowGainedFocus( WindowEvent we ){}

	public void windowLostFocus( WindowEvent we )
	{
		// dispose after a choice also fires a focus loss; this flag keeps that from restoring the
		// field over the chosen value.
		if(!selected)
		{
			// user has clicked elsewhere - just dismiss dialog
			System.out.println( "focus lost" );
			field.restoreValue();
			dispose();
		}
	}

	private JScrollPane createListPanel() {
		list = new JList<ResultObject>();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) { // user has
				// selected a
				// result from
				// the list
				if (lse.getValueIsAdjusting()) {
					return;
				}
				// Must be set before dispose triggers the focus-lost handler.
				selected = true;
				field.setValue(getSelectedObject().obj);
				dispose();
			}
		});
		list.addMouseMotionListener(this);
		list.setCellRenderer( new HighlightCellRenderer());
		hoverIdx = -1;
		JScrollPane scroll = new JScrollPane(list);
		return scroll;
	}
	
	public void mouseDragged(MouseEvent me){
		
	}

	public void mouseMoved(MouseEvent me)
	{
		int idx = list.locationToIndex(me.getPoint());
		// A negative index means no row is under the pointer, for example in an empty list, so
		// nothing changes.
		if(idx<0){
			
			return;
		}

		// Skips repainting while the pointer stays in the same row.
		if(idx==hoverIdx){
			return;
		}
		hoverIdx = idx;
		list.repaint();
	}
	
	class HighlightCellRenderer extends JLabel implements ListCellRenderer
	{
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
		{
			String s = value.toString();
			setText(s);
	
			// The hovered row uses the same colours as a real selection, so hovering and selecting
			// look alike.
			if(isSelected || index==hoverIdx)
			{
				setBackground( list.getSelectionBackground() );
				setForeground( list.getSelectionForeground() );
			}
			else
			{
				setBackground( list.getBackground() );
				setForeground( list.getForeground() );
			}
	
			setEnabled( list.isEnabled() );
			setFont( list.getFont() );
			// Without opacity the label's background colours would not be painted.
			setOpaque( true );
			return this;
		}
	}
}
