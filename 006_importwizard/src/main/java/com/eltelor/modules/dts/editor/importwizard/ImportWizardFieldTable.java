/*
 * Shows an import specification as a Swing table in which each import field fills a group of
 * consecutive rows, and lets the user build, edit, check and read back that specification. load
 * turns a vector of ImportField objects into row groups through insertGroup, unload walks the rows
 * in the same order to rebuild the fields, and validateFields checks the rows before they are
 * used. Every row carries a hidden RowObj in model column 0 that records its field type, its
 * component and the editors for the Attribute and Component columns, and the Group class uses it
 * to find the bounds of the group around any row. Selection is widened to whole groups and
 * reported to this table's own listeners, single clicks move a row's editors into the shared
 * columns, and double clicks on the Parameters column open an edit panel. Property type names are
 * fetched once, on a background thread, after the first load.
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.modules.dts.editor.importwizard.beans.ImportField;
import com.eltelor.modules.dts.editor.importwizard.dtsimport.DTSImport;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportFieldQualifier;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;
import com.eltelor.modules.dts.editor.importwizard.panels.AbstractEditPanel;
import com.eltelor.modules.dts.editor.importwizard.panels.ActionEditPanel;
import com.eltelor.modules.dts.editor.importwizard.panels.KeyEditPanel;
import com.eltelor.modules.dts.editor.importwizard.panels.ModifierEditPanel;
import com.eltelor.modules.dts.editor.importwizard.panels.NamespaceEditPanel;
import com.eltelor.modules.dts.editor.importwizard.panels.PreferredEditPanel;
import com.eltelor.modules.dts.editor.importwizard.panels.PrimitiveEditPanel;
import com.eltelor.modules.dts.editor.importwizard.panels.ProgressDialog;
import com.eltelor.modules.dts.editor.importwizard.panels.RowFilterEditPanel;
import com.eltelor.modules.dts.editor.importwizard.panels.StatusEditPanel;
import com.eltelor.modules.dts.editor.importwizard.panels.TypeEditPanel;
import com.eltelor.modules.dts.editor.importwizard.panels.ValueEditPanel;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * ImportWizardFieldTable is the panel that shows the importDialog field attributes and allows editing.
 */
public class ImportWizardFieldTable extends JTable
{
    /**
     * Choices for the key row's Attribute combo. The first entry is the SELECT_KEY placeholder;
     * FieldTableModel.setValueAt ignores a pick of it, so a placeholder row can only be replaced
     * by a real key type.
     */
    private static final String[] KEY_SELECT_ARRAY =
        { ImportField.Type.SELECT_KEY.toString(), ImportField.Type.CONCEPT_KEY.toString(),
                ImportField.Type.TERM_KEY.toString() };

    /**
     * Attribute choices used when the key is not TERM_KEY and ImportWizardUtils.isOntylog reports
     * false for the current target; setKeyType picks between this list and the two below.
     */
    private static final String[] CON_ATTR_ARRAY =
        { ImportField.Type.SELECT_ATTRIBUTE.toString(), ImportField.Type.ACTION.toString(),
                ImportField.Type.NAME.toString(), ImportField.Type.CODE.toString(), ImportField.Type.ID.toString(),
                ImportField.Type.STATUS.toString(), ImportField.Type.SYNONYM.toString(),
                ImportField.Type.PROPERTY.toString(), ImportField.Type.ASSOCIATION.toString(), ImportField.Type.ROW_FILTER.toString() };

    /**
     * Concept attribute choices for targets that ImportWizardUtils.isOntylog accepts; they add
     * PRIMITIVE, DEF_CONCEPT and DEF_ROLE to the plain concept list.
     */
    private static final String[] CON_ONTY_ATTR_ARRAY =
        { ImportField.Type.SELECT_ATTRIBUTE.toString(), ImportField.Type.ACTION.toString(),
                ImportField.Type.NAME.toString(), ImportField.Type.CODE.toString(), ImportField.Type.ID.toString(),
                ImportField.Type.STATUS.toString(), ImportField.Type.PRIMITIVE.toString(),
                ImportField.Type.DEF_CONCEPT.toString(), ImportField.Type.SYNONYM.toString(),
                ImportField.Type.PROPERTY.toString(), ImportField.Type.ASSOCIATION.toString(),
                ImportField.Type.DEF_ROLE.toString(), ImportField.Type.ROW_FILTER.toString() };

    /**
     * Attribute choices used once the key row holds TERM_KEY.
     */
    private static final String[] TERM_ATTR_ARRAY =
        { ImportField.Type.SELECT_ATTRIBUTE.toString(), ImportField.Type.ACTION.toString(),
                ImportField.Type.NAME.toString(), ImportField.Type.CODE.toString(), ImportField.Type.ID.toString(),
                ImportField.Type.STATUS.toString(), ImportField.Type.PROPERTY.toString(),
                ImportField.Type.ASSOCIATION.toString(), ImportField.Type.ROW_FILTER.toString() };

    /**
     * Text shown in the Component column of a DEF_ROLE group row. Choosing NO_GROUP clears that
     * row's parameters, and rows showing it are passed over by validation, by validateParameters
     * and by the double-click dialog.
     */
    private static final String NO_GROUP = "No Group";
    private static final String GROUP = "Group";
    private static final String[] GROUP_ARRAY =
        { NO_GROUP, GROUP };

    /**
     * Text shown in the Component column of a SYNONYM preferred row; NO_PREF_STR clears the
     * parameters and exempts the row from parameter checks and the dialog, just as NO_GROUP does
     * for role groups.
     */
    private static final String NO_PREF_STR = "No Pref";
    private static final String PREF_STR = "Pref";
    private static final String[] PREF_ARRAY =
        { NO_PREF_STR, PREF_STR };

    /**
     * Holds four model columns: 0 is the RowObj, 1 the attribute label, 2 the component text and 3
     * the parameter string. Only columns 1 to 3 are added to the column model, so the RowObj is
     * never displayed.
     */
    private FieldTableModel model;
    /**
     * Choices come from ImportWizardUtils.getRoleModifiers for the current target; setKeyType
     * replaces the combo model, and until then it holds no items.
     */
    private JComboBox<String> roleModCombo;
    private JComboBox<String> roleGroupCombo;
    private JComboBox<String> prefCombo;

    /**
     * Edit panels opened by a double click on the Parameters column. They are created in a later
     * event-queue task scheduled by the constructor, so they stay null until that task has run.
     */
    private AbstractEditPanel actionDialog;
    private AbstractEditPanel statusDialog;
    private AbstractEditPanel modifierDialog;
    private AbstractEditPanel keyDialog;
    private AbstractEditPanel valueDialog;
    private AbstractEditPanel spaceDialog;
    private AbstractEditPanel typeDialog;
    private AbstractEditPanel primitiveDialog;
    private AbstractEditPanel prefDialog;
    private AbstractEditPanel rowFilterDialog;

    private DefaultCellEditor keyTypeEditor;
    private DefaultCellEditor conAttrEditor;
    private DefaultCellEditor conExtAttrEditor;
    private DefaultCellEditor termAttrEditor;
    /**
     * The attribute editor in force for new rows; setKeyType points it at the concept, ontylog or
     * term editor, and insertGroup and newRow hand it to each row whose label can be changed.
     */
    private DefaultCellEditor attrEditor;
    private DefaultCellEditor roleGroupEditor;
    private DefaultCellEditor roleModEditor;
    private DefaultCellEditor prefEditor;

    /**
     * View columns for model columns 1 to 3 only. View index 0 is therefore the Attribute column
     * and view index 1 the Component column, which is why editors are installed through
     * getColumn(0) and getColumn(1).
     */
    private DefaultTableColumnModel columns;

    /**
     * Empty arrays until the background load in loadEncodedAttributes succeeds;
     * getEncodedAttrNames hands out whichever arrays are stored at the time.
     */
    private String[] encodedConceptAttrNames;
    private String[] encodedTermAttrNames;
    /**
     * Set only by a load that was not canceled; while it is false, single clicks do not install
     * editors and each load() call tries the fetch again.
     */
    private boolean encodedsLoaded;

    private final static boolean debug = false;

    /**
     * Replaced in the constructor by the real minimum and maximum widths, indexed by model column.
     */
    private int[] minSizes =
        new int[4];
    private int[] maxSizes =
        new int[4];

    /**
     * Indexed by model column; entry 0 is empty because column 0 has no view column.
     */
    private String[] columnNames =
        { "", "Attribute", "Component", "Parameters" };

    /**
     * Indexed by model column index, as the header's getToolTipText maps the mouse position to a
     * model index before it looks up the tip.
     */
    protected String[] columnToolTips =
        { "", "Double click to select DTS Attribute.", "Attribute component (read only).",
                "Double click to edit parameters for element component." };

    private String[] emptyArray =
        new String[0];
    /**
     * Stored only; no member shown here reads it.
     */
    private JComponent parent;
    /**
     * Target type name passed to ImportWizardUtils and to the edit panels; it holds "@" until the
     * first load() replaces it.
     */
    private String currentTarget = "@";
    /**
     * Type of the key row, set by setKeyType. isFieldSelected tests it for SELECT_KEY, and the
     * mouse handler treats CONCEPT_KEY as a concept import when it opens a dialog.
     */
    private ImportField.Type currentType = null;
    /**
     * When true, groups start as SELECT_KEY and SELECT_ATTRIBUTE placeholder rows that the user
     * turns into real types through the combo editors; when false, newRow inserts a CONCEPT_KEY
     * group at row 0 and MODIFIER groups after it.
     */
    private boolean nsType;

    /**
     * Scratch row reused by addRow. DefaultTableModel.insertRow converts the array into a new row
     * vector, so the array can be refilled on every call.
     */
    Object[] temp =
        new Object[4];

    // listeners
    Vector<ListSelectionListener> listeners;

    /**
     * Constructor
     * @param parent the parent component.
     */
    public ImportWizardFieldTable(JComponent parent)
    {
        // The column model is built by hand so that model column 0, which holds the RowObj, gets
        // no view column; each visible column takes its header text and width limits from the
        // arrays above.
        this.parent = parent;
        minSizes = new int[]
            { 0, 150, 100, 200 };
        maxSizes = new int[]
            { 0, 200, 200, 999 };
        model = new FieldTableModel(0, 4);
        setModel(model);
        columns = new DefaultTableColumnModel();
        for (int i = 1; i < 4; i++)
        {
            TableColumn col = new TableColumn(i);
            col.setHeaderValue(columnNames[i]);
            col.setMaxWidth(maxSizes[i]);
            col.setMinWidth(minSizes[i]);
            columns.addColumn(col);
        }
        setColumnModel(columns);
        sizeColumnsToFit(2);
        //
        // install tool tips
        //
        JTableHeader header = new JTableHeader(getColumnModel()) {
            // Maps the mouse x position to a view column, converts that to a model index and
            // returns the matching entry of columnToolTips.
            public String getToolTipText(MouseEvent e) {
                java.awt.Point p = e.getPoint();
                int index = columnModel.getColumnIndexAtX(p.x);
                int realIndex = columnModel.getColumn(index).getModelIndex();
                return columnToolTips[realIndex];
            }
        };
        setTableHeader(header);
        //
        // install mouse listeners
        //
        addMouseListener(new MouseHandler());
        //
        // install row listener
        //
        setRowSelectionAllowed(true);
        // Rows are selected as whole units; SelectionHandler then widens any selection to the full
        // group of the first selected row.
        setColumnSelectionAllowed(false);
        setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        ListSelectionModel lsModel = getSelectionModel();
        // This internal handler keeps selections aligned to row groups and forwards the group
        // bounds to the listeners added through addListSelectionListener.
        lsModel.addListSelectionListener(new SelectionHandler());
        //
        // set grid
        //
        setShowGrid(true);
        //
        // role modifier editor
        //
        roleModCombo = new JComboBox<>(emptyArray);
        roleModCombo.setEditable(false);
        roleModCombo.setMaximumRowCount(15);
        // Each editor starts only on a double click, so the single click before it can first
        // install the clicked row's editor on its column in MouseHandler.
        roleModEditor = new DefaultCellEditor(roleModCombo);
        roleModEditor.setClickCountToStart(2);
        //
        // role groups editor
        //
        roleGroupCombo = new JComboBox<>(GROUP_ARRAY);
        roleGroupEditor = new DefaultCellEditor(roleGroupCombo);
        roleGroupEditor.setClickCountToStart(2);
        //
        // preferred term
        //
        prefCombo = new JComboBox<>(PREF_ARRAY);
        prefCombo.setEditable(false);
        prefEditor = new DefaultCellEditor(prefCombo);
        prefEditor.setClickCountToStart(2);
        //
        // key type name editor
        //
        JComboBox<String> keyCombo = new JComboBox<>(KEY_SELECT_ARRAY);
        keyCombo.setEditable(false);
        keyTypeEditor = new DefaultCellEditor(keyCombo);
        keyTypeEditor.setClickCountToStart(2);
        //
        // con type name editor import - concept
        //
        JComboBox<String> conAttrCombo = new JComboBox<>(CON_ATTR_ARRAY);
        conAttrCombo.setEditable(false);
        conAttrEditor = new DefaultCellEditor(conAttrCombo);
        conAttrEditor.setClickCountToStart(2);
        //
        // con type name editor import - ontylog
        //
        JComboBox<String> conOntyAttrCombo = new JComboBox<>(CON_ONTY_ATTR_ARRAY);
        conOntyAttrCombo.setEditable(false);
        conExtAttrEditor = new DefaultCellEditor(conOntyAttrCombo);
        conExtAttrEditor.setClickCountToStart(2);
        //
        // term type name editor
        //
        JComboBox<String> termAttrCombo = new JComboBox<>(TERM_ATTR_ARRAY);
        termAttrCombo.setEditable(false);
        termAttrEditor = new DefaultCellEditor(termAttrCombo);
        termAttrEditor.setClickCountToStart(2);
        //
        // done later
        //
        encodedsLoaded = false;
        // The edit panels are built in a later event-queue task; until it runs their fields are
        // null, and a double click then writes the unchanged parameter value back.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run() {
                actionDialog = new ActionEditPanel(ImportWizardFieldTable.this);
                statusDialog = new StatusEditPanel(ImportWizardFieldTable.this);
                keyDialog = new KeyEditPanel(ImportWizardFieldTable.this);
                modifierDialog = new ModifierEditPanel(ImportWizardFieldTable.this);
                typeDialog = new TypeEditPanel(ImportWizardFieldTable.this);
                spaceDialog = new NamespaceEditPanel(ImportWizardFieldTable.this);
                valueDialog = new ValueEditPanel(ImportWizardFieldTable.this);
                prefDialog = new PreferredEditPanel(ImportWizardFieldTable.this);
                primitiveDialog = new PrimitiveEditPanel(ImportWizardFieldTable.this);
                rowFilterDialog = new RowFilterEditPanel(ImportWizardFieldTable.this);
            }
        });
    }

    /**
     * Get the encoded attribute names for property types.
     * @param consModel Import model is concepts.
     * @return String [] list of possible property type names.
     */
    public String[] getEncodedAttrNames(boolean consModel)
    {
        // Returns the arrays filled by loadEncodedAttributes; before that load succeeds both are
        // empty.
        return (consModel ? encodedConceptAttrNames : encodedTermAttrNames);
    }

    /**
     * Check for selected field type.
     * @return boolean true if an attribute field is selected and a 
     *                 selected item has been made.
     */
    public boolean isFieldSelected()
    {
        // True when the key row holds a real key type and the first selected row is not a
        // qualifier row. It does not check that any row is selected: with no selection it still
        // returns true once a key type has been chosen.
        return (currentType != ImportField.Type.SELECT_KEY && !isQualifierSelected());
    }

    /**
     * Check for selection of a qualified item.
     * @return boolean true if item can contain a qualifier
     */
    public boolean isQualifiedItemSelected()
    {
        // Tests only the first selected row. SelectionHandler widens a selection to its group, so
        // any row of a PROPERTY or ASSOCIATION group, qualifier rows included, counts.
        int[] rows = getSelectedRows();
        if (rows.length == 0)
            return (false);
        RowObj robj = (RowObj)model.getValueAt(rows[0], 0);
        if (robj.type == ImportField.Type.PROPERTY || robj.type == ImportField.Type.ASSOCIATION)
            return (true);
        return (false);
    }

    /**
     * Is the qualifier selected.
     * @return boolean true if the selected row contains a qualifier type
     */
    public boolean isQualifierSelected()
    {
        // True when the first selected row is a qualifier type row; for a qualifier pair the
        // selection starts on that row.
        int[] rows = getSelectedRows();
        if (rows.length == 0)
            return (false);
        RowObj robj = (RowObj)model.getValueAt(rows[0], 0);
        if (robj.comp == Component.QUALIFIER_TYPE)
            return (true);
        return (false);
    }

    /**
     * Load the attribute fields for a given concept/term type and subset
     * @param attrs Vector of field attributes specified in panel
     * @param target String target type name
     * @param nsType boolean true if namespace dependent type
     */
    public void load(Vector<ImportField> attrs, String target, boolean nsType)
    {
        // An empty target disables the table and leaves it with no rows; any other target rebuilds
        // the rows from attrs.
        currentTarget = target;
        this.nsType = nsType;
        setEnabled(!target.equals(""));
        //
        // clear old list if edit is in progress
        //
        if (isEditing())
        {
            // Editing is canceled before the rows are cleared, so an open editor does not write
            // its value into a row that no longer exists.
            getCellEditor().cancelCellEditing();
        }
        model.setRowCount(0);
        //
        // enter a new list
        //
        if (!target.equals(""))
        {
            if (attrs.size() != 0)
            {
                // The first field is taken as the key, so setKeyType chooses the attribute editor
                // before the remaining groups are added. The model is empty at this point, so the
                // row truncation inside setKeyType removes nothing.
                ImportField field = attrs.get(0);
                setKeyType(field.getType());
                for (int n = 0; n < attrs.size(); n++)
                {
                    field = attrs.elementAt(n);
                    // A row of -1 makes insertGroup append, so the groups appear in the same order
                    // as attrs and unload can read them back in that order.
                    insertGroup(field, -1);
                }
            }
            else
            {
                // With no saved fields, a namespace-dependent target starts from the SELECT_KEY
                // placeholder row and any other target from a CONCEPT_KEY group of two rows.
                setKeyType(nsType ? ImportField.Type.SELECT_KEY : ImportField.Type.CONCEPT_KEY);
                newRow(0);
            }
            clearSelection();
        }
        scrollRowToVisible(0);
        //
        // load attribute names
        //
        loadEncodedAttributes();
    }

    /**
     * Load encoded attributes names
     */
    private void loadEncodedAttributes()
    {
        // Runs at most once successfully. The empty arrays set next are what callers see while the
        // fetch is running or after it was canceled.
        if (encodedsLoaded)
            return;
        encodedConceptAttrNames = new String[0];
        encodedTermAttrNames = new String[0];
        //
        // cancel option
        //
        final ProgressDialog pd =
            new ProgressDialog(SwingUtilities.getWindowAncestor(this), "Import Wizard", "Loading Attribute Types ...");
        // The fetch runs off the event thread while the progress dialog is shown. If the user
        // cancels, nothing is fetched and encodedsLoaded stays false, so the next load() starts a
        // new attempt; in every case the dialog is disposed.
        Thread thread = new Thread()
        {
            public void run() {
                yield();
                pd.showProgress();
                if (!pd.isCanceled())
                {
                    encodedConceptAttrNames = getEncodedTypeNames(true);
                    encodedTermAttrNames = getEncodedTypeNames(false);
                    encodedsLoaded = true;
                }
                pd.dispose();
            }
        };
        thread.start();
    }

    /**
     * Get encoded type names.
     * @param isConcept boolean is concept type
     */
    private String[] getEncodedTypeNames(boolean isConcept)
    {
        // Builds the list shown for property types: slot 0 holds the prompt, slots 1 and 2 the
        // code and id names for the concept or term case, and the remaining slots hold types from
        // index 1 on, so types[0] is dropped. With four types the result has six entries: prompt,
        // code, id, types[1], types[2], types[3]. types must hold at least one entry, or the copy
        // length is negative.
        String[] types = ImportWizardUtils.getAttributeTypes("", ImportField.Type.PROPERTY, isConcept);
        String[] names = new String[types.length+2];
        //
        // add option name, concept code, and id
        //
        names[0] = "Select Attribute name";
        names[1] = (isConcept ? DTSImport.CONCEPT_CODE_NAME : DTSImport.TERM_CODE_NAME);
        names[2] = (isConcept ? DTSImport.CONCEPT_ID_NAME : DTSImport.TERM_ID_NAME);
        System.arraycopy(types, 1, names, 3, types.length-1);
        return (names);
    }

    /**
     * Set the field target type.
     * @param type ImportField type.
     */
    private void setKeyType(ImportField.Type type)
    {
        // For a real key in namespace-dependent mode, the attribute editor follows the key:
        // TERM_KEY selects the term list, an ontylog target the extended concept list, and any
        // other target the plain concept list. The role modifier choices are reloaded for the
        // target, and every row after the first two is removed, leaving only the key row and its
        // namespace row, because attributes chosen under the previous key may not be valid under
        // the new one.
        if (type != ImportField.Type.SELECT_KEY && nsType)
        {
            attrEditor =
                (type == ImportField.Type.TERM_KEY ? termAttrEditor : (ImportWizardUtils
                        .isOntylog(currentTarget) ? conExtAttrEditor : conAttrEditor));
            roleModCombo.setModel(new DefaultComboBoxModel<>(ImportWizardUtils.getRoleModifiers(currentTarget)));
            int n = 2;
            while (n < model.getRowCount())
            {
                model.removeRow(n);
            }
        }
        // Recorded in every case, including SELECT_KEY and non-namespace mode, where the editors
        // and rows are left alone.
        currentType = type;
    }

    /**
     * Add a new qualifier.
     * @return int row added
     */
    int addQualifier()
    {
        // Needs a non-empty selection. The new pair goes directly after the last selected row;
        // since selections are widened to whole groups, that places it after the group's existing
        // qualifiers. Example: a property group selected on rows 3 and 4 gets a qualifier type row
        // at 5 and a value row at 6, and 6 is returned.
        int[] rows = getSelectedRows();
        int row = rows[rows.length - 1] + 1;
        // The qualifier rows take the field type of the selected group, which is what lets Group
        // and unload treat them as part of that property or association.
        RowObj robj = (RowObj)model.getValueAt(rows[0], 0);
        ImportField.Type type = robj.type;
        addRow(row, new RowObj(type, Component.QUALIFIER_TYPE, null, null), "", "Qualifier Type", "");
        row++;
        addRow(row, new RowObj(type, Component.QUALIFIER_VALUE, null, null), "", "Qualifier Value", "");
        scrollRowToVisible(row);
        return (row);
    }

    /**
     * Remove the selected qualifier.
     * @param row int selected row 
     */
    void removeQualifier(int row)
    {
        // Group treats a qualifier type or value row as a two-row group, so only that qualifier
        // pair is removed and the surrounding property or association stays.
        removeGroup(row);
    }

    /**
     * Add a new attribute row.
     * @param row int row
     */
    void newRow(int row)
    {
        // In namespace-dependent mode row 0 must be the first row of an empty table, and a key
        // placeholder added over existing rows is reported on standard output with a stack trace
        // but is still inserted. Other rows get a SELECT_ATTRIBUTE placeholder that uses the
        // current attribute editor.
        if (nsType)
        {
            if (row == 0 && getRowCount() > 0)
            { // error
                System.out.println("ImportWizardFieldTable.adding SELECT key with table content");
                Thread.dumpStack();
            }
            if (row == 0)
            {
                addRow(row, new RowObj(ImportField.Type.SELECT_KEY, null, keyTypeEditor, null),
                        ImportField.Type.SELECT_KEY.toString(), "", "");
            }
            else
            {
                addRow(row, new RowObj(ImportField.Type.SELECT_ATTRIBUTE, null, attrEditor, null),
                        ImportField.Type.SELECT_ATTRIBUTE.toString(), "", "");
            }
        }
        else
        {
            // Without namespace dependence no placeholder rows exist: row 0 becomes a CONCEPT_KEY
            // group and any later row a MODIFIER group.
            if (row == 0)
            {
                insertGroup(new ImportField(ImportField.Type.CONCEPT_KEY), 0);
            }
            else
            {
                insertGroup(new ImportField(ImportField.Type.MODIFIER), row);
            }
        }
        scrollRowToVisible(row);
    }

    /**
     * Validate the attributes
     * @return error string, zero length means no errors
     */
    String validateFields()
    {
        // Duplicate single-use attributes and a missing key or attribute choice at the top return
        // at once with one message, discarding any messages gathered so far; missing parameters
        // and the code or id check are collected into one string with a line per problem. An empty
        // result means the table passed.
        String err = "";
        boolean hasAction = false;
        boolean hasName = false;
        boolean hasCode = false;
        boolean hasId = false;
        boolean hasStatus = false;
        boolean hasPrimDef = false;
        boolean hasModifier = false;
        boolean hasFilter = false;
        if (getRowCount() == 0)
        {
            // An empty table returns a single message and skips every other check.
            return ("\nNo import specification!");
        }

        //
        // if delete then must only be 2 lines (for target)
        //
        String parmStr = (String)model.getValueAt(0, 3);
        // The key row's parameter string is searched for a slash followed by the DELETE code; with
        // delete set, only the key row and its namespace row may exist, so three or more rows
        // fail.
        if (parmStr.indexOf("/" + ImportValue.Parameter.DELETE.getCode()) >= 0 && getRowCount() > 2)
        {
            return ("\nAttributes cannot be present if Delete is specified.");
        }
        // Remembered for the final check, since code and id attributes are accepted only with the
        // ADD parameter on the key row.
        boolean isAdd = (parmStr.indexOf("/" + ImportValue.Parameter.ADD.getCode()) >= 0);
        //
        // validate remaining attributes
        //
        for (int r = 0; r < getRowCount(); r++)
        {
            // The switch keys on each row's field type, so every row of a multi-row group goes
            // through it. Single-use types are one row long, which makes a second row of the same
            // type a real second occurrence.
            RowObj robj = (RowObj)model.getValueAt(r, 0);
            switch (robj.type)
            {
                case SELECT_KEY :
                {
                    // A placeholder on row 0 means the key was never chosen. Placeholders on later
                    // rows are skipped with continue, so they are not checked for parameters
                    // either.
                    if (r == 0)
                    {
                        return ("\nNo key selection!");
                    }
                    continue;
                }
                case SELECT_ATTRIBUTE :
                {
                    if (r == 0)
                    {
                        return ("\nNo attribute selection!");
                    }
                    continue;
                }
                case ACTION :
                {
                    // Single-use attributes: the first row sets its flag and the second returns an
                    // error. The same pattern repeats for the types that follow.
                    if (hasAction)
                    {
                        return ("\nOnly one occurrence of Namespace Action is permitted.");
                    }
                    else
                    {
                        hasAction = true;
                    }
                    break;
                }
                case MODIFIER :
                {
                    if (hasModifier)
                    {
                        return ("\nOnly one occurrence of Subset Action is permitted.");
                    }
                    else
                    {
                        hasModifier = true;
                    }
                    break;
                }
                case NAME :
                {
                    if (hasName)
                    {
                        return ("\nOnly one occurrence of Concept Name is permitted.");
                    }
                    else
                    {
                        hasName = true;
                    }
                    break;
                }
                case CODE :
                {
                    if (hasCode)
                    {
                        return ("\nOnly one occurrence of Concept Code is permitted.");
                    }
                    else
                    {
                        hasCode = true;
                    }
                    break;
                }
                case ID :
                {
                    if (hasId)
                    {
                        return ("\nOnly one occurrence of Concept Id is permitted.");
                    }
                    else
                    {
                        hasId = true;
                    }
                    break;
                }
                case STATUS :
                {
                    if (hasStatus)
                    {
                        return ("\nOnly one occurrence of Concept Status is permitted.");
                    }
                    else
                    {
                        hasStatus = true;
                    }
                    break;
                }
                case PRIMITIVE :
                {
                    if (hasPrimDef)
                    {
                        return ("\nOnly one occurrence of Concept Primitive/Deined is permitted.");
                    }
                    else
                    {
                        hasPrimDef = true;
                    }
                    break;
                }
                case SYNONYM :
                {
                    // A synonym's preferred row showing NO_PREF_STR is left out of the parameter
                    // check, because choosing it clears its parameters.
                    if (robj.comp == Component.PREFERRED)
                    {
                        String grp = (String)model.getValueAt(r, 2);
                        if (grp.equals(NO_PREF_STR))
                        {
                            continue;
                        }
                    }
                    break;
                }
                case DEF_ROLE :
                {
                    if (robj.comp == Component.ROLE_MOD)
                    {
                        // The role modifier row keeps its value in the Component column rather
                        // than in the parameters, so it is matched against the full modifier list
                        // from getRoleModifiers(null), and the parameter check is skipped for it.
                        String mod = (String)model.getValueAt(r, 2);
                        boolean match = false;
                        for (String val : ImportWizardUtils.getRoleModifiers(null))
                        {
                            if (val.equals(mod))
                                match = true;
                        }
                        if (!match)
                        {
                            err += "\nInvalid Role Modifier" + getErrorLocation(robj.type, r);
                        }
                        continue;
                    }
                    if (robj.comp == Component.ROLE_GROUP)
                    {
                        String grp = (String)model.getValueAt(r, 2);
                        // A role group row showing NO_GROUP has its parameters cleared by
                        // setValueAt, so it is exempt from the parameter check.
                        if (grp.equals(NO_GROUP))
                        {
                            continue;
                        }
                    }
                    break;
                }
                case ROW_FILTER :
                {
                    // As the last case, ROW_FILTER falls out of the switch into the parameter
                    // check like the cases that end with break.
                    if (hasFilter)
                    {
                        return ("\nOnly one occurrence of Row Filter is permitted.");
                    }
                    else
                    {
                        hasFilter = true;
                    }
                }
            }
            //
            // check parameters
            //
            if (((String)model.getValueAt(r, 3)).equals(""))
            {
                // Every row that reaches this point, including namespace, value and qualifier rows
                // of multi-row groups, needs a non-empty parameter string.
                err += "\nParameter values required" + getErrorLocation(robj.type, r);
            }
            else
            {
                // validateParameters returns the empty string on every path, so a non-empty
                // parameter string is not reported here.
                String errStr = validateParameters(r, robj.comp);
                if (!errStr.equals(""))
                {
                    err += "\nParameter string error" + getErrorLocation(robj.type, r);
                }
            }
        }
        //
        // check for key add and code or id
        //
        if ((hasCode || hasId) && !isAdd)
        {
            // Example: a table with a CODE row whose key parameters lack the ADD code gets this
            // message appended to any earlier messages.
            err += "\nCode and Id attributes require Key Add parameter to be present.";
        }
        return (err);
    }

    private String getErrorLocation(ImportField.Type type, int r)
    {
        // Turns the zero-based row index into the one-based row number the user sees; row index 4
        // of type NAME gives " in row 5 (" followed by the type's string form and ").".
        return (" in row " + Integer.toString(r + 1) + " (" + type + ").");
    }

    /**
     * Validate the given row parameters
     * @param r int row index
     * @param comp Component 
     */
    String validateParameters(int r, Component comp)
    {
        String err = "";
        // Rows without a component (the placeholders), role modifier rows and rows showing
        // NO_GROUP return at once; every other row also ends with the empty string.
        if (comp == null || comp == Component.ROLE_MOD || model.getValueAt(r, 2).equals(NO_GROUP))
        {
            return (err);
        }
        // parameter strings are accepted as entered
        return (err);
    }

    /**
     * Validate a parameter string.
     * @param panel AbstractEditPanel 
     * @param parms String parameter string
     * @return String error results, empty string if no errors
     */
    private String validateParmString(AbstractEditPanel panel, String parms)
    {
        // Parses the parameter string into a fresh ImportValue, then asks the panel to load its
        // fields from that value; the two error strings are joined, so an empty result means both
        // steps succeeded.
        ImportValue impVal = new ImportValue();
        String err = "";
        err += impVal.parseParameters(parms);
        err += panel.loadParameterFields(impVal);
        return (err);
    }

    /**
     * Unload the field attributes from the table.
     * @param space namespace name
     * @return Vector of field attributes.
     */
    public Vector<ImportField> unload(String space)
    {
        // Reads the groups in the order insertGroup builds them: each case starts on a group's
        // first row and moves row forward with ++row over the rows it reads, so the loop's own
        // increment lands on the next group's first row.
        Vector<ImportField> result = new Vector<ImportField>();
        for (int row = 0; row < getRowCount(); row++)
        {
            RowObj robj = (RowObj)model.getValueAt(row, 0);
            ImportField.Type type = robj.type;
            // SELECT_ATTRIBUTE placeholders add no field. Any other type with no case below, such
            // as a SELECT_KEY placeholder, still yields a field that carries only its type.
            if (type == ImportField.Type.SELECT_ATTRIBUTE)
            {
                continue;
            }
            ImportField field = new ImportField();
            field.setType(type);
            switch (type)
            {
                case ACTION :
                case NAME :
                case CODE :
                case ID :
                case STATUS :
                case PRIMITIVE :
                case ROW_FILTER :
                {
                    field.setValueParms((String)model.getValueAt(row, 3));
                    break;
                }
                case MODIFIER :
                {
                    field.setValueParms((String)model.getValueAt(row, 3));
                    break;
                }
                case CONCEPT_KEY :
                case TERM_KEY :
                case DEF_CONCEPT :
                {
                    field.setValueParms((String)model.getValueAt(row, 3));
                    // Key and defined concept groups are two rows: the value row followed by its
                    // namespace row.
                    field.setSpaceParms((String)model.getValueAt(++row, 3));
                    break;
                }
                case SYNONYM :
                {
                    field.setTypeParms((String)model.getValueAt(row, 3));
                    // Synonym groups are three rows; the third row's parameters become the group
                    // parameters, which is the value getPreferredName tests on load.
                    field.setValueParms((String)model.getValueAt(++row, 3));
                    field.setGroupParms((String)model.getValueAt(++row, 3));
                    break;
                }
                case PROPERTY :
                {
                    field.setTypeParms((String)model.getValueAt(row, 3));
                    field.setValueParms((String)model.getValueAt(++row, 3));
                    // unloadQualifiers returns the last qualifier row consumed, or the value row
                    // when there are none, so the outer loop continues just after the group.
                    row = unloadQualifiers(field, row);
                    break;
                }
                case ASSOCIATION :
                {
                    field.setTypeParms((String)model.getValueAt(row, 3));
                    field.setValueParms((String)model.getValueAt(++row, 3));
                    field.setSpaceParms((String)model.getValueAt(++row, 3));
                    row = unloadQualifiers(field, row);
                    break;
                }
                case DEF_ROLE :
                {
                    field.setTypeParms((String)model.getValueAt(row, 3));
                    field.setValueParms((String)model.getValueAt(++row, 3));
                    field.setSpaceParms((String)model.getValueAt(++row, 3));
                    // The role modifier is read from the Component column, because the modifier
                    // combo writes there; the fifth row holds the group parameters.
                    field.setModifier((String)model.getValueAt(++row, 2));
                    field.setGroupParms((String)model.getValueAt(++row, 3));
                    break;
                }
            }
            result.addElement(field);
        }
        return (result);
    }

    /**
     * Unload qualifiers from the table.
     * @param field import field.
     * @param row int row where property or association row occurs
     * @return int row where last unloaded qualifier occurs.
     */
    private int unloadQualifiers(ImportField field, int row)
    {
        // Enters on the last fixed row of the group. Each pass reads a qualifier type row and then
        // steps to its value row. Example: a property on rows 3 and 4 with qualifiers on 5 to 8
        // and the next group on 9: entry at 4, read 5 and 6, read 7 and 8, stop at 9, return 8.
        while (++row < getRowCount())
        {
            RowObj robj = (RowObj)model.getValueAt(row, 0);
            if (robj.comp != Component.QUALIFIER_TYPE)
                break;
            ImportFieldQualifier qualifier = new ImportFieldQualifier();
            qualifier.setTypeParms((String)model.getValueAt(row++, 3));
            qualifier.setValueParms((String)model.getValueAt(row, 3));
            field.addQualifier(qualifier);
        }
        // The loop stops one row past the last qualifier, or at the row count, so one is taken off
        // to report the last row consumed.
        return (row - 1);
    }

    /**
     * Scan for qualifiers.
     * @param row int last qualified row
     * @return int last qualifier row
     */
    private int scanQualifiers(int row)
    {
        // Steps over qualifier pairs two rows at a time from the first row after a group's fixed
        // part, and returns the first row that is not a qualifier type, or the row count. Example:
        // from row 5 with pairs at 5 and 6 and at 7 and 8, it returns 9.
        while (row < model.getRowCount())
        {
            RowObj robj = (RowObj)model.getValueAt(row, 0);
            if (robj.comp != Component.QUALIFIER_TYPE)
                break;
            row += 2;
        }
        return (row);
    }

    /**
     * Insert the given attribute field.
     * @param field import field.
     * @param row int row to insert
     */
    private void insertGroup(ImportField field, int row)
    {
        // A negative row means append at the end of the table.
        if (row < 0)
            row = getRowCount();
        // Each field type maps to a fixed sequence of rows that Group, unload and validateFields
        // all depend on; changing the row count or component order of a type means changing those
        // three as well. Only a group's first row shows the type name and, for most types, gets a
        // label editor.
        ImportField.Type type = field.getType();
        String name = type.toString();
        switch (type)
        {
            case ACTION :
            {
                addRow(row, new RowObj(type, Component.ACTION, attrEditor, null), name, "Value", field.getValueParms());
                break;
            }
            case MODIFIER :
            {
                addRow(row, new RowObj(type, Component.MODIFIER, attrEditor, null), name, "Value", field
                        .getValueParms());
                break;
            }
            case CONCEPT_KEY :
            {
                // The concept key label can be changed through the key editor only in
                // namespace-dependent mode; otherwise the row has no label editor and keeps
                // CONCEPT_KEY.
                addRow(row, new RowObj(type, Component.KEY, nsType ? keyTypeEditor : null, null), name, "Name", field
                        .getValueParms());
                ++row;
                addRow(row, new RowObj(type, Component.NAMESPACE, null, null), "", "Namespace", field.getSpaceParms());
                break;
            }
            case TERM_KEY :
            {
                addRow(row, new RowObj(type, Component.KEY, keyTypeEditor, null), name, "Name", field.getValueParms());
                ++row;
                addRow(row, new RowObj(type, Component.NAMESPACE, null, null), "", "Namespace", field.getSpaceParms());
                break;
            }
            case NAME :
            {
                addRow(row, new RowObj(type, Component.VALUE, attrEditor, null), name, "Value", field.getValueParms());
                break;
            }
            case CODE :
            {
                addRow(row, new RowObj(type, Component.VALUE, attrEditor, null), name, "Value", field.getValueParms());
                break;
            }
            case ID :
            {
                addRow(row, new RowObj(type, Component.VALUE, attrEditor, null), name, "Value", field.getValueParms());
                break;
            }
            case STATUS :
            {
                addRow(row, new RowObj(type, Component.STATUS, attrEditor, null), name, "Value", field.getValueParms());
                break;
            }
            case PRIMITIVE :
            {
                addRow(row, new RowObj(type, Component.PRIMDEF, attrEditor, null), name, "Value", field
                        .getValueParms());
                break;
            }
            case DEF_CONCEPT :
            {
                addRow(row, new RowObj(type, Component.VALUE, attrEditor, null), name, "Name", field.getValueParms());
                ++row;
                addRow(row, new RowObj(type, Component.NAMESPACE, null, null), "", "Namespace", field.getSpaceParms());
                break;
            }
            case SYNONYM :
            {
                addRow(row, new RowObj(type, Component.TYPE, attrEditor, null), name, "Type", field.getTypeParms());
                ++row;
                addRow(row, new RowObj(type, Component.VALUE, null, null), "", "Term", field.getValueParms());
                ++row;
                // The preferred row's editor is on the Component column, where the Pref or No Pref
                // choice lives; getPreferredName derives the shown choice from whether the group
                // parameters are empty.
                addRow(row, new RowObj(type, Component.PREFERRED, null, prefEditor), "", getPreferredName(field), field
                        .getGroupParms());
                break;
            }
            case PROPERTY :
            {
                addRow(row, new RowObj(type, Component.TYPE, attrEditor, null), name, "Type", field.getTypeParms());
                ++row;
                addRow(row, new RowObj(type, Component.VALUE, null, null), "", "Value", field.getValueParms());
                // Saved qualifiers are added as type and value pairs after the value row, and row
                // is moved to the last one added.
                row = addQualifierRows(row, type, field);
                break;
            }
            case ASSOCIATION :
            {
                addRow(row, new RowObj(type, Component.TYPE, attrEditor, null), name, "Type", field.getTypeParms());
                ++row;
                addRow(row, new RowObj(type, Component.VALUE, null, null), "", "Name", field.getValueParms());
                ++row;
                addRow(row, new RowObj(type, Component.NAMESPACE, null, null), "", "Namespace", field.getSpaceParms());
                row = addQualifierRows(row, type, field);
                break;
            }
            case DEF_ROLE :
            {
                addRow(row, new RowObj(type, Component.TYPE, attrEditor, null), name, "Type", field.getTypeParms());
                ++row;
                addRow(row, new RowObj(type, Component.VALUE, null, null), "", "Name", field.getValueParms());
                ++row;
                addRow(row, new RowObj(type, Component.NAMESPACE, null, null), "", "Namespace", field.getSpaceParms());
                ++row;
                // The modifier row keeps its choice in the Component column and has no parameters,
                // which is why unload reads column 2 for it and validateFields checks it against
                // the modifier list.
                addRow(row, new RowObj(type, Component.ROLE_MOD, null, roleModEditor), "", getModifierName(field), "");
                ++row;
                addRow(row, new RowObj(type, Component.ROLE_GROUP, null, roleGroupEditor), "", getGroupName(field),
                        field.getGroupParms());
                break;
            }
            case ROW_FILTER :
            {
                addRow(row, new RowObj(type, Component.ROW_FILTER, attrEditor, null), name, "Value", field.getValueParms());
            }
        }
        // row points at the last row added for the group, so the whole group is scrolled into
        // view.
        scrollRowToVisible(row);
    }

    /**
     * Add qualifier rows. 
     * @param row int current row
     * @param type ImportField type.
     * @param field field source
     * @return int last used row
     */
    private int addQualifierRows(int row, ImportField.Type type, ImportField field)
    {
        // Each qualifier adds a type row then a value row, both tagged with the owning field's
        // type so that Group and unloadQualifiers recognise them. With no qualifiers the row
        // passed in is returned unchanged.
        for (ImportFieldQualifier qualifier : field.getQualifiers())
        {
            ++row;
            addRow(row, new RowObj(type, Component.QUALIFIER_TYPE, null, null), "", "Qualifier Type", qualifier
                    .getTypeParms());
            ++row;
            addRow(row, new RowObj(type, Component.QUALIFIER_VALUE, null, null), "", "Qualifier Value", qualifier
                    .getValueParms());
        }
        return (row);
    }

    /**
     * Get the source modifier name
     */
    private String getModifierName(ImportField field)
    {
        // An empty saved modifier falls back to the first entry of the role modifier combo, which
        // setKeyType fills for the current target.
        String mod = field.getModifier();
        if (mod.equals(""))
        {
            mod = roleModCombo.getItemAt(0);
        }
        return (mod);
    }

    /**
     * Get the source group flag.
     */
    private String getGroupName(ImportField field)
    {
        // Only emptiness of the group parameters matters: empty shows NO_GROUP and anything else
        // GROUP.
        String grp = field.getGroupParms();
        if (grp.equals(""))
        {
            return (NO_GROUP);
        }
        return (GROUP);
    }

    /**
     * Get the preferred term flag.
     */
    private String getPreferredName(ImportField field)
    {
        // Same test as getGroupName, applied to a synonym's group parameters.
        String pref = field.getGroupParms();
        if (pref.equals(""))
        {
            return (NO_PREF_STR);
        }
        return (PREF_STR);
    }

    /**
     * Remove row and all attributes for this row.
     */
    void removeGroup(int row)
    {
        // Removes from the last row of the group back to the first, so the indices of rows still
        // to be removed do not shift as rows go.
        Group grp = new Group(row);
        for (int r = grp.end; r >= grp.start; r--)
        {
            model.removeRow(r);
        }
    }

    /**
     * Add a row to the table.
     * @param row int row to add
     * @param obj RowObj row object
     */
    private void addRow(int row, RowObj obj, String label, String comp, String parms)
    {
        // The RowObj goes into the hidden model column 0 and the three strings into the visible
        // columns.
        temp[0] = obj;
        temp[1] = label;
        temp[2] = comp;
        temp[3] = parms;
        model.insertRow(row, temp);
        // A table column has one editor for all its rows, so a row with a label editor puts that
        // editor on the Attribute column at once; MouseHandler swaps it again whenever another row
        // is clicked.
        if (obj.editor1 != null)
        {
            columns.getColumn(0).setCellEditor(obj.editor1);
        }
    }

    /**
     * Scroll to row.
     * @param row int row to scroll to
     */
    private void scrollRowToVisible(int row)
    {
        // Example: with a row height of 16, row 3 gives a rectangle at y 48 with height 63.
        int y = row * getRowHeight();
        Rectangle newRect = new Rectangle(0, y, 1, (row + 1) * getRowHeight() - 1);
        scrollRectToVisible(newRect);
    }

    /**
     * Add a list selection listener.
     * @param al ListSelectionListener listener
     */
    public void addListSelectionListener(ListSelectionListener al)
    {
        // The list is this table's own, separate from the selection model's listeners, and is
        // created on first use.
        if (listeners == null)
        {
            listeners = new Vector<ListSelectionListener>();
        }
        listeners.addElement(al);
    }

    /**
     * Remove a list selection listener.
     * @param al ListSelectionListener listener
     */
    public void removeListSelectionListener(ListSelectionListener al)
    {
        // Does nothing if no listener was ever added.
        if (listeners != null)
        {
            listeners.removeElement(al);
        }
    }

    /**
     * Send list selection message.
     * @param first int first row
     * @param last int last row
     */
    protected void fireListSelection(int first, int last)
    {
        // The event is built once, marked as not adjusting, and passed to each listener in the
        // order they were added.
        if (listeners != null)
        {
            // first and last are row indexes, usually the bounds of a group as SelectionHandler
            // computes them.
            ListSelectionEvent lse = new ListSelectionEvent(this, first, last, false);
            for (int i = 0; i < listeners.size(); i++)
            {
                (listeners.elementAt(i)).valueChanged(lse);
            }
        }
    }

    /**
     * Decides editability from the RowObj in column 0, and turns a change of a row's type in the
     * Attribute column into the replacement of its whole row group.
     */
    class FieldTableModel extends DefaultTableModel
    {
        public FieldTableModel(int row, int col)
        {
            super(row, col);
        }

        /**
         * Determines if given cell is editable.
         */
        public boolean isCellEditable(int row, int col)
        {
            // The Attribute column is editable only on rows whose RowObj has a label editor, and
            // the Component column only on rows with a component editor. The Parameters column is
            // never edited in place; MouseHandler writes its values through setValueAt after a
            // dialog closes.
            if (col == 1)
            {
                RowObj robj = (RowObj)model.getValueAt(row, 0);
                if (robj.editor1 != null)
                    return (true);
                return (false);
            }
            else if (col == 2)
            {
                RowObj robj = (RowObj)model.getValueAt(row, 0);
                if (robj.editor2 != null)
                    return (true);
                return (false);
            }
            return (false);
        }

        /**
         * Set value at given cell.
         * @param value Object value
         * @param row int row
         * @param col int column
         */
        public void setValueAt(Object value, int row, int col)
        {
            // Choosing the type already shown does nothing.
            if (col == 1)
            {
                String typeName = (String)getValueAt(row, 1);
                if (typeName.equals((String)value))
                {
                    return;
                }
                //
                // fix key or attribute to proper type
                //
                if (value.equals(ImportField.Type.SELECT_KEY.toString())
                        || value.equals(ImportField.Type.SELECT_ATTRIBUTE.toString()))
                {
                    // Picking a placeholder entry from a combo is ignored, so a real type can
                    // never be turned back into an unchosen row.
                    return;
                }
                //
                // remove all selected lines and replace with name
                //
                clearSelection();
                // The old group is replaced by an empty group of the chosen type at the same
                // position, so parameters entered for the old type are dropped. Selection is
                // cleared first so that SelectionHandler does not work on rows that are being
                // removed.
                removeGroup(row);
                ImportField.Type type = ImportField.getTypeForName((String)value);
                insertGroup(new ImportField(type), row);
                //
                // row 0 holds the key, so update the key type
                //
                if (row == 0)
                {
                    // For namespace-dependent tables, a new key on row 0 resets the attribute
                    // editor and removes every row after the key and namespace rows.
                    setKeyType(type);
                }
                // Listeners are told about the changed row, since removing and inserting rows does
                // not go through the selection handler.
                fireListSelection(row, row);
            }
            else if (col == 2)
            {
                // Choosing No Group or No Pref clears the row's parameters first; the column 3
                // call goes straight to the default model, because only columns 1 and 2 get
                // special handling.
                RowObj robj = (RowObj)getValueAt(row, 0);
                Component comp = robj.comp;
                //
                // don't allow empty parameter with non-group
                //
                if (comp == Component.ROLE_GROUP && value.equals(NO_GROUP))
                {
                    setValueAt("", row, 3);
                }
                if (comp == Component.PREFERRED && value.equals(NO_PREF_STR))
                {
                    setValueAt("", row, 3);
                }
            }
            // For a type change this writes the chosen name into the new group's first row, which
            // insertGroup has already labelled with the same type name.
            super.setValueAt(value, row, col);
        }
    }

    /**
     * Internal group object to reference a set of related rows.
     */
    class Group
    {
        /**
         * start and end are inclusive row indexes of the group that holds the row passed to the
         * constructor; the offset of that row inside the group is worked out from its component.
         */
        int start; // row start
        int end; // row end

        Group(int row)
        {
            // The RowObj of any row in a group is enough to find the group, since every row of a
            // group carries the same field type.
            RowObj robj = (RowObj)model.getValueAt(row, 0);
            int len;
            switch (robj.type)
            {
                case ACTION :
                case MODIFIER :
                case SELECT_KEY :
                case SELECT_ATTRIBUTE :
                case STATUS :
                case PRIMITIVE :
                case NAME :
                case CODE :
                case ID :
                case ROW_FILTER :
                {
                    // One-row groups start and end on the row itself.
                    len = 1;
                    start = row;
                    break;
                }
                case SYNONYM :
                {
                    len = 3;
                    // Synonym rows run type, value, preferred. Example: with a synonym on rows 4
                    // to 6, the preferred row 6 gives an offset of 2, start 4 and end 6.
                    start = row - (robj.comp == Component.TYPE ? 0 : (robj.comp == Component.VALUE ? 1 : 2));
                    break;
                }
                case PROPERTY :
                {
                    // A qualifier row on its own marks just its two-row pair, which is what lets
                    // removeQualifier delete one qualifier without its parent.
                    if (robj.comp == Component.QUALIFIER_TYPE)
                    {
                        len = 2;
                        start = row;
                    }
                    else if (robj.comp == Component.QUALIFIER_VALUE)
                    {
                        len = 2;
                        start = row - 1;
                    }
                    else
                    {
                        // The fixed part is the type and value rows; scanQualifiers then extends
                        // the length over any following qualifier pairs. Example: a property
                        // starting at row 3 with two pairs gives scanQualifiers(5) = 9, a length
                        // of 6 and an end of 8.
                        len = 2;
                        start = row - (robj.comp == Component.TYPE ? 0 : (robj.comp == Component.VALUE ? 1 : 2));
                        //
                        // skip the qualifiers 
                        //
                        len = scanQualifiers(start + len) - start;
                    }
                    break;
                }
                case ASSOCIATION :
                {
                    if (robj.comp == Component.QUALIFIER_TYPE)
                    {
                        len = 2;
                        start = row;
                    }
                    else if (robj.comp == Component.QUALIFIER_VALUE)
                    {
                        len = 2;
                        start = row - 1;
                    }
                    else
                    {
                        // Associations have type, value and namespace rows before their
                        // qualifiers, and the length is extended over the pairs in the same way.
                        len = 3;
                        start =
                            row
                                    - (robj.comp == Component.TYPE ? 0 : robj.comp == Component.VALUE ? 1
                                            : (robj.comp == Component.NAMESPACE ? 2 : 3));
                        //
                        // skip the qualifiers 
                        //
                        len = scanQualifiers(start + len) - start;
                    }
                    break;
                }
                case DEF_ROLE :
                {
                    // Role groups run type, value, namespace, modifier and group, so the group row
                    // is at offset 4.
                    len = 5;
                    start =
                        row
                                - (robj.comp == Component.TYPE ? 0 : robj.comp == Component.VALUE ? 1
                                        : (robj.comp == Component.NAMESPACE ? 2 : robj.comp == Component.ROLE_MOD ? 3
                                                : 4));
                    break;
                }
                default :
                {
                    // Covers the two-row key and defined-concept groups: a KEY or VALUE row starts
                    // the group and a NAMESPACE row is one below its start.
                    len = 2;
                    start = row - (robj.comp == Component.VALUE || robj.comp == Component.KEY ? 0 : 1);
                }
            }
            // Example: start 4 with length 3 gives end 6.
            end = start + len - 1;
        }
    }

    /**
     * Installs a row's own editors on a single click and opens the parameter dialog on a double
     * click.
     */
    private class MouseHandler extends MouseAdapter
    {
        public void mouseClicked(MouseEvent me)
        {
            // Clicks below the last row are ignored; the view column is converted to its model
            // index before it is compared with 1, 2 or 3.
            Point pt = me.getPoint();
            int row;
            if ((row = rowAtPoint(pt)) < 0)
            {
                return;
            }
            int col = columnModel.getColumn(columnAtPoint(pt)).getModelIndex();
            RowObj robj = (RowObj)model.getValueAt(row, 0);
            // A double click also sends a single click first, so this branch runs just before
            // editing starts. Because both combo editors need two clicks to start, the editor
            // installed here is the one the double click opens.
            if (me.getClickCount() == 1)
            {
                // No editors are installed until the attribute type names have loaded.
                if (!encodedsLoaded)
                    return;
                if (col == 1)
                {
                    if (robj.editor1 != null)
                        columns.getColumn(0).setCellEditor(robj.editor1);
                }
                else if (col == 2)
                {
                    if (robj.editor2 != null)
                        columns.getColumn(1).setCellEditor(robj.editor2);
                }
            }
            else if (me.getClickCount() == 2)
            {
                // Only the Parameters column opens a dialog, and not for placeholder rows, role
                // modifier rows, or rows whose Component column shows NO_GROUP or NO_PREF_STR.
                if (col != 3 || robj.comp == null || robj.comp == Component.ROLE_MOD
                        || model.getValueAt(row, 2).equals(NO_GROUP) || model.getValueAt(row, 2).equals(NO_PREF_STR))
                {
                    return;
                }
                AbstractEditPanel dialog = null;
                String val = (String)model.getValueAt(row, 3);
                // Any key type other than CONCEPT_KEY, including a term key or the placeholder, is
                // passed to the dialog as a non-concept import.
                boolean isConcept = currentType == ImportField.Type.CONCEPT_KEY;
                switch (robj.comp)
                {
                    case KEY :
                        dialog = keyDialog;
                        break;
                    case ACTION :
                        dialog = actionDialog;
                        break;
                    case STATUS :
                        dialog = statusDialog;
                        break;
                    case MODIFIER :
                        dialog = modifierDialog;
                        break;
                    case VALUE:
                    case QUALIFIER_VALUE :
                        dialog = valueDialog;
                        break;
                    case TYPE:
                    case QUALIFIER_TYPE:
                        dialog = typeDialog;
                        break;
                    case NAMESPACE :
                        dialog = spaceDialog;
                        break;
                    case PREFERRED:
                        dialog = prefDialog;
                        break; 
                    case PRIMDEF :
                        dialog = primitiveDialog;
                        break;
                    case ROLE_GROUP:
                        dialog = valueDialog; // use the value dialog
                        break;
                    case ROW_FILTER:
                        dialog = rowFilterDialog;
                        break;
                }
                // With no panel, as before the deferred panel creation has run, the current value
                // is written back unchanged.
                if (dialog != null)
                {
                    val = dialog.showDialog(currentTarget, isConcept, nsType, robj.type, robj.comp, val);
                }
                // The value goes through FieldTableModel.setValueAt, which passes column 3
                // straight to the default model.
                model.setValueAt(val, row, 3);
            }
        }
    }

    /**
     * Keeps every selection aligned to a whole row group and passes the group bounds to this
     * table's listeners.
     */
    private class SelectionHandler implements ListSelectionListener
    {
        public void valueChanged(ListSelectionEvent lse)
        {
            // Events still marked as adjusting, as during a mouse drag, are skipped; only the
            // settled selection is handled.
            if (!lse.getValueIsAdjusting())
            {
                int[] r = getSelectedRows();
                if (r.length > 0)
                {
                    // Only the first selected row decides the group. Example: clicking the
                    // preferred row of a synonym on rows 4 to 6 selects rows 4 to 6.
                    Group grp = new Group(r[0]);
                    final int first = grp.start;
                    final int last = grp.end;
                    // The selection is widened only when it differs from the group; doing it later
                    // with invokeLater keeps the selection model from being changed while it is
                    // still notifying. The widened selection causes one more event, which then
                    // matches the group and only notifies the listeners.
                    if (r[0] != first || r[r.length - 1] != last)
                    {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                setRowSelectionInterval(first, last);
                            }
                        });
                    }
                    // Listeners get the group bounds even when the selection is about to be
                    // changed by the deferred call.
                    fireListSelection(first, last);
                }
            }
        }
    }

    /**
     * Per-row data kept in hidden model column 0: the field type, the component (null for the
     * SELECT_KEY and SELECT_ATTRIBUTE placeholders), the editor for the Attribute column and the
     * editor for the Component column.
     */
    private class RowObj
    {
        ImportField.Type type;
        Component comp;
        DefaultCellEditor editor1;
        DefaultCellEditor editor2;

        /**
         * Either editor may be null; FieldTableModel.isCellEditable treats a null editor as a
         * read-only cell in that column.
         */
        RowObj(ImportField.Type type, Component comp, DefaultCellEditor edit1, DefaultCellEditor edit2)
        {
            this.type = type;
            this.comp = comp;
            editor1 = edit1;
            editor2 = edit2;
        }
    }

    /**
     * The components of an attribute row.
     */
	public enum Component {
        /**
         * key name
         */
        KEY,
        /**
         * action
         */
        ACTION,
        /**
         * status
         */
        STATUS,
        /**
         * subset modifier
         */
        MODIFIER,
        /**
         * value
         */
        VALUE,
        /**
         * attribute type
         */
        TYPE,
        /**
         * namespace
         */
        NAMESPACE,
        /**
         * qualifier type
         */
        QUALIFIER_TYPE,
        /**
         * qualifier value
         */
        QUALIFIER_VALUE,
        /**
         * preferred term
         */
        PREFERRED,
        /**
         * primitive concept
         */
        PRIMDEF,
        /**
         * role modifier
         */
        ROLE_MOD,
        /**
         * role group
         */
        ROLE_GROUP,  
        /**
         * Row Filter
         */
        ROW_FILTER
    }
}
