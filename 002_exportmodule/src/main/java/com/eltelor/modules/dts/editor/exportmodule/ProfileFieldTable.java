/*
 * Shows an export profile's field list as an editable Swing table and keeps the rows consistent
 * with the type rules. load copies the given fields into the single FieldTableModel, cell edits
 * change only those copies, and unload hands back fresh copies. Each cell is edited with a combo
 * box that getChoices builds on demand; its choices depend on the row's attribute type and display
 * type. Attribute, display and namespace names come from ExportUtils and are cached until the next
 * load or clear. The static rule methods drive validateFields, isCellEditable and setValueAt
 * alike, and each panel call that moves, removes or reads rows first ends any edit in progress.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.modules.dts.editor.exportmodule.ExportField.FieldType;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

//--------------------------------------------------------------------------------------------------------------------
/**
 * The table of an export profile's fields, one row per ExportField: attribute type, attribute,
 * namespace, display type and display name. Cells are chosen from lists; the attribute and display
 * names come from the connected server. The table keeps one model instance for its whole life, so
 * listeners registered on getModel() see every change.
 */
public class ProfileFieldTable 
	extends JTable
{
	/**
	 * These are model column indexes, and getChoices, getValueAt, isCellEditable and setValueAt
	 * all switch on them, so they must follow the order of COLUMN_NAMES.
	 */
	static final int TYPE_COL = 0;
	static final int ATTR_COL = 1;
	static final int SPACE_COL = 2;
	static final int DISP_TYPE_COL = 3;
	static final int DISP_COL = 4;
	
	private static final String[] COLUMN_NAMES = { "Attribute Type", "Attribute", "Namespace", "Display Type", "Display Name" };

	/** The types that can head a field; VALUE and the qualifier types are display types only. */
	private static final FieldType[] ATTRIBUTE_TYPES = { 
		FieldType.CONCEPT_NAME, FieldType.CONCEPT_CODE, FieldType.CONCEPT_ID, FieldType.CONCEPT_STATUS,
		FieldType.NAMESPACE, FieldType.KIND, FieldType.PREFERRED_NAME, FieldType.RESOLVED_NAME,
		FieldType.VERSION_NAME, FieldType.VERSION_DATE, FieldType.SUBSET, FieldType.SYNONYM,
		FieldType.PROPERTY, FieldType.ASSOCIATION, FieldType.INV_ASSOCIATION, FieldType.ROLE,
		FieldType.INV_ROLE, FieldType.DEF_ROLE, FieldType.DEF_CONCEPT };
	
	/** How a concept value can be shown (AttributeValuator.getConceptDisplayValues). */
	private static final FieldType[] CONCEPT_DISPLAY_TYPES = {
		FieldType.CONCEPT_NAME, FieldType.CONCEPT_CODE, FieldType.CONCEPT_ID, FieldType.CONCEPT_STATUS,
		FieldType.PREFERRED_NAME, FieldType.RESOLVED_NAME, FieldType.PROPERTY };
	
	/**
	 * Created once in the constructor and never replaced; clear and load empty and refill its rows
	 * in place.
	 */
	private FieldTableModel model;
	/** Attribute and display names read from the server, per type; refilled by load and clear. */
	private HashMap<FieldType, String[]> nameCache = new HashMap<FieldType, String[]>();
	/**
	 * The namespace choices with a leading "" entry, built lazily by getSpaceNames; null means
	 * they have not been read yet.
	 */
	private String[] spaceNames;
	
	/** The parent is the profile panel the table belongs to. */
	public ProfileFieldTable(JComponent parent) {
		model = new FieldTableModel();
		setModel(model);
		// Only one row can be selected at a time, because up, down, delete and insert all work
		// from getSelectedRow.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setRowSelectionAllowed(true);
		setColumnSelectionAllowed(false);
		setRowHeight(getRowHeight() + 4);
		// An edit in progress is committed when the user goes on to a button, such as Save.
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}
	
	// ===================================================================================================================
    //                                              CALLS FROM THE PROFILE PANEL
    // ===================================================================================================================
	
	void clear() {
		// A pending editor value is committed or dropped before its row disappears.
		stopEditing();
		// The cached names are dropped, so the next editor reads them again from ExportUtils.
		nameCache.clear();
		spaceNames = null;
		model.rows.clear();
		model.fireTableDataChanged();
	}
	
	void enablePanel(boolean b) {
		// Disabling ends the edit first; while the table is disabled, isCellEditable returns
		// false, so no new editor opens.
		if (!b) { stopEditing(); }
		setEnabled(b);
	}
	
	/** The fields are copied, so editing the table leaves the given list unchanged. */
	void load(ArrayList<ExportField> fields) {
		// This is the same reset as clear; the rows are then refilled, and a single data-changed
		// event covers both steps.
		stopEditing();
		nameCache.clear();
		spaceNames = null;
		model.rows.clear();
		for (ExportField field : fields) {
			model.rows.add(copy(field));
		}
		model.fireTableDataChanged();
	}
	
	/** Returns a new list of copies of the rows. */
	ArrayList<ExportField> unload() {
		// Ending the edit commits a value still sitting in a combo box, so fields unloaded right
		// after an edit include it.
		stopEditing();
		ArrayList<ExportField> fields = new ArrayList<ExportField>();
		for (ExportField field : model.rows) {
			fields.add(copy(field));
		}
		return(fields);
	}
	
	/**
	 * Returns "" when every field can be exported, otherwise one message per fault, each starting
	 * with "\n".
	 */
	String validateFields() {
		// The edit is committed first, so the value being typed is validated too.
		stopEditing();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<model.rows.size(); i++) {
			ExportField field = model.rows.get(i);
			FieldType type = field.getAttributeType();
			// Messages number rows from 1, so row index 3 gives "Field 4: ".
			String row = "Field " + (i+1) + ": ";
			if (type == null) {
				sb.append("\n" + row + "an attribute type is required.");
				// With no type nothing else can be judged, so such a row gets just this one
				// message.
				continue;
			}
			// Types whose isFixedType is true need no attribute. For example, a PROPERTY row with
			// attribute "  " counts as empty after trimming and yields "a Property attribute is
			// required."
			if (!type.isFixedType() && isEmpty(field.getAttribute())) {
				sb.append("\n" + row + "a " + getTypeLabel(type) + " attribute is required.");
			}
			FieldType disp = field.getDisplayType();
			// Only the association and role types demand a display type; for the others a missing
			// display type is allowed.
			if ((disp == null) && isDisplayRequired(type)) {
				sb.append("\n" + row + "a display type is required for " + getTypeLabel(type) + ".");
			}
			// A display type listed by needsDisplayName also needs its name: PROP_QUALIFIER with
			// an empty display gives "a Property Qualifier display name is required." One row can
			// collect up to three messages.
			if ((disp != null) && needsDisplayName(disp) && isEmpty(field.getDisplay())) {
				sb.append("\n" + row + "a " + getTypeLabel(disp) + " display name is required.");
			}
		}
		return(sb.toString());
	}
	
	void up() {
		int row = getSelectedRow();
		// Row 0 cannot move up, and -1 means nothing is selected; both return before the edit is
		// ended.
		if (row < 1) { return; }
		stopEditing();
		// remove returns the row, which is reinserted one place higher: row 2 of [a, b, c] gives
		// [a, c, b].
		model.rows.add(row-1, model.rows.remove(row));
		// Only the two swapped rows change, so an update event for that range is enough, and the
		// selection then follows the moved row.
		model.fireTableRowsUpdated(row-1, row);
		setRowSelectionInterval(row-1, row-1);
	}
	
	void down() {
		int row = getSelectedRow();
		// The last row cannot move down: with 3 rows, row 2 returns here.
		if ((row < 0) || (row >= model.rows.size()-1)) { return; }
		stopEditing();
		model.rows.add(row+1, model.rows.remove(row));
		model.fireTableRowsUpdated(row, row+1);
		setRowSelectionInterval(row+1, row+1);
	}
	
	void delete() {
		int row = getSelectedRow();
		if (row < 0) { return; }
		stopEditing();
		model.rows.remove(row);
		model.fireTableRowsDeleted(row, row);
		// After the last row is deleted, the selection moves to the new last row. When the table
		// becomes empty, row is -1 and nothing is selected.
		if (row >= model.rows.size()) { row = model.rows.size()-1; }
		if (row >= 0) { setRowSelectionInterval(row, row); }
	}
	
	/** Adds a Concept Name field after the selected row, or at the end. */
	void insert() {
		stopEditing();
		int row = getSelectedRow();
		// With row 1 of 3 selected, the new field goes in at index 2; with no selection it is
		// appended at index 3.
		row = (row < 0) ? model.rows.size() : row+1;
		ExportField field = new ExportField();
		field.setAttributeType(FieldType.CONCEPT_NAME);
		model.rows.add(row, field);
		model.fireTableRowsInserted(row, row);
		setRowSelectionInterval(row, row);
		// Scrolls the new row into view when the table sits in a scroll pane.
		scrollRectToVisible(getCellRect(row, 0, true));
	}
	
	// ===================================================================================================================
    //                                              RULES
    // ===================================================================================================================
	
	/** Association and role values are concepts, which cannot be shown without a display type. */
	static boolean isDisplayRequired(FieldType type) {
		return (type == FieldType.ASSOCIATION) || (type == FieldType.INV_ASSOCIATION) || 
				(type == FieldType.ROLE) || (type == FieldType.INV_ROLE) || (type == FieldType.DEF_ROLE);
	}
	
	static boolean needsDisplayName(FieldType disp) {
		// These display types name something, a property or a qualifier, that is picked in
		// DISP_COL from getNames.
		return (disp == FieldType.PROPERTY) || (disp == FieldType.PROP_QUALIFIER) || (disp == FieldType.ASSN_QUALIFIER);
	}
	
	/** The display types allowed for an attribute type; empty when it has none. */
	static FieldType[] getDisplayTypes(FieldType type) {
		// With no type there are no display choices, and isCellEditable then keeps DISP_TYPE_COL
		// read-only.
		if (type == null) { return(new FieldType[0]); }
		if (type == FieldType.PROPERTY) {
			// A property is shown either as its value or through one of its qualifiers.
			return(new FieldType[] { FieldType.VALUE, FieldType.PROP_QUALIFIER });
		}
		if ((type == FieldType.ASSOCIATION) || (type == FieldType.INV_ASSOCIATION)) {
			// Associations get the 7 concept display types plus ASSN_QUALIFIER at the end, 8
			// entries in all.
			FieldType[] types = new FieldType[CONCEPT_DISPLAY_TYPES.length+1];
			System.arraycopy(CONCEPT_DISPLAY_TYPES, 0, types, 0, CONCEPT_DISPLAY_TYPES.length);
			types[CONCEPT_DISPLAY_TYPES.length] = FieldType.ASSN_QUALIFIER;
			return(types);
		}
		// A clone is returned, so the static array itself is never handed out.
		if (type.isConceptValued()) { return(CONCEPT_DISPLAY_TYPES.clone()); }
		return(new FieldType[0]);
	}
	
	static String getTypeLabel(FieldType type) {
		// null gives "", which getValueAt shows as a blank cell.
		if (type == null) { return(""); }
		switch (type) {
			case VALUE: return("Value");
			case CONCEPT_NAME: return("Concept Name");
			case NAMESPACE: return("Namespace");
			case CONCEPT_CODE: return("Concept Code");
			case CONCEPT_ID: return("Concept Id");
			case CONCEPT_STATUS: return("Concept Status");
			case KIND: return("Concept Kind");
			case PREFERRED_NAME: return("Preferred Name");
			case RESOLVED_NAME: return("Resolved Name");
			case VERSION_NAME: return("Version Name");
			case VERSION_DATE: return("Version Date");
			case SYNONYM: return("Synonym");
			case PROPERTY: return("Property");
			case ASSOCIATION: return("Association");
			case INV_ASSOCIATION: return("Inverse Association");
			case ROLE: return("Role");
			case INV_ROLE: return("Inverse Role");
			case DEF_CONCEPT: return("Defining Concept");
			case DEF_ROLE: return("Defining Role");
			case PROP_QUALIFIER: return("Property Qualifier");
			case ASSN_QUALIFIER: return("Association Qualifier");
			case SUBSET: return("Subset");
			// Types not listed fall back to the enum's toString.
			default: return(type.toString());
		}
	}
	
	/**
	 * This is the reverse of getTypeLabel, found by a linear search over all FieldType values. The
	 * first type whose label matches wins, and an unknown label gives null.
	 */
	private static FieldType getTypeByLabel(Object label) {
		for (FieldType type : FieldType.values()) {
			if (getTypeLabel(type).equals(label)) { return(type); }
		}
		return(null);
	}
	
	private static boolean isEmpty(String s) {
		// A string that is blank after trimming counts as empty, so "  " is no attribute.
		return((s == null) || s.trim().equals(""));
	}
	
	/**
	 * Only these five properties are carried into the new ExportField.
	 */
	private static ExportField copy(ExportField field) {
		ExportField f = new ExportField();
		f.setAttributeType(field.getAttributeType());
		f.setAttribute(field.getAttribute());
		f.setNamespace(field.getNamespace());
		f.setDisplayType(field.getDisplayType());
		f.setDisplay(field.getDisplay());
		return(f);
	}
	
	private void stopEditing() {
		// stopCellEditing commits the value; if the editor refuses it, the edit is cancelled, so
		// the table never stays in editing mode.
		if (isEditing() && !getCellEditor().stopCellEditing()) {
			getCellEditor().cancelCellEditing();
		}
	}
	
	// ===================================================================================================================
    //                                              EDITORS
    // ===================================================================================================================
	
	/** The attribute names of a type (for PROPERTY, PROP_QUALIFIER and ASSN_QUALIFIER also the display names). */
	private String[] getNames(FieldType type) {
		// DISP_COL passes the display type here, and that type may be null.
		if (type == null) { return(new String[0]); }
		String[] names = nameCache.get(type);
		// Each type is read from ExportUtils on first use and then served from the cache until
		// load or clear empties it.
		if (names == null) {
			names = ExportUtils.getAttributeTypes(type);
			nameCache.put(type, names);
		}
		return(names);
	}
	
	private String[] getSpaceNames() {
		if (spaceNames == null) {
			String[] names = ExportUtils.getNamespaceNames();
			// A null answer is treated as no namespaces, which leaves only the "" entry.
			if (names == null) { names = new String[0]; }
			// "" stands for the concept's own namespace.
			spaceNames = new String[names.length+1];
			spaceNames[0] = "";
			System.arraycopy(names, 0, spaceNames, 1, names.length);
		}
		return(spaceNames);
	}
	
	/** The choices of one cell, as shown. */
	String[] getChoices(int row, int col) {
		ExportField field = model.rows.get(row);
		FieldType type = field.getAttributeType();
		switch (col) {
			case TYPE_COL:
				// The type column always offers the full ATTRIBUTE_TYPES list by label, whatever
				// the row holds.
				String[] labels = new String[ATTRIBUTE_TYPES.length];
				for (int i=0; i<labels.length; i++) { labels[i] = getTypeLabel(ATTRIBUTE_TYPES[i]); }
				return(labels);
			case ATTR_COL:
				return(getNames(type));
			case SPACE_COL:
				return(getSpaceNames());
			case DISP_TYPE_COL:
				FieldType[] types = getDisplayTypes(type);
				// Types that do not require a display get a leading "" choice so the user can
				// clear it. PROPERTY gives ["", "Value", "Property Qualifier"], while ASSOCIATION
				// gives its 8 labels with no blank.
				int off = isDisplayRequired(type) ? 0 : 1;
				String[] dlabels = new String[types.length+off];
				if (off > 0) { dlabels[0] = ""; }
				for (int i=0; i<types.length; i++) { dlabels[i+off] = getTypeLabel(types[i]); }
				return(dlabels);
			case DISP_COL:
				// The display names depend on the row's display type, not on its attribute type.
				return(getNames(field.getDisplayType()));
			default:
				return(new String[0]);
		}
	}
	
	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		// A new combo box is built for every edit, so its choices reflect the row as it is now.
		// The view column is mapped to the model column, so getChoices gets a model index even
		// after a column move.
		JComboBox<String> combo = new JComboBox<String>(getChoices(row, convertColumnIndexToModel(column)));
		return(new DefaultCellEditor(combo));
	}
	
	// ===================================================================================================================
    //                                              MODEL
    // ===================================================================================================================
	
	private class FieldTableModel extends AbstractTableModel {
		/**
		 * The live row list; the outer table changes it directly and then fires the matching event
		 * itself.
		 */
		private ArrayList<ExportField> rows = new ArrayList<ExportField>();
		
		public int getRowCount() { return(rows.size()); }
		public int getColumnCount() { return(COLUMN_NAMES.length); }
		public String getColumnName(int col) { return(COLUMN_NAMES[col]); }
		
		public Object getValueAt(int row, int col) {
			ExportField field = rows.get(row);
			switch (col) {
				case TYPE_COL: return(getTypeLabel(field.getAttributeType()));
				case ATTR_COL: return(field.getAttribute());
				case SPACE_COL: return(field.getNamespace());
				case DISP_TYPE_COL: return(getTypeLabel(field.getDisplayType()));
				case DISP_COL: return(field.getDisplay());
				default: return("");
			}
		}
		
		public boolean isCellEditable(int row, int col) {
			// A disabled table refuses every edit.
			if (!isEnabled()) { return(false); }
			FieldType type = rows.get(row).getAttributeType();
			switch (col) {
				case TYPE_COL: return(true);
				case ATTR_COL: 
				// Fixed types have no attribute and no namespace to choose.
				case SPACE_COL: return((type != null) && !type.isFixedType());
				case DISP_TYPE_COL: return(getDisplayTypes(type).length > 0);
				// The display name opens only for a display type that needs one, such as PROPERTY.
				case DISP_COL: return(needsDisplayName(rows.get(row).getDisplayType()));
				default: return(false);
			}
		}
		
		/** A change of type clears the parts that no longer apply to the new type. */
		public void setValueAt(Object value, int row, int col) {
			ExportField field = rows.get(row);
			// null becomes "", which in DISP_TYPE_COL means no display type.
			String s = (value == null) ? "" : value.toString();
			switch (col) {
				case TYPE_COL:
					FieldType type = getTypeByLabel(s);
					// An unknown label, or the same type again, changes nothing and fires no
					// event.
					if ((type == null) || (type == field.getAttributeType())) { return; }
					field.setAttributeType(type);
					// The attribute belonged to the old type, so it is cleared.
					field.setAttribute("");
					if (type.isFixedType()) { field.setNamespace(""); }
					boolean keep = false;
					// A display type still allowed for the new type is kept. ASSOCIATION to
					// INV_ASSOCIATION keeps CONCEPT_NAME, but PROPERTY to ASSOCIATION drops VALUE
					// together with its display name.
					for (FieldType disp : getDisplayTypes(type)) { 
						if (disp == field.getDisplayType()) { keep = true; }
					}
					if (!keep) {
						field.setDisplayType((FieldType) null);
						field.setDisplay("");
					}
					break;
				case ATTR_COL:
					field.setAttribute(s);
					break;
				case SPACE_COL:
					field.setNamespace(s);
					break;
				case DISP_TYPE_COL:
					FieldType disp = getTypeByLabel(s);
					// Choosing the current display type again keeps its name; a blank choice or a
					// different type clears the display name.
					if (disp == field.getDisplayType()) { return; }
					// The "" choice is stored as no display type.
					field.setDisplayType(s.equals("") ? (FieldType) null : disp);
					field.setDisplay("");
					break;
				case DISP_COL:
					field.setDisplay(s);
					break;
				default:
					return;
			}
			// Each real change fires one update event, so listeners on the single model see every
			// edit.
			fireTableRowsUpdated(row, row);
		}
	}
}
//--------------------------------------------------------------------------------------------------------------------
