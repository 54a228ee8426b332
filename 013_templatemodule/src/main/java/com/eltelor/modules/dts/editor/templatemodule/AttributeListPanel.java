/*
 * Edits an ordered list of template attributes in a table, either a template's top-level rows or
 * the sub-attributes of one attribute. load copies the attributes in, the buttons and double-click
 * change the rows list, and unload hands back fresh copies, so the caller's list changes only when
 * it takes those copies. User changes (add, delete, move, or an AttributeChanged event from the
 * detail dialog) end in fireAction, while load, insertAttribute and deleteAttribute called from
 * code only refresh the table. A single AttributeDetailPanel is made on first edit and reused.
 */
package com.eltelor.modules.dts.editor.templatemodule;

import com.eltelor.modules.dts.editor.templateeditor.AttributeObject;
import com.eltelor.modules.dts.editor.templateeditor.Template;
import com.eltelor.modules.dts.editor.templateeditor.TemplateAttribute;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

/**
 * The attribute rows of a template (or the sub-attributes of an attribute): a table with Add,
 * Edit, Delete, Up and Down. Edit opens an AttributeDetailPanel on the row. The rows are copies of
 * the attributes loaded, so the loaded template is only changed by saving.
 */
class AttributeListPanel extends JPanel {

	private static final String[] COLUMNS = { "Attribute", "Type", "Flags" };

	private final TemplateBuilder builder;
	/**
	 * Row objects owned by this panel; getAttribute and the detail dialog expose them directly,
	 * load and unload clone at the boundary, and insertAttribute stores its argument without
	 * copying.
	 */
	private final ArrayList<TemplateAttribute> rows = new ArrayList<TemplateAttribute>();
	private Template template;
	private AttributeDetailPanel detail;
	private final Vector<ActionListener> listeners = new Vector<ActionListener>();

	private final TitledBorder border;
	private final AttributeTableModel model = new AttributeTableModel();
	private final JTable table;
	private final JComboBox<AttributeObject> types;
	private final JButton addButton, editButton, deleteButton, upButton, downButton;

	AttributeListPanel(TemplateBuilder builder, int visibleRows) {
		super(new BorderLayout());
		this.builder = builder;
		border = BorderFactory.createTitledBorder(" Attributes ");
		setBorder(border);

		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getColumn(0).setPreferredWidth(200);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				// Double-click edits only while the panel is enabled; with no selection
				// getSelectedRow is -1 and editAttribute does nothing.
				if (me.getClickCount() == 2 && isEnabled())
					editAttribute(table.getSelectedRow());
			}
		});
		JScrollPane scroll = new JScrollPane(table);
		// Height for visibleRows rows plus 24 pixels, e.g. a row height of 16 and 5 rows give 104.
		scroll.setPreferredSize(new Dimension(350, table.getRowHeight() * visibleRows + 24));
		add(scroll, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		types = new JComboBox<AttributeObject>();
		types.setPrototypeDisplayValue(new AttributeObject("XXXXXXXXXXXXXXXXXXXXX", null, 0));
		buttons.add(types);
		addButton = new JButton("Add");
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				addAttribute((AttributeObject) types.getSelectedItem());
			}
		});
		buttons.add(addButton);
		editButton = new JButton("Edit");
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				editAttribute(table.getSelectedRow());
			}
		});
		buttons.add(editButton);
		deleteButton = new JButton("Delete");
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				removeAttribute(table.getSelectedRow());
			}
		});
		buttons.add(deleteButton);
		upButton = new JButton("Up");
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				moveAttribute(table.getSelectedRow(), -1);
			}
		});
		buttons.add(upButton);
		downButton = new JButton("Down");
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				moveAttribute(table.getSelectedRow(), 1);
			}
		});
		buttons.add(downButton);
		add(buttons, BorderLayout.SOUTH);
	}

	public void addActionListener(ActionListener al) {
		listeners.add(al);
	}

	private void fireAction() {
		ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Attributes");
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).actionPerformed(ae);
	}

	/**
	 * Cascades to the table, the type chooser and all five buttons, since disabling a JPanel does
	 * not disable its children.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
		types.setEnabled(enabled);
		addButton.setEnabled(enabled);
		editButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
		upButton.setEnabled(enabled);
		downButton.setEnabled(enabled);
	}

	void setTitle(String title) {
		border.setTitle(" " + title + " ");
		repaint();
	}

	/**
	 * Show copies of the given attributes, ready for editing; new ones are made for tmpl.
	 */
	void load(List<TemplateAttribute> list, Template tmpl) {
		template = tmpl;
		rows.clear();
		for (TemplateAttribute attr : list)
			rows.add((TemplateAttribute) attr.clone());
		model.fireTableDataChanged();
		setEnabled(true);
	}

	/**
	 * Copies of the rows, in order.
	 */
	ArrayList<TemplateAttribute> unload() {
		ArrayList<TemplateAttribute> list = new ArrayList<TemplateAttribute>();
		for (TemplateAttribute attr : rows)
			list.add((TemplateAttribute) attr.clone());
		return list;
	}

	void clear() {
		cancelEditing();
		rows.clear();
		// Empties the type chooser too, so nothing can be added until loadAttributeTypes is called
		// again.
		types.setModel(new DefaultComboBoxModel<AttributeObject>());
		model.fireTableDataChanged();
	}

	/**
	 * The attribute types that can be added.
	 */
	void loadAttributeTypes(AttributeObject[] objs) {
		types.setModel(objs == null ? new DefaultComboBoxModel<AttributeObject>()
				: new DefaultComboBoxModel<AttributeObject>(objs));
	}

	void insertAttribute(TemplateAttribute attr, int row) {
		// Clamps the index into 0..size, e.g. -3 inserts first and 99 with four rows appends; no
		// action is fired.
		rows.add(Math.min(Math.max(row, 0), rows.size()), attr);
		model.fireTableDataChanged();
	}

	void deleteAttribute(int row) {
		if (row >= 0 && row < rows.size()) {
			rows.remove(row);
			model.fireTableDataChanged();
		}
	}

	/**
	 * The row object itself; call refreshAttributes after changing it.
	 */
	TemplateAttribute getAttribute(int row) {
		return rows.get(row);
	}

	void refreshAttributes() {
		model.fireTableDataChanged();
	}

	/**
	 * Close an open detail dialog without saving it.
	 */
	void cancelEditing() {
		if (detail != null && detail.isShowing()) {
			// modified is cleared before hiding; the dialog is only hidden, so the same instance
			// is reused by the next edit.
			detail.modified = false;
			detail.setVisible(false);
		}
	}

	boolean hasUnsavedData() {
		return detail != null && detail.hasUnsavedData();
	}

	boolean isOkayToClose() {
		return detail == null || detail.isOkayToClose();
	}

	//----------------------------------------------------------------------

	private boolean isFixedRow(int row) {
		return AttributeObject.isFixedType(rows.get(row).getType());
	}

	private void addAttribute(AttributeObject obj) {
		if (obj == null)
			return;
		// a role group may hold several roles of one type
		boolean groupRole = obj.getType() == AttributeObject.DEFINING_ROLE_TYPE && builder.listPanel != this;
		for (TemplateAttribute attr : rows) {
			if (!groupRole && attr.getName().equals(obj.getName()) && attr.getType() == obj.getType()) {
				JOptionPane.showMessageDialog(this, "Attribute '" + obj.getName() + "' is already in the list.",
						TemplateBuilder.TITLE, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// If the object isReadOnly for the builder's update namespace the row becomes
		// display-only; role groups and types without an object are never marked.
		TemplateAttribute attr = new TemplateAttribute(obj, template);
		// rows the form cannot write (other namespace, kind) are shown only
		if (obj.getType() != AttributeObject.ROLE_GROUP_TYPE && obj.getObject() != null &&
				AttributeObject.isReadOnly(obj.getObject(), obj.getType(), builder.getTemplateUpdateNamespaceId()))
			attr.setDisplayonly(true);
		// Goes after the selected row, or to the end with no selection, then past any fixed rows:
		// with Name and Code fixed at 0 and 1, Synonym at 2 and row 0 selected, 1 is fixed, so the
		// new row goes to 2, after Code.
		int row = table.getSelectedRow();
		row = (row < 0) ? rows.size() : row + 1;
		while (row < rows.size() && isFixedRow(row))
			row++;
		rows.add(row, attr);
		model.fireTableDataChanged();
		table.getSelectionModel().setSelectionInterval(row, row);
		fireAction();
	}

	private void removeAttribute(int row) {
		if (row < 0)
			return;
		// Fixed rows cannot be deleted by the user; deleteAttribute called from code has no such
		// check.
		if (isFixedRow(row)) {
			JOptionPane.showMessageDialog(this, "Name, Code and Id rows follow the Base Information.",
					TemplateBuilder.TITLE, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Closes any open detail dialog first, since it may be editing the row being removed.
		cancelEditing();
		deleteAttribute(row);
		fireAction();
	}

	private void moveAttribute(int row, int step) {
		int other = row + step;
		// Refuses moves off either end and any move that would shift a fixed row or swap with one,
		// so fixed rows keep their positions.
		if (row < 0 || other < 0 || other >= rows.size() || isFixedRow(row) || isFixedRow(other))
			return;
		// Removing, then inserting at the neighbour's index, swaps the two: row 2 with step -1 is
		// removed and put back at 1, pushing the old row 1 to 2.
		rows.add(other, rows.remove(row));
		model.fireTableDataChanged();
		table.getSelectionModel().setSelectionInterval(other, other);
		fireAction();
	}

	private void editAttribute(int row) {
		if (row < 0)
			return;
		// Created once, owned by this panel's window when that is a dialog or frame, otherwise by
		// the frame JOptionPane finds for the component.
		if (detail == null) {
			Window window = SwingUtilities.getWindowAncestor(this);
			if (window instanceof Dialog)
				detail = new AttributeDetailPanel((Dialog) window, builder);
			else if (window instanceof Frame)
				detail = new AttributeDetailPanel((Frame) window, builder);
			else
				detail = new AttributeDetailPanel(JOptionPane.getFrameForComponent(this), builder);
			detail.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent pce) {
					if (pce.getPropertyName().equals("AttributeChanged")) {
						model.fireTableDataChanged();
						fireAction();
					}
				}
			});
		} else if (!detail.isOkayToClose()) {
			// A dialog that refuses to close keeps its current row, and the requested row is not
			// opened.
			return;
		}
		// Passes the row object itself, not a copy, so the dialog's changes land in rows directly.
		detail.showDialog(rows.get(row));
	}

	// columns: name (label), type, TemplateAttribute signature letters
	class AttributeTableModel extends AbstractTableModel {
		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		public String getColumnName(int col) {
			return COLUMNS[col];
		}

		public Object getValueAt(int row, int col) {
			TemplateAttribute attr = rows.get(row);
			switch (col) {
				case 0:
					return attr.getLabel().equals("") ? attr.getName() : attr.getName() + " (" + attr.getLabel() + ")";
				case 1:
					return AttributeObject.getNameForType(attr.getType());
				default:
					return attr.getSignature();
			}
		}
	}
}
