/*
 * Shows the steps of an Action as rows of a three-column table model and converts between rows and
 * ActionStep lists through load and unload. Cells can be edited only while the table itself is
 * enabled, because the model's isCellEditable asks the outer table. Each method that reads, moves
 * or removes rows first calls stopEditing, so text typed into a cell but not yet committed reaches
 * the model before it is used. Both file columns use a FileCellEditor, which pairs a text field
 * with a button that opens a file chooser filtered by extension.
 */
package com.eltelor.modules.dts.editor.importmodule;

import com.eltelor.modules.dts.editor.plugin.SimpleFileFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Table of the steps of an Action: step name, import file and specification file. Every change
 * goes through the table model, so listeners hear of each edit as a TableModelEvent.
 */
public class ActionFieldTable extends JTable
{
    /**
     * The order of these names must match NAME_COL, IMPORT_COL and SPEC_COL below, since those
     * indices address the model's columns.
     */
    private static final String[] COLUMN_NAMES =
	{ "Step Name", "Import File", "Specification File" };
    private static final int NAME_COL = 0;
    private static final int IMPORT_COL = 1;
    private static final int SPEC_COL = 2;

    /**
     * Used only as the owner of the file chooser dialog; it may be null, as in the unit test, and
     * JFileChooser then opens without an owner.
     */
    private ActionPanel parent;
    private DefaultTableModel model;

    ActionFieldTable(ActionPanel parent)
    {
	this.parent = parent;
	// The model asks the outer table whether it is enabled, so enablePanel(false) locks every cell
	// without touching the model.
	model = new DefaultTableModel(COLUMN_NAMES, 0) {
	    public boolean isCellEditable(int row, int col)
	    {
		return ActionFieldTable.this.isEnabled();
	    }
	};
	setModel(model);
	setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	// This Swing client property commits an open edit when focus leaves the table, so a value
	// typed just before a button is clicked is not lost.
	putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	getColumnModel().getColumn(NAME_COL).setPreferredWidth(120);
	getColumnModel().getColumn(IMPORT_COL).setPreferredWidth(240);
	getColumnModel().getColumn(SPEC_COL).setPreferredWidth(240);
	// Each file column gets its own editor instance, each with its own extension filter and
	// description.
	getColumnModel().getColumn(IMPORT_COL).setCellEditor(
		new FileCellEditor(new String[] { "txt", "xls", "xlsx" },
				   "Import Files (*.txt, *.xls, *.xlsx)"));
	getColumnModel().getColumn(SPEC_COL).setCellEditor(
		new FileCellEditor(new String[] { "xml" },
				   "Specification Files (*.xml)"));
    }

    /**
     * Ends any edit before the rows are dropped, so the pending value is written to its row first
     * rather than being left with an editor for a row that no longer exists.
     */
    void clear()
    {
	stopEditing();
	model.setRowCount(0);
    }

    /**
     * Disabling also ends the edit and clears the selection, so up, down and delete have no row to
     * act on; enabling leaves the selection as it is.
     */
    void enablePanel(boolean b)
    {
	if (!b)
	{
	    stopEditing();
	    clearSelection();
	}
	setEnabled(b);
    }

    /**
     * Replaces every row with the given steps, in list order; a null list throws
     * NullPointerException in the for-each loop.
     */
    void load(ArrayList<ActionStep> steps)
    {
	clear();
	for (ActionStep step : steps)
	    model.addRow(new Object[] { step.getName(), step.getImportFile(),
					step.getSpecificationFile() });
    }

    /**
     * Builds new ActionStep objects from the trimmed cell text, in table order, so a cell holding
     * "  a.txt " gives "a.txt" and an empty or null cell gives "".
     */
    ArrayList<ActionStep> unload()
    {
	stopEditing();
	ArrayList<ActionStep> steps = new ArrayList<ActionStep>();
	for (int r = 0; r < model.getRowCount(); r++)
	{
	    ActionStep step = new ActionStep(getText(r, NAME_COL));
	    step.setImportFile(getText(r, IMPORT_COL));
	    step.setSpecificationFile(getText(r, SPEC_COL));
	    steps.add(step);
	}
	return steps;
    }

    /**
     * Returns "" when the steps are complete, else the messages, each starting with "\n".
     */
    String validateFields()
    {
	// An empty table returns a single message and skips the row checks; otherwise each row is
	// checked, and row numbers in the messages are 1-based.
	stopEditing();
	if (model.getRowCount() == 0)
	    return "\nThe Action has no steps.";

	String err = "";
	HashSet<String> names = new HashSet<String>();
	for (int r = 0; r < model.getRowCount(); r++)
	{
	    // Names are compared lower-cased, so rows "load" and "LOAD" give "\nStep 2: step name
	    // 'LOAD' is used twice." for the second row only; an empty name is never added to the set,
	    // so two empty names are each reported as empty, not as duplicates.
	    String name = getText(r, NAME_COL);
	    if (name.equals(""))
		err += "\nStep " + (r+1) + ": the step name is empty.";
	    else if (!names.add(name.toLowerCase()))
		err += "\nStep " + (r+1) + ": step name '" + name + "' is used twice.";
	    if (getText(r, IMPORT_COL).equals(""))
		err += "\nStep " + (r+1) + ": no import file given.";
	    if (getText(r, SPEC_COL).equals(""))
		err += "\nStep " + (r+1) + ": no specification file given.";
	}
	return err;
    }

    void up()
    {
	int row = getSelectedRow();
	// A row of 0 or less covers both no selection (-1) and the first row, which cannot move up.
	if (row <= 0)
	    return;
	stopEditing();
	// The moved row is selected again so repeated clicks keep moving the same step.
	model.moveRow(row, row, row-1);
	setRowSelectionInterval(row-1, row-1);
    }

    void down()
    {
	int row = getSelectedRow();
	// With 3 rows, a selected row 2 gives 2 >= 2 and the method returns, since the last row cannot
	// move down.
	if (row < 0 || row >= model.getRowCount()-1)
	    return;
	stopEditing();
	model.moveRow(row, row, row+1);
	setRowSelectionInterval(row+1, row+1);
    }

    /**
     * Adds an empty step below the selected one, or at the end when none is selected.
     */
    void insert()
    {
	stopEditing();
	int row = getSelectedRow();
	// With 3 rows and row 1 selected, the new row goes to index 2; with none selected it goes to
	// index 3, the end.
	row = row < 0 ? model.getRowCount() : row+1;
	model.insertRow(row, new Object[] { "", "", "" });
	setRowSelectionInterval(row, row);
    }

    void delete()
    {
	int row = getSelectedRow();
	if (row < 0)
	    return;
	stopEditing();
	model.removeRow(row);
	// After removing row 2 of 3, only 2 rows remain, so row 1 is selected; when the table is now
	// empty nothing is selected.
	if (row < model.getRowCount())
	    setRowSelectionInterval(row, row);
	else if (row > 0)
	    setRowSelectionInterval(row-1, row-1);
    }

    private String getText(int row, int col)
    {
	Object o = model.getValueAt(row, col);
	// Cells start as "" from insert or as the ActionStep values from load, and a null value is
	// read as "".
	return o == null ? "" : o.toString().trim();
    }

    private void stopEditing()
    {
	// getCellEditor is only asked while an edit is open, since there is no editor otherwise.
	if (isEditing())
	    getCellEditor().stopCellEditing();
    }

    /**
     * Edits a file path in a text field, with a button that picks the file in a file chooser.
     */
    private class FileCellEditor extends AbstractCellEditor
				 implements TableCellEditor, ActionListener
    {
	/**
	 * One panel is built per editor and reused for every cell of its column; the field is refilled
	 * each time editing starts.
	 */
	private JPanel panel;
	private JTextField field;
	private JButton browse;
	private String[] extensions;
	private String description;

	FileCellEditor(String[] extensions, String description)
	{
	    this.extensions = extensions;
	    this.description = description;
	    field = new JTextField();
	    field.setBorder(null);
	    // Enter in the text field fires an ActionEvent, which reaches actionPerformed and commits
	    // the typed path.
	    field.addActionListener(this);
	    browse = new JButton("...");
	    browse.setMargin(new Insets(0, 2, 0, 2));
	    browse.addActionListener(this);
	    panel = new JPanel(new BorderLayout());
	    panel.add(field, BorderLayout.CENTER);
	    panel.add(browse, BorderLayout.EAST);
	}

	public Object getCellEditorValue()
	{
	    return field.getText();
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
						     boolean isSelected, int row, int col)
	{
	    // A null cell value starts the field empty instead of showing the text "null".
	    field.setText(value == null ? "" : value.toString());
	    return panel;
	}

	public void actionPerformed(ActionEvent ae)
	{
	    // The chooser starts in the directory of the path already typed when that directory
	    // exists, for example "/data" for "/data/a.txt", and otherwise in the working directory.
	    if (ae.getSource() == browse)
	    {
		JFileChooser chooser = new JFileChooser();
		File f = new File(field.getText());
		if (f.getParentFile() != null && f.getParentFile().isDirectory())
		    chooser.setCurrentDirectory(f.getParentFile());
		else
		    chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
		chooser.setFileFilter(new SimpleFileFilter(extensions, description));
		// Cancelling the chooser leaves the field text unchanged; the edit is still committed
		// below either way.
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
		    field.setText(chooser.getSelectedFile().getPath());
	    }
	    // Both the Enter key and the browse button end the edit, so the field text becomes the
	    // cell value at once.
	    stopCellEditing();
	}
    }
}
