/*
 * Provides a Swing editor for named import Actions: a combo box picks an Action, a delimiter field
 * and header check box hold its settings, and an ActionFieldTable holds its ordered steps.
 * Choosing a name loads that Action from the shared ActionManager into these controls. Save
 * rebuilds an Action from the controls and hands it back to the manager, while Copy, Rename and
 * Delete go straight to the manager and then reload the name list. One modified flag drives the
 * discard prompts and the enabling of every button through checkButtons; every edit listener
 * raises it, and each load, save or reset clears it. A new Action that has not been saved exists
 * only as an entry in the combo model, tracked by newActionIdx.
 */
package com.eltelor.modules.dts.editor.importmodule;

import com.eltelor.apps.dts.editor.modules.DTSEditorModuleMgr;
import com.eltelor.apps.dts.editor.modules.DTSModuleConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ActionPanel extends JPanel
					implements DocumentListener, ActionListener
{
    /**
     * ImportManager uses this as the dialog title when it opens the panel.
     */
    static final String TITLE = "Manage Actions";

    private static final int HEIGHT = 500;
    private static final int WIDTH = 600;

    private JComboBox<String> actionCombo;
    private ActionFieldTable actionTable;
    private JCheckBox headerBox;
    private JTextField delimField;

    private JButton newBtn;

    private JButton saveBtn;
    private JButton copyBtn;
    private JButton renameBtn;
    private JButton clearBtn;
    private JButton upBtn;
    private JButton downBtn;
    private JButton cancelBtn;
    private JButton removeBtn;
    private JButton addBtn;
    private JButton deleteBtn;
    private JButton reloadBtn;

    /**
     * Name whose data is shown, or the empty string when none is shown; empty disables Copy,
     * Rename, Clear, Delete and Add. The combo listener compares against it so that reselecting
     * the loaded name is ignored.
     */
    private String selectedActionName;
    /**
     * Combo index of a new Action that is not yet saved, or -1 when there is none; while it is
     * set, loadAction builds an empty Action instead of asking the manager.
     */
    private int newActionIdx;
    /**
     * True once any field, check box or table row has changed since the last load, save or reset.
     */
    private boolean modified;

    private DTSEditorModuleMgr moduleMgr;
    private DTSModuleConfig config;




    ActionPanel(DTSEditorModuleMgr mgr, DTSModuleConfig conf)
    {
	super(new BorderLayout());
	this.moduleMgr = mgr;
	this.config = conf;

	// Points the shared ActionManager at this module's configuration before initialize fills the
	// combo from it.
	ActionManager.getInstance().setConfig(config);

	initialize();
    }

    @Override
    public void addNotify()
    {
	super.addNotify();
	// The window ancestor is only known once the panel is inside a window, so the close hook is
	// installed here; the cast requires the panel to sit in a JDialog.
	Window window = SwingUtilities.getWindowAncestor(this);
	((JDialog)window).setDefaultCloseOperation(
		JDialog.DO_NOTHING_ON_CLOSE);
	// Closing disposes the dialog only when nothing is modified or the user agrees to discard the
	// changes.
	window.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent we)
	    {
		if (isOkayToContinue(ActionPanel.this))
		    window.dispose();
	    }
	});
    }

    /**
     * Enables the chooser and the New button, but leaves the edit fields disabled and blank, and
     * resets the modified flag, until an Action is loaded.
     */
    void enablePanel(boolean b)
    {
	actionCombo.setEnabled(b);
	newBtn.setEnabled(b);
	enableFields(false);
    }

    void load(String name)
    {
	// Ignored while edits are pending; otherwise selecting the name fires the combo listener,
	// which loads it.
	if (!modified)
	    actionCombo.setSelectedItem(name);
    }

    void updateActions()
    {
	// Rebuilds the list from the manager with nothing selected; clearing selectedActionName lets a
	// later pick of the same name load again.
	actionCombo.setModel(new DefaultComboBoxModel<String>(
		ActionManager.getInstance().getActionNames()));
	actionCombo.setSelectedIndex(-1);
	selectedActionName = "";
    }

    boolean isModified()
    {
	return modified;
    }

    /**
     * Returns true without asking when nothing is modified; otherwise returns true only if the
     * user answers Yes to discarding, with comp as the dialog parent.
     */
    boolean isOkayToContinue(JComponent comp)
    {
	if (!modified)
	    return true;

	if (JOptionPane.showConfirmDialog(
			comp,
			"Action data has changed. " +
			"Are you sure you want to discard this data?",
			"Action Changed",
			JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
	{
	    return true;
	}
	else
	    return false;
    }

    private void initialize()
    {
	// The build methods create the table, the fields and every button, so clearAll, which touches
	// all of them, must run last.
	setLayout(new BorderLayout());
	add(buildSelectPanel(), BorderLayout.NORTH);
	add(buildActionPanel(), BorderLayout.CENTER);
	add(buildActionButtonPanel(), BorderLayout.SOUTH);
	setPreferredSize(new Dimension(WIDTH, HEIGHT));
	clearAll();
    }

    private JPanel buildSelectPanel()
    {
	JPanel panel = new JPanel(new GridBagLayout());
	setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

	panel.add(
		new JLabel("Import Action:"),
		new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.LINE_START,
					GridBagConstraints.NONE,
					new Insets(5, 5, 5, 2),
					2, 2));

	actionCombo = new JComboBox<String>();
	actionCombo.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		String name = (String)actionCombo.getSelectedItem();
		// A null item comes from a cleared selection and an equal name from reselecting the loaded
		// Action, so neither reloads.
		if (name == null || name.equals(selectedActionName))
		    return;

		actionCombo.hidePopup();
		if (isOkayToContinue(ActionPanel.this))
		{
		    // Any unsaved new Action is removed from the combo before the chosen one loads; if the
		    // user declines the discard, nothing loads.
		    cancelNew();
		    loadAction(name);
		}
	    }
	});
	panel.add(
		actionCombo,
		new GridBagConstraints(1, 0, 3, 1, 1.0, 0.0,
					GridBagConstraints.LINE_END,
					GridBagConstraints.HORIZONTAL,
					new Insets(5, 5, 5, 5),
					2, 2));

	newBtn = new JButton("New");
	newBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		doNew();
	    }
	});
	panel.add(
		newBtn,
		new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.LINE_END,
					GridBagConstraints.NONE,
					new Insets(5, 5, 5, 5),
					2, 2));

	return panel;
    }

    private JPanel buildActionPanel()
    {
	JPanel panel = new JPanel(new GridBagLayout());
	panel.setBorder(BorderFactory.createRaisedBevelBorder());

	panel.add(
		new JLabel("Text File Delimiter:"),
		new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.LINE_START,
					GridBagConstraints.NONE,
					new Insets(5, 10, 5, 2),
					2, 2));

	delimField = new JTextField();
	// This placeholder is blanked again when initialize ends in clearAll.
	delimField.setText("(tab)");
	delimField.getDocument().addDocumentListener(this);
	// Pins the preferred, minimum and maximum width to 30 pixels at the field's natural height.
	Dimension dim = new Dimension(30, delimField.getPreferredSize().height);
	delimField.setPreferredSize(dim);
	delimField.setMaximumSize(dim);
	delimField.setMinimumSize(dim);

	panel.add(
		delimField,
		new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.LINE_START,
					GridBagConstraints.HORIZONTAL,
					new Insets(5, 2, 5, 10),
					2, 2));

	panel.add(
		new JLabel(""),
		new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.LINE_START,
					GridBagConstraints.HORIZONTAL,
					new Insets(2, 20, 5, 5),
					2, 2));

	headerBox = new JCheckBox("Includes Header");
	// Toggling the box reaches actionPerformed below, which marks the Action modified.
	headerBox.addActionListener(this);
	panel.add(
		headerBox,
		new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.LINE_START,
					GridBagConstraints.HORIZONTAL,
					new Insets(5, 5, 5, 2),
					2, 2));

	panel.add(
		buildTablePanel(),
		new GridBagConstraints(0, 2, 4, 1, 1.0, 1.0,
					GridBagConstraints.LINE_START,
					GridBagConstraints.BOTH,
					new Insets(2, 5, 5, 5),
					2, 2));
	panel.add(
		buildEditButtonPanel(),
		new GridBagConstraints(0, 3, 4, 1, 1.0, 0.0,
					GridBagConstraints.LINE_START,
					GridBagConstraints.HORIZONTAL,
					new Insets(2, 5, 5, 5),
					2, 2));
	return panel;
    }

    private void clearAll()
    {
	// Reloads the names, empties the table and forgets any unsaved new Action; enableFields(false)
	// runs after the table clear, so the modified flag that the clear raises ends up false.
	updateActions();
	selectedActionName = "";
	actionTable.clear();
	newActionIdx = -1;
	enableFields(false);

	checkButtons();
    }

    private JComponent buildTablePanel()
    {
	actionTable = new ActionFieldTable(this);
	actionTable.getTableHeader().setReorderingAllowed(false);
	actionTable.getTableHeader().setResizingAllowed(false);
	actionTable.setAutoCreateRowSorter(false);
	actionTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
	    public void valueChanged(ListSelectionEvent lse)
	    {
		// Buttons are recomputed only once a selection change settles, not at each drag step.
		if (!lse.getValueIsAdjusting()) {
		    checkButtons();
		}
	    }
	});
	// Any table edit, including load and clear, marks the Action modified; loadAction resets the
	// flag afterwards.
	actionTable.getModel().addTableModelListener(new TableModelListener() {
	    public void tableChanged(TableModelEvent tme)
	    {
		setModified(true);
	    }
	});

	JScrollPane scroll = new JScrollPane(actionTable);
	scroll.setBorder(BorderFactory.createTitledBorder("Fields"));
	return scroll;
    }

    private JPanel buildActionButtonPanel()
    {
	JPanel panel = new JPanel();
	panel.setBorder(new EmptyBorder(5, 0, 0, 0));

	saveBtn = new JButton("Save");
	saveBtn.setToolTipText("Save this updated Action");
	saveBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		doSave();
	    }
	});
	panel.add(saveBtn);

	renameBtn = new JButton("Rename");
	renameBtn.setToolTipText("Rename this Action");
	renameBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		doRename();
	    }
	});
	panel.add(renameBtn);

	copyBtn = new JButton("Copy");
	copyBtn.setToolTipText("Copy this Action to a new Action");
	copyBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		doCopy();
	    }
	});
	panel.add(copyBtn);

	reloadBtn = new JButton("Reload");
	reloadBtn.setToolTipText("Reload this Action");
	reloadBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		doReload();
	    }
	});
	panel.add(reloadBtn);

	deleteBtn = new JButton("Delete");
	deleteBtn.setToolTipText("Delete this Action");
	deleteBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		doDelete();
	    }
	});
	panel.add(deleteBtn);

	cancelBtn = new JButton("Cancel");
	cancelBtn.setToolTipText("Cancel editing this Action");
	cancelBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		doCancel();
	    }
	});
	panel.add(cancelBtn);

	return panel;
    }

    private JPanel buildEditButtonPanel()
    {
	JPanel panel = new JPanel();

	upBtn = new JButton("Up");
	upBtn.setToolTipText("Move the selected spec up one position");
	upBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		doUp();
	    }
	});
	panel.add(upBtn);

	downBtn = new JButton("Down");
	downBtn.setToolTipText("Move the selected spec down one position");
	downBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		doDown();
	    }
	});
	panel.add(downBtn);

	addBtn = new JButton("Add");
	addBtn.setToolTipText("Add a spec to the Action");
	addBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		doAdd();
	    }
	});
	panel.add(addBtn);

	removeBtn = new JButton("Remove");
	removeBtn.setToolTipText("Remove the selected field from the Profile");
	removeBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		doRemove();
	    }
	});
	panel.add(removeBtn);

	clearBtn = new JButton("Clear");
	clearBtn.setToolTipText("Remove all the fields in this Profile");
	clearBtn.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ae)
	    {
		doClear();
	    }
	});
	panel.add(clearBtn);

	return panel;
    }

    private void enableFields(boolean b)
    {
	// Disabling also blanks the settings; setModified(false) comes after the text change because
	// that change fires the document listener, which raises the flag.
	if (!b)
	{
	    delimField.setText("");
	    headerBox.setSelected(false);
	    setModified(false);
	}

	actionTable.enablePanel(b);
	delimField.setEnabled(b);
	headerBox.setEnabled(b);
    }

    private void checkButtons()
    {
	// Copy, Rename and Delete need a stored Action (a name and no unsaved new one), and Copy and
	// Rename also need no unsaved edits; Reload needs edits on a stored Action.
	saveBtn.setEnabled(modified);
	copyBtn.setEnabled(!selectedActionName.equals("") && !modified &&
							newActionIdx < 0);
	renameBtn.setEnabled(!selectedActionName.equals("") && !modified &&
							newActionIdx < 0);
	reloadBtn.setEnabled(modified && newActionIdx < 0);
	clearBtn.setEnabled(!selectedActionName.equals(""));
	deleteBtn.setEnabled(!selectedActionName.equals("") &&
							newActionIdx < 0);
	cancelBtn.setEnabled(modified);

	// With 3 rows and row 2 selected, Up is enabled and Down is not, since 2 < 2 fails; with no
	// selection the row is -1, so Up, Down and Remove are all disabled.
	int row = actionTable.getSelectedRow();
	int len = actionTable.getRowCount();
	upBtn.setEnabled(row > 0);
	downBtn.setEnabled(row >= 0 && row < len-1);
	addBtn.setEnabled(!selectedActionName.equals(""));
	removeBtn.setEnabled(row >= 0);
    }

    /**
     * Every change of the flag goes through here, so the buttons always follow it.
     */
    private void setModified(boolean b)
    {
	modified = b;
	checkButtons();
    }

    public void actionPerformed(ActionEvent ae)
    {
	setModified(true);
    }

    /**
     * Any edit of the delimiter text counts as a modification, including setText calls from load
     * or clear.
     */
    public void changedUpdate(DocumentEvent de)
    {
	setModified(true);
    }

    public void insertUpdate(DocumentEvent de)
    {
	setModified(true);
    }

    public void removeUpdate(DocumentEvent de)
    {
	setModified(true);
    }

    private void loadAction(String name)
    {
	Action action;
	// A new Action has nothing stored yet, so it starts empty under its name.
	if (newActionIdx >= 0)
	    action = new Action(name);
	else
	    action = ActionManager.getInstance().getAction(name);

	delimField.setText(action.getDelimiter());
	headerBox.setSelected(action.getHasHeader());
	actionTable.load(action.getSteps());
	enableFields(true);
	selectedActionName = name;
	// The field and table loads above raise the flag through their listeners, so it is reset last
	// to mark the Action as unchanged.
	setModified(false);
    }

    private Action unloadAction()
    {
	// The name comes from the combo selection, which for a new Action is the inserted entry.
	Action action = new Action((String)actionCombo.getSelectedItem());
	action.setDelimiter(delimField.getText());
	action.setHasHeader(headerBox.isSelected());
	action.setSteps(actionTable.unload());
	return action;
    }

    private String validateAction()
    {
	String err = "";
	err += actionTable.validateFields();
	// Returns empty when the table reports no problem; otherwise drops the first character of the
	// table's error text.
	return err.equals("") ? "" : err.substring(1);
    }

    private void doNew()
    {
	if (!isOkayToContinue(this))
	    return;

	String name = JOptionPane.showInputDialog(
					this,
					"New Action Name:",
					"New Action",
					JOptionPane.QUESTION_MESSAGE);
	if (name == null || name.equals(""))
	    return;

	if (!isNameUnique(name, "New Profile"))
	    return;

	cancelNew();		// just in case
	// find the sorted position for the new name
	newActionIdx = 0;
	// With the items alpha and delta and the name Beta, alpha compares at or below Beta, so the
	// index moves to 1; delta compares above it, so the loop stops and Beta is inserted between
	// them.
	while (newActionIdx < actionCombo.getItemCount() &&
	       actionCombo.getItemAt(newActionIdx).compareToIgnoreCase(name) <= 0)
	{
	    newActionIdx++;
	}
	// Set before the insert and the selection so the combo listener sees the loaded name and
	// returns without prompting or loading.
	selectedActionName = name;
	((DefaultComboBoxModel<String>)actionCombo.getModel()).insertElementAt(name, newActionIdx);
	actionCombo.setSelectedIndex(newActionIdx);
	loadAction(name);
	// Raised after loadAction so a brand-new Action can be saved even with no edits.
	setModified(true);
    }

    private boolean isNameUnique(String name, String title)
    {
	// Names are compared ignoring case; on a clash a non-empty title shows an error dialog, while
	// an empty title checks silently.
	for (int i = 0; i < actionCombo.getItemCount(); i++)
	{
	    if (name.equalsIgnoreCase(actionCombo.getModel().getElementAt(i)))
	    {
	        if (!title.equals(""))
		    JOptionPane.showMessageDialog(
			this,
			"Action '" + name + "' is already present.",
			title,
			JOptionPane.ERROR_MESSAGE);

		return false;
	    }
	}
	return true;
    }

    private void cancelNew()
    {
	if (newActionIdx >= 0)
	{
	    // The flag and the index are reset before the item is removed, so any combo event the
	    // removal fires neither prompts nor re-enters this method.
	    setModified(false);
	    int idx = newActionIdx;
	    newActionIdx = -1;
	    actionCombo.removeItemAt(idx);
	}
    }

    private void doSave()
    {
	String err;
	if (!(err = validateAction()).equals(""))
	{
	    showErrorDialog("Action Error", err);
	    return;
	}

	// The pending index and modified flag are kept when saving throws.
	try {
	    ActionManager.getInstance().saveAction(unloadAction());
	} catch (Exception e) {
	    e.printStackTrace();
	    showErrorDialog("Action Save Error", e.getMessage());
	    return;
	}
	// Clears the pending index and the modified flag after a successful save.
	newActionIdx = -1;
	setModified(false);
    }

    private void doDelete()
    {
	if (JOptionPane.showConfirmDialog(
			this,
			"Are you sure you want to delete Action '" +
					selectedActionName + "'?",
			"Confirm Delete",
			JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
	{
	    try {
		// After a successful delete clearAll reloads the names; if deleting throws, the panel
		// keeps its current state.
		ActionManager.getInstance().deleteAction(selectedActionName);
		clearAll();
	    } catch (Exception e) {
		e.printStackTrace();
		showErrorDialog("Action Delete Error", e.getMessage());
	    }
	}
    }

    private void doCopy()
    {
	String name;

	name = JOptionPane.showInputDialog(
					this,
					"Copy Action '" + selectedActionName +
						"' to new Action:",
					"Copy Action",
					JOptionPane.QUESTION_MESSAGE);
	if (name == null || name.equals(""))
	    return;

	if (!isNameUnique(name, "Copy Action"))
	    return;

	cancelNew();		// just in case

	try {
	    ActionManager.getInstance().copyAction(selectedActionName, name);
	    // clearAll reloads the names so the copy is listed. Selecting it then fires the combo
	    // listener, which loads it without a prompt because clearAll left the flag false.
	    clearAll();
	    actionCombo.setSelectedItem(name);
	} catch (Exception e) {
	    e.printStackTrace();
	    showErrorDialog("Action Copy Error", e.getMessage());
	}
    }

    private void doRename()
    {
	String name;

	name = JOptionPane.showInputDialog(
					this,
					"Rename Action '" + selectedActionName +
						"' to Action:",
					"Rename Action",
					JOptionPane.QUESTION_MESSAGE);
	if (name == null || name.equals(""))
	    return;

	if (!isNameUnique(name, "Rename Action"))
	    return;

	cancelNew();		// just in case

	try {
	    ActionManager.getInstance().renameAction(selectedActionName, name);
	    // Same reload-and-select sequence as Copy, so the Action reopens under its new name.
	    clearAll();
	    actionCombo.setSelectedItem(name);
	} catch (Exception e) {
	    e.printStackTrace();
	    showErrorDialog("Action Rename Error", e.getMessage());
	}
    }

    private void doReload()
    {
	if (!isOkayToContinue(this))
	    return;

	// Rereads the stored Action and discards the edits; the button is enabled only for a stored
	// Action that has changes.
	loadAction((String)actionCombo.getSelectedItem());
    }

    private void doClear()
    {
	if (JOptionPane.showConfirmDialog(
			this,
			"Are you sure you want to remove all Action " +
			"specifications?",
			"Confirm Clear",
			JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
	{
	    // Keeps the Action selected with its delimiter and header settings and empties only its
	    // steps.
	    actionTable.clear();
	    setModified(true);
	}
    }

    private void doCancel()
    {
	if (!isOkayToContinue(this))
	    return;

	cancelNew();
	actionTable.clear();
	enableFields(false);
	selectedActionName = "";
	// A null selection makes the combo listener return early.
	actionCombo.setSelectedItem(null);
	checkButtons();
    }

    private void doUp()
    {
	// Row moves, inserts and deletes reach the table model, whose listener marks the Action
	// modified.
	actionTable.up();
    }

    private void doDown()
    {
	actionTable.down();
    }

    private void doRemove()
    {
	actionTable.delete();
    }

    private void doAdd()
    {
	actionTable.insert();
    }

    private void showErrorDialog(String title, String mess)
    {
	JOptionPane.showMessageDialog(this, mess, title,
			    JOptionPane.ERROR_MESSAGE);
    }




    //************************
    // ** Action Listeners **
    //************************

    /** List of ActionListeners **/
    private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();


    public void addActionListener(ActionListener al) {
	listeners.add(al);
    }

    public void removeActionListener(ActionListener al) {
	listeners.remove(al);
    }

    /**
     * Builds a new event with this panel as source for each registered listener, in registration
     * order.
     */
    private void fireActionEvent(int id, String mess) {
	for(ActionListener listener : listeners)
	    listener.actionPerformed(new ActionEvent(this, id, mess));
    }
}
