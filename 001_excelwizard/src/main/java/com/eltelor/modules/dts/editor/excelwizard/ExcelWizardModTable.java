/*
 * Swing editor for a spec's rows: the first row is the key and the rest are column modifications.
 * load turns ExportFields into cells of the form "CODE - Description". The combo editors offer
 * only the choices that the rule methods allow for a row's current types. unload parses the codes
 * back out of the cells. Editing a type cell cascades through the model's setValueAt into
 * valueChanged, which blanks the cells that depend on it. validateFields walks the rows in order
 * and stops at the first broken rule, and the row actions keep the key at index 0.
 */
package com.eltelor.modules.dts.editor.excelwizard;

import com.eltelor.modules.dts.editor.excelwizard.ExportField.ModOp;
import com.eltelor.modules.dts.editor.excelwizard.ExportField.ModType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Table of the modifications of a spec. Row 0 is the key (op KEY), rows 1..n are the
 * modifications (op I&F or F). Columns: Op, Column, Attribute Type, Attribute, Display Type,
 * Display. Op and type cells hold "CODE - Description" strings; the code is what the spec stores.
 */
public class ExcelWizardModTable extends JTable {

    /**
     * Column indexes into the model; they must follow the order of COLUMN_NAMES and of the widths
     * array in the constructor.
     */
    static final int OP = 0;
    static final int COLUMN = 1;
    static final int TYPE = 2;
    static final int ATTRIBUTE = 3;
    static final int DISP_TYPE = 4;
    static final int DISPLAY = 5;

    private static final String[] COLUMN_NAMES = { "Op", "Column", "Attribute Type", "Attribute", "Display Type", "Display" };
    /**
     * code() splits a cell at the first occurrence of this separator, so a description may contain
     * it but a code must not.
     */
    private static final String SEP = " - ";

    /**
     * Only these four types may identify the key row, and of them only PROPERTY takes an attribute
     * name (see needsAttribute).
     */
    private static final ModType[] KEY_TYPES = { ModType.CONCEPT_NAME, ModType.CONCEPT_CODE, ModType.CONCEPT_ID, ModType.PROPERTY };
    /**
     * Types offered to every modification row; getTypes appends the Ontylog types after these ten.
     */
    private static final ModType[] MOD_TYPES = { ModType.CONCEPT_NAME, ModType.CONCEPT_CODE, ModType.CONCEPT_ID,
        ModType.CONCEPT_STATUS, ModType.PREFERRED_NAME, ModType.RESOLVED_NAME, ModType.SYNONYM, ModType.PROPERTY,
        ModType.ASSOCIATION, ModType.INV_ASSOCIATION };
    // offered only for Ontylog namespaces: the valuator reads them from an OntylogConcept
    private static final ModType[] ONTYLOG_TYPES = { ModType.ROLE, ModType.INV_ROLE, ModType.DEF_ROLE,
        ModType.DEF_CONCEPT, ModType.SUPERCONCEPT, ModType.SUBCONCEPT };
    /**
     * Concept-valued display choices shared by associations, roles and concept relations;
     * getDisplayTypes returns it as is for roles and builds extended copies for the others.
     */
    private static final ModType[] CONCEPT_DISPLAYS = { ModType.CONCEPT_NAME, ModType.CONCEPT_CODE, ModType.CONCEPT_ID,
        ModType.CONCEPT_STATUS, ModType.PREFERRED_NAME, ModType.RESOLVED_NAME, ModType.PROPERTY };

    private DefaultTableModel model;
    /**
     * One combo and one editor serve every choice column; getCellEditor swaps the combo's model on
     * each call, so only one cell can use it at a time.
     */
    private JComboBox<String> combo;
    private DefaultCellEditor comboEditor;
    /**
     * Empty means no namespace is loaded; validateFields and getAttributeNames read this value.
     */
    private String namespace = "";
    /**
     * Set by load for a non-empty namespace; only when true does getTypes add ONTYLOG_TYPES to the
     * modification rows.
     */
    private boolean ontylog;
    /**
     * Names cached per type for the current namespace; load clears it, so names fetched for an
     * earlier namespace are not reused.
     */
    private HashMap<ModType, String[]> attrNames = new HashMap<ModType, String[]>();

    public ExcelWizardModTable(JComponent parent) {
        // Null values are stored as "", so getString and code() never meet null. valueChanged runs
        // only when the new text differs from the old, and its own setValueAt calls come back
        // through here. Choosing a new attribute type therefore clears the attribute and resets
        // the display type, and that reset in turn clears the display. addRow and insertRow do not
        // pass through setValueAt, so load and insert start no cascade.
        model = new DefaultTableModel(COLUMN_NAMES, 0) {
            public boolean isCellEditable(int row, int col) {
                return ExcelWizardModTable.this.isEditable(row, col);
            }
            public void setValueAt(Object value, int row, int col) {
                Object old = getValueAt(row, col);
                super.setValueAt(value == null ? "" : value, row, col);
                if (!String.valueOf(value).equals(old)) {
                    valueChanged(row, col);
                }
            }
        };
        setModel(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);
        getTableHeader().setReorderingAllowed(false);
        // Preferred widths in column order; the array must not be longer than the column count, or
        // getColumn throws.
        int[] widths = { 110, 50, 150, 200, 130, 200 };
        for (int i = 0; i < widths.length; i++) {
            getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        combo = new JComboBox<String>();
        combo.setMaximumRowCount(15);
        comboEditor = new DefaultCellEditor(combo);
        // Editing starts on a double click, so a single click just selects the row.
        comboEditor.setClickCountToStart(2);
    }

    // ----- the caller's API

    /**
     * Load the mods for the reference namespace. An empty namespace gives an empty, disabled table;
     * an empty list gives the key row alone.
     */
    public void load(ArrayList<ExportField> mods, String namespace) {
        // The open editor is cancelled rather than committed, so its value is not written into the
        // rows being replaced.
        if (isEditing()) {
            getCellEditor().cancelCellEditing();
        }
        this.namespace = (namespace == null) ? "" : namespace;
        // Cached names belong to the previous namespace.
        attrNames.clear();
        model.setRowCount(0);
        // With no namespace the table stays empty and disabled; insert then does nothing and
        // validateFields reports the missing namespace.
        setEnabled(!this.namespace.equals(""));
        if (this.namespace.equals("")) {
            return;
        }
        ontylog = ExcelWizardDTSUtils.isOntylogNamespace(this.namespace);
        // Example: an empty list gives one row, "KEY - Key" in column A, with every other cell
        // blank.
        if (mods == null || mods.size() == 0) {
            model.addRow(new Object[] { opItem(ModOp.KEY), "A", "", "", "", "" });
        } else {
            for (int n = 0; n < mods.size(); n++) {
                ExportField mod = mods.get(n);
                // The first mod becomes the key whatever op it holds. Later ops are kept as
                // stored, so a KEY or null op on a later row shows as KEY or blank, and
                // validateFields rejects it.
                model.addRow(new Object[] { opItem(n == 0 ? ModOp.KEY : mod.getOp()), mod.getColumn(),
                    typeItem(mod.getAttributeType()), mod.getAttribute(), typeItem(mod.getDisplayType()), mod.getDisplay() });
            }
        }
        // With nothing selected, insert appends at the end until the user picks a row.
        clearSelection();
    }

    /**
     * One ExportField per row; call validateFields first.
     */
    public ArrayList<ExportField> unload(String namespace) {
        // A pending edit is committed first, so the last typed value is included.
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
        ArrayList<ExportField> mods = new ArrayList<ExportField>();
        for (int row = 0; row < model.getRowCount(); row++) {
            ExportField mod = new ExportField();
            // Row 0 is always written as KEY; other ops are parsed from the cell's code and are
            // null when the cell holds no known code.
            mod.setOp(row == 0 ? ModOp.KEY : getOp(row));
            mod.setColumn(getColumn(row));
            // Types are parsed from the text before " - "; blank cells give null.
            mod.setAttributeType(getType(row, TYPE));
            mod.setAttribute(getString(row, ATTRIBUTE));
            mod.setDisplayType(getType(row, DISP_TYPE));
            mod.setDisplay(getString(row, DISPLAY));
            mods.add(mod);
        }
        return mods;
    }

    /**
     * @return "" when the rows make a spec the processor can run, otherwise the first problem found.
     */
    public String validateFields() {
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
        if (namespace.equals("") || model.getRowCount() == 0) {
            return "No reference namespace selected.";
        }
        // used maps each modification column number to its 1-based line; inserts collects the
        // columns of I&F rows for the key shift after the loop.
        HashMap<Integer, Integer> used = new HashMap<Integer, Integer>();
        ArrayList<Integer> inserts = new ArrayList<Integer>();
        for (int row = 0; row < model.getRowCount(); row++) {
            String line = "Line " + (row + 1) + ": ";
            String colName = getColumn(row);
            // getColumn uppercases, so "b" and "B" are the same column; a negative result marks an
            // invalid name such as "B2".
            int col = ExportField.getColumnAsInt(colName);
            if (col < 0) {
                return line + "invalid column '" + colName + "'.";
            }
            ModType type = getType(row, TYPE);
            if (type == null) {
                return line + (row == 0 ? "key " : "") + "attribute type required.";
            }
            if (!Arrays.asList(getTypes(row)).contains(type)) {
                return line + "attribute type '" + type + "' is not allowed " + (row == 0 ? "for the key." : "in namespace '" + namespace + "'.");
            }
            // The != between two booleans acts as an exclusive or: it fails both when a needed
            // attribute is missing and when an unneeded one is filled.
            if (needsAttribute(row, type) != !getString(row, ATTRIBUTE).equals("")) {
                return line + (needsAttribute(row, type) ? "attribute required." : "no attribute allowed for type '" + type + "'.");
            }
            ModType disp = getType(row, DISP_TYPE);
            // A leading null in disps makes the display type optional: PROPERTY accepts a blank
            // one and ASSOCIATION does not. When disps is empty, a blank display type passes and
            // any other fails the contains test.
            ModType[] disps = getDisplayTypes(row, type);
            if (disp == null) {
                if (disps.length > 0 && disps[0] != null) {
                    return line + "display type required for type '" + type + "'.";
                }
            } else if (!Arrays.asList(disps).contains(disp)) {
                return line + "display type '" + disp + "' is not allowed for type '" + type + "'.";
            }
            // Only PROPERTY, PROP_QUALIFIER and ASSN_QUALIFIER display types take a display name;
            // a blank display type takes none.
            if (needsDisplay(disp) != !getString(row, DISPLAY).equals("")) {
                return line + (needsDisplay(disp) ? "display required." : "no display allowed for display type '" + disp + "'.");
            }
            // The key row has no op to check and is not entered in used; a mod that names the key
            // column is caught by the check after the loop.
            if (row == 0) {
                continue;
            }
            if (getOp(row) == null || getOp(row).equals(ModOp.KEY)) {
                return line + "operation I&F or F required.";
            }
            if (used.containsKey(col)) {
                return line + "column " + colName.toUpperCase() + " is also used on line " + used.get(col) + ".";
            }
            used.put(col, row + 1);
            if (getOp(row).equals(ModOp.INSERT)) {
                inserts.add(col);
            }
        }
        // Only the key row exists.
        if (model.getRowCount() < 2) {
            return "At least one modification is required.";
        }
        // the key column names a column of the workbook as it is; inserted columns move it right
        int key = ExportField.getColumnAsInt(getColumn(0));
        // Inserts are applied in ascending order because each one moves the key before the next
        // comparison. Example: key A with inserts B and A. Sorted, A <= A moves the key to B, then
        // B <= B moves it to C. In the order B, A, the B comparison would come first and be
        // skipped, leaving the key at B.
        Collections.sort(inserts);
        for (int col : inserts) {
            if (col <= key) {
                key++;
            }
        }
        // The same message also covers a mod on the key column when nothing is inserted, since the
        // key then keeps its number.
        if (used.containsKey(key)) {
            return "Line " + used.get(key) + ": column " + ExportField.getColumnAsString(key) + " is the key column after insertion.";
        }
        return "";
    }

    /**
     * Add a mod after the selected row (at the end when none is selected) and select it.
     */
    public void insert() {
        // No rows means no namespace is loaded.
        if (model.getRowCount() == 0) {
            return;
        }
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
        int row = getSelectedRow();
        // With no selection the row goes at the end; with the key selected it goes right after it,
        // so the key stays first.
        row = (row < 0) ? model.getRowCount() : row + 1;
        // The new column is one past the highest column in use, key included. Example: key A with
        // mods B and D gives E. Invalid names give a negative number and do not raise the maximum.
        int max = ExportField.getColumnAsInt(getColumn(0));
        for (int r = 1; r < model.getRowCount(); r++) {
            max = Math.max(max, ExportField.getColumnAsInt(getColumn(r)));
        }
        // The new row starts as I&F with blank types, so it fails validation until a type is
        // chosen.
        model.insertRow(row, new Object[] { opItem(ModOp.INSERT), ExportField.getColumnAsString(max + 1), "", "", "", "" });
        select(row);
    }

    public void delete() {
        int row = getSelectedRow();
        // The key row (0) and an empty selection (-1) are ignored.
        if (row < 1) {
            return;
        }
        // The edited row is about to be removed, so its pending value is dropped.
        if (isEditing()) {
            getCellEditor().cancelCellEditing();
        }
        model.removeRow(row);
        // The selection moves to the row that slid into place, otherwise to the row above unless
        // that is the key; deleting the only mod leaves nothing selected.
        if (row < model.getRowCount()) {
            select(row);
        } else if (row > 1) {
            select(row - 1);
        }
    }

    public void up() {
        int row = getSelectedRow();
        // Row 1 does not move up, because that would swap it with the key.
        if (row > 1) {
            moveRow(row, row - 1);
        }
    }

    public void down() {
        int row = getSelectedRow();
        // Neither the key row nor the last row moves down.
        if (row > 0 && row < model.getRowCount() - 1) {
            moveRow(row, row + 1);
        }
    }

    /**
     * Sort the mods (not the key) by column; invalid columns go last.
     */
    public void sort() {
        // Fewer than three rows hold at most one mod, so there is nothing to order.
        if (model.getRowCount() < 3) {
            return;
        }
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
        // The model's own row Vectors are rearranged in place; the selected row is remembered as
        // its Vector so that the selection can follow it.
        Vector rows = model.getDataVector();
        Object selected = getSelectedRow() < 0 ? null : rows.get(getSelectedRow());
        @SuppressWarnings("unchecked")
        java.util.List<Vector> mods = new ArrayList<Vector>(rows.subList(1, rows.size()));
        Collections.sort(mods, new Comparator<Vector>() {
            public int compare(Vector a, Vector b) {
                // Keys lie between 0 and Integer.MAX_VALUE, with invalid columns mapped to the
                // maximum, so the subtraction cannot overflow. Collections.sort is stable, so rows
                // on the same column keep their relative order.
                return columnKey(a) - columnKey(b);
            }
        });
        for (int i = 0; i < mods.size(); i++) {
            rows.set(i + 1, mods.get(i));
        }
        // Rows were replaced in the data vector without setValueAt, so no valueChanged cascade
        // runs; this call makes the view redraw the new order.
        model.fireTableDataChanged();
        if (selected != null) {
            select(rows.indexOf(selected));
        }
    }

    // ----- editing

    public TableCellEditor getCellEditor(int row, int col) {
        // Op, type, attribute and display cells get the shared combo filled with this row's
        // choices; the column cell, and any cell without a name list, get the default text editor.
        String[] items = null;
        ModType type = getType(row, TYPE);
        switch (col) {
        case OP:
            // KEY is never offered, so the editor cannot turn a mod row into a second key.
            items = new String[] { opItem(ModOp.INSERT), opItem(ModOp.FILL) };
            break;
        case TYPE:
            items = items(getTypes(row));
            break;
        case ATTRIBUTE:
            // Null for fixed types and concept relations, which take no names, so the text editor
            // is used.
            items = getAttributeNames(type);
            break;
        case DISP_TYPE:
            items = items(getDisplayTypes(row, type));
            break;
        case DISPLAY:
            // The display lists names of the property or qualifier kind chosen as the display
            // type.
            items = getAttributeNames(getDisplayNameType(getType(row, DISP_TYPE)));
            break;
        }
        if (items == null) {
            return super.getCellEditor(row, col);
        }
        combo.setModel(new DefaultComboBoxModel<String>(items));
        // The combo opens on the cell's current text.
        combo.setSelectedItem(model.getValueAt(row, col));
        return comboEditor;
    }

    /**
     * The column and attribute type cells are always editable; the rest only when the row's
     * current types give them a meaning, so an edit of TYPE can lock or unlock ATTRIBUTE,
     * DISP_TYPE and DISPLAY.
     */
    boolean isEditable(int row, int col) {
        ModType type = getType(row, TYPE);
        switch (col) {
        case OP:
            return row > 0;
        case ATTRIBUTE:
            return needsAttribute(row, type);
        case DISP_TYPE:
            return getDisplayTypes(row, type).length > 0;
        case DISPLAY:
            return needsDisplay(getType(row, DISP_TYPE));
        default:
            return true;
        }
    }

    // a new attribute type clears what depends on it; a new display type clears the display
    private void valueChanged(int row, int col) {
        // Example: choosing Association sets the display type to CONCEPT_NAME, the first entry of
        // its required list, and that change clears the display. Choosing Property leaves the
        // display type blank because its list starts with null.
        if (col == TYPE) {
            ModType[] disps = getDisplayTypes(row, getType(row, TYPE));
            model.setValueAt("", row, ATTRIBUTE);
            model.setValueAt(disps.length > 0 && disps[0] != null ? typeItem(disps[0]) : "", row, DISP_TYPE);
        } else if (col == DISP_TYPE) {
            model.setValueAt("", row, DISPLAY);
        }
    }

    // ----- rules

    private ModType[] getTypes(int row) {
        if (row == 0) {
            return KEY_TYPES;
        }
        if (!ontylog) {
            return MOD_TYPES;
        }
        // Ontylog namespaces get a new array: the ten general types followed by the six Ontylog
        // ones.
        ModType[] all = Arrays.copyOf(MOD_TYPES, MOD_TYPES.length + ONTYLOG_TYPES.length);
        System.arraycopy(ONTYLOG_TYPES, 0, all, MOD_TYPES.length, ONTYLOG_TYPES.length);
        return all;
    }

    private boolean needsAttribute(int row, ModType type) {
        // On the key row only PROPERTY takes a name; on mod rows the type itself decides.
        return type != null && (row == 0 ? type.equals(ModType.PROPERTY) : type.requiresAttribute());
    }

    /**
     * Display types allowed for an attribute type; a leading null means the display type is optional,
     * an empty array that there is none.
     */
    private ModType[] getDisplayTypes(int row, ModType type) {
        // The key row, and a row without a type, have no display type.
        if (row == 0 || type == null) {
            return new ModType[0];
        }
        switch (type) {
        case PROPERTY:
            // The property display type is optional.
            return new ModType[] { null, ModType.VALUE, ModType.PROP_QUALIFIER };
        case ASSOCIATION:
        case INV_ASSOCIATION:
            // Associations require one of the concept displays or their own qualifier.
            ModType[] a = Arrays.copyOf(CONCEPT_DISPLAYS, CONCEPT_DISPLAYS.length + 1);
            a[CONCEPT_DISPLAYS.length] = ModType.ASSN_QUALIFIER;
            return a;
        case ROLE:
        case INV_ROLE:
        case DEF_ROLE:
            return CONCEPT_DISPLAYS;
        case DEF_CONCEPT:
        case SUPERCONCEPT:
        case SUBCONCEPT:
            // Index 0 stays null, which makes the concept display optional for these relations.
            ModType[] c = new ModType[CONCEPT_DISPLAYS.length + 1];
            System.arraycopy(CONCEPT_DISPLAYS, 0, c, 1, CONCEPT_DISPLAYS.length);
            return c;
        // The remaining types take no display type.
        default:
            return new ModType[0];
        }
    }

    private boolean needsDisplay(ModType disp) {
        return getDisplayNameType(disp) != null;
    }

    // the attribute kind whose names a display type takes, null when it takes none
    private ModType getDisplayNameType(ModType disp) {
        if (disp == null) {
            return null;
        }
        switch (disp) {
        case PROPERTY:
        case PROP_QUALIFIER:
        case ASSN_QUALIFIER:
            // Property and qualifier display types name their own attribute kind, whose names fill
            // the display combo.
            return disp;
        default:
            return null;
        }
    }

    // names "Name[NS]" of the attribute types of the reference namespace, fetched once per load
    private String[] getAttributeNames(ModType type) {
        // Fixed types and the three concept relations take no attribute name, so the caller falls
        // back to the text editor.
        if (type == null || type.isFixedType() || type.equals(ModType.DEF_CONCEPT)
            || type.equals(ModType.SUPERCONCEPT) || type.equals(ModType.SUBCONCEPT)) {
            return null;
        }
        // The first request for a type calls ExcelWizardDTSUtils; later requests use the cache
        // until the next load.
        String[] names = attrNames.get(type);
        if (names == null) {
            names = ExcelWizardDTSUtils.getAttributeTypes(type, namespace);
            attrNames.put(type, names);
        }
        return names;
    }

    // ----- cells

    private String getString(int row, int col) {
        Object o = model.getValueAt(row, col);
        // Trimming makes a cell of spaces count as empty.
        return o == null ? "" : o.toString().trim();
    }

    private String getColumn(int row) {
        return getString(row, COLUMN).toUpperCase();
    }

    private String code(int row, int col) {
        String s = getString(row, col);
        int i = s.indexOf(SEP);
        // Example: "CN - Concept Name" gives "CN"; a bare "CN" has no separator, is returned whole
        // and still parses.
        return i < 0 ? s : s.substring(0, i);
    }

    private ModOp getOp(int row) {
        String c = code(row, OP);
        for (ModOp op : ModOp.values()) {
            // Matched against the enum's toString, e.g. "I&F"; unknown or blank text gives null.
            if (op.toString().equals(c)) {
                return op;
            }
        }
        return null;
    }

    private ModType getType(int row, int col) {
        String c = code(row, col);
        for (ModType type : ModType.values()) {
            if (type.toString().equals(c)) {
                return type;
            }
        }
        return null;
    }

    private int columnKey(Vector rowData) {
        // Reads the raw row Vector, because sort works on the data vector directly.
        int col = ExportField.getColumnAsInt(String.valueOf(rowData.get(COLUMN)).trim());
        return col < 0 ? Integer.MAX_VALUE : col;
    }

    private void moveRow(int from, int to) {
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
        // A pending edit is committed before the move, so it stays with its row.
        model.moveRow(from, from, to);
        select(to);
    }

    private void select(int row) {
        // Scrolls the selected row into view as well.
        getSelectionModel().setSelectionInterval(row, row);
        scrollRectToVisible(getCellRect(row, 0, true));
    }

    private static String[] items(ModType[] types) {
        String[] items = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            items[i] = typeItem(types[i]);
        }
        return items;
    }

    static String opItem(ModOp op) {
        if (op == null) {
            return "";
        }
        switch (op) {
        case KEY:
            return op + SEP + "Key";
        case INSERT:
            return op + SEP + "Insert and fill";
        // Any op other than KEY and INSERT is shown as Fill.
        default:
            return op + SEP + "Fill";
        }
    }

    static String typeItem(ModType type) {
        if (type == null) {
            return "";
        }
        String desc;
        switch (type) {
        case VALUE: desc = "Value"; break;
        case CONCEPT_NAME: desc = "Concept Name"; break;
        case CONCEPT_STATUS: desc = "Status"; break;
        case CONCEPT_CODE: desc = "Concept Code"; break;
        case CONCEPT_ID: desc = "Concept Id"; break;
        case PREFERRED_NAME: desc = "Preferred Name"; break;
        case RESOLVED_NAME: desc = "Resolved Name"; break;
        case SYNONYM: desc = "Synonym"; break;
        case PROPERTY: desc = "Property"; break;
        case ASSOCIATION: desc = "Association"; break;
        case INV_ASSOCIATION: desc = "Inverse Association"; break;
        case ROLE: desc = "Role"; break;
        case INV_ROLE: desc = "Inverse Role"; break;
        case DEF_CONCEPT: desc = "Defining Concept"; break;
        case DEF_ROLE: desc = "Defining Role"; break;
        case SUPERCONCEPT: desc = "Superconcept"; break;
        case SUBCONCEPT: desc = "Subconcept"; break;
        case PROP_QUALIFIER: desc = "Property Qualifier"; break;
        // ASSN_QUALIFIER and any type not listed above land here.
        default: desc = "Association Qualifier"; break;
        }
        return type + SEP + desc;
    }
}
