/*
 * Wizard panel where the user picks an import target and edits the table of import fields and
 * their qualifiers. The target is a writable namespace or a subset, chosen by the wizard's "type"
 * attribute. starting() fills the target combo and loads the table from the "importbean"
 * attribute. ending(2) validates the table and writes the target and fields back into that bean.
 * Combo and button events edit the table, and every selection change re-runs checkTableButtons.
 * The field target keeps the last accepted combo choice, so real changes can be told apart from
 * events fired by the code.
 */
package com.eltelor.modules.dts.editor.importwizard;

import com.eltelor.dts.apelwizard.ApelWizard;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportBean;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

///////////////////////////////////////////////////////////////////////////////
/// Panel to allow input of import fields info
///////////////////////////////////////////////////////////////////////////////
public class ImportWizardFields extends ImportWizardPanel implements ActionListener, ListSelectionListener {

	/** Prompts for the import target. */
	private static final String NAMESPACE_PROMPT = "Import to Namespace: ";
	private static final String SUBSET_PROMPT = "Import to Subset: ";

	// Targets combo box and its current selection
	private JComboBox<String> targets;		// Namespace or Subset to import to
	/**
	 * Null means no target is chosen yet; actionPerformed compares each new combo choice against
	 * this value.
	 */
	private String target;						// the selected target
	private ImportWizardFieldTable fieldTable;	// table attribute values
	private JLabel prompt;				// target name prompt
	private JButton addFieldButton;		// add buttons
	private JButton delFieldButton;		// delete buttons
	private JButton addQualButton;		// add buttons
	private JButton delQualButton;		// delete buttons
	/**
	 * True for NS_SPEC wizards; picks the prompt, the target list, the bean setter used in ending
	 * and which buttons checkTableButtons may enable.
	 */
	private boolean nsType;

	///////////////////////////////////////////////////////////////////////////
	/** Constructor - add all the fields to the panel. */
	public ImportWizardFields(ApelWizard wiz) {
		super(wiz, "Import Field Specification");
		add(" ");

		// Add the target name at the top
		JPanel spacePanel = new JPanel();
		spacePanel.setAlignmentX(0F);
		spacePanel.setLayout(new BoxLayout(spacePanel, BoxLayout.X_AXIS));
		prompt = new JLabel(" ", SwingConstants.RIGHT);
		spacePanel.add(prompt);
		targets = new JComboBox<String>();
		// The panel listens for combo changes from the start; starting() detaches this listener
		// while it fills and selects the combo, so no confirm dialog appears.
		targets.addActionListener(this);
		spacePanel.add(targets);
		spacePanel.add(Box.createHorizontalGlue());
		add(spacePanel);
		add(" ");

		// Table of attributes
		fieldTable = new ImportWizardFieldTable(this);
		// Each table selection change reaches valueChanged, which is the only path that turns
		// these buttons on.
		fieldTable.addListSelectionListener(this);
		JScrollPane attrScroll = new JScrollPane(fieldTable);
		attrScroll.setAlignmentX(0F);
		add(attrScroll);

		// add buttons
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.setAlignmentX(0F);
		addFieldButton = new JButton("Add Field");
		addFieldButton.addActionListener(this);
		// All four buttons start disabled and stay so until a row is selected.
		addFieldButton.setEnabled(false);
		buttonPanel.add(addFieldButton);
		delFieldButton = new JButton("Delete Field");
		delFieldButton.addActionListener(this);
		delFieldButton.setEnabled(false);
		buttonPanel.add(delFieldButton);
		addQualButton = new JButton("Add Qualifier");
		addQualButton.addActionListener(this);
		addQualButton.setEnabled(false);
		buttonPanel.add(addQualButton);
		delQualButton = new JButton("Delete Qualifier");
		delQualButton.addActionListener(this);
		delQualButton.setEnabled(false);
		buttonPanel.add(delQualButton);
		add(buttonPanel);
	}

	///////////////////////////////////////////////////////////////////////////
	/** Don't skip this panel. */
	public boolean showNext() { return true; }

	/** Return the next panel. */
	public String getNextPanel() { return "finishorrun"; }

	///////////////////////////////////////////////////////////////////////////
	/** Starting the panel - set the target prompt, load the table. */
	public String starting(boolean first) {

		// unhook the listener
		targets.removeActionListener(this);

		// set up the prompt
		nsType = (((ImportWizardStart.WizardType)
				getAttribute("type")) == ImportWizardStart.WizardType.NS_SPEC);

		prompt.setText(nsType ? NAMESPACE_PROMPT : SUBSET_PROMPT);
		// loadTargets resets target to null and leaves the combo with no selection.
		loadTargets();
		ImportBean bean = (ImportBean)getAttribute("importbean");

		// The name is taken from the property matching the bean's own import kind, not from
		// nsType.
		target = bean.isNamespaceImport() ? bean.getNamespace() : bean.getSubset();

		// An empty name loads an empty table and leaves nothing selected, so the read below sets
		// target to null.
		if (target.equals("") == true) {
			fieldTable.load(new Vector(), "", nsType);
			targets.setSelectedIndex(-1);
		} else {
			// A non-editable JComboBox ignores a name that is not in its list, so the selection
			// can stay empty even though the bean's fields are loaded.
			targets.setSelectedItem(target);
			fieldTable.load(bean.getFields(), target, nsType);
		}
		// target now holds exactly what the combo shows, which may be null.
		target = (String)targets.getSelectedItem();

		// start listening
		targets.addActionListener(this);

		// check buttons
		clearTableButtons();

		// try to parse the specification
		if (target != null) {
			// A non-empty result is an error text; its first character is dropped before display.
			final String err = this.fieldTable.validateFields();
			if (err.equals("") == false) {

				// show the error message
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JOptionPane.showMessageDialog(ImportWizardFields.this,
								err.substring(1) + "\n\nCorrect and re-save specification.",
								"Specification File Error", JOptionPane.ERROR_MESSAGE);
					}
				});
			}
		}

		return null;
	}

	///////////////////////////////////////////////////////////////////////////
	/** Ending the panel - unload the table after validation. */
	public boolean ending(int code) {

		// if next, unload the table
		if (code == 2) {

			// Moving forward needs a chosen target.
			if (targets.getSelectedItem() == null) {
				showErrorDialog("Specification Error", "No import target selected.");
				return false;
			}

			// validate the fields
			String err;
			// Same error rule as in starting: a non-empty text blocks the move, shown without its
			// first character.
			if (!(err = this.fieldTable.validateFields()).equals("")) {
				showErrorDialog("Specification Error", err.substring(1));
				return false;
			}

			// update the import bean
			ImportBean bean = (ImportBean)getAttribute("importbean");
			if (nsType) {
				bean.setNamespace((String)targets.getSelectedItem());
			} else {
				bean.setSubset((String)targets.getSelectedItem());
			}
			// The namespace name is passed to unload for both kinds of spec.
			bean.setFields(this.fieldTable.unload(bean.getNamespace()));
		}

		// Any code other than 2 leaves the bean untouched and lets the panel close.
		return true;
	}

	///////////////////////////////////////////////////////////////////////////////
	//  ActionListener methods
	///////////////////////////////////////////////////////////////////////////////

	/** Action performed. */
	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();

		// target change
		if (src == targets) {
			String item = (String)targets.getSelectedItem();
			if ((item == null) || (item.equals(target) == true)) {
				return;
			}
			// The popup is closed first so it does not stay open behind the modal dialog.
			targets.setPopupVisible(false);
			// The first choice after loading needs no confirmation because there is no table to
			// discard.
			if (target != null) {
				if (JOptionPane.showConfirmDialog(this,
						"Changing the import target will clear the current specification." +
						"\nAre you sure you want to continue?",
						"Confirm Target Change", JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
					targets.setSelectedItem(target);
					return;
				}
			}
			target = item;
			// A confirmed change starts an empty table for the new target.
			fieldTable.load(new Vector(), (String)targets.getSelectedItem(), nsType);
			clearTableButtons();
		}

		// add Field
		else if (src == addFieldButton) {
			// Any open cell edit is cancelled before the rows change.
			clearEditing();
			int[] rows = fieldTable.getSelectedRows();
			if (rows.length == 0) {
				return;
			}
			// The new field goes just below the last selected row; with rows 2 and 4 selected it
			// is inserted at 5.
			int row = rows[rows.length - 1] + 1;
			if (row == 0) {
				System.out.println("ImportWizardFields.adding new field row " + row);
				Thread.dumpStack();
			}
			fieldTable.newRow(row);
			// Selecting the new row moves focus to it; the buttons are then rechecked for it.
			fieldTable.getSelectionModel().setSelectionInterval(row, row);
			checkTableButtons();
		}

		// delete Field
		else if (src == delFieldButton) {
			clearEditing();
			int row = fieldTable.getSelectedRow();
			// Row 0 is never removed; checkTableButtons also keeps Delete Field disabled there.
			if (row == 0) {
				return;
			}
			// The selection is cleared before the group is removed, and the buttons are rechecked
			// afterwards.
			fieldTable.clearSelection();
			fieldTable.removeGroup(row);
			checkTableButtons();
			return;
		}

		// add Qualifier
		else if (src == addQualButton) {
			clearEditing();
			// The table picks where the qualifier goes and returns its row, which is then
			// selected.
			int row = fieldTable.addQualifier();
			fieldTable.getSelectionModel().setSelectionInterval(row, row);
		}

		// delete Qualifier
		else if (src == delQualButton) {
			clearEditing();
			int row = fieldTable.getSelectedRow();
			fieldTable.clearSelection();
			fieldTable.removeQualifier(row);
			checkTableButtons();
		}
	}

	/** Cancels any edits. */
	private void clearEditing() {
		if (fieldTable.isEditing()) {
			// cancelCellEditing drops the uncommitted cell value instead of saving it.
			fieldTable.getCellEditor().cancelCellEditing();
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	//  ListSelectionListener methods
	///////////////////////////////////////////////////////////////////////////////

	/////////////////////////////////////////////////////////////////////////////////
	/** List value changed. */
	public void valueChanged(ListSelectionEvent lse) {
		// Intermediate events during a drag are skipped; the buttons update once the selection
		// settles.
		if (lse.getValueIsAdjusting() == false) {
			checkTableButtons();
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	//  Attribute table editing methods
	///////////////////////////////////////////////////////////////////////////////

	/** Disables all table buttons. */
	private void clearTableButtons() {
		addFieldButton.setEnabled(false);
		delFieldButton.setEnabled(false);
		addQualButton.setEnabled(false);
		delQualButton.setEnabled(false);
	}

	/** Checks the state of the attribute table. */
	private void checkTableButtons() {
		int row = fieldTable.getSelectedRow();
		if (nsType) {
			addFieldButton.setEnabled((row >= 0) && (fieldTable.isFieldSelected() == true));
			// Qualifier buttons apply only to namespace specs; for subsets they keep the disabled
			// state set by clearTableButtons.
			addQualButton.setEnabled((fieldTable.isQualifiedItemSelected() == true) || (fieldTable.isQualifierSelected() == true));
			delQualButton.setEnabled(fieldTable.isQualifierSelected() == true);
		} else {
			// A subset spec allows a new field only while the table has fewer than 3 rows: at 2
			// rows Add Field is enabled, at 3 it is not.
			addFieldButton.setEnabled((row >= 0) && (fieldTable.isFieldSelected() == true) && (fieldTable.getRowCount() < 3));
		}
		// Requiring row > 0 keeps the first row from being deleted and disables the button when
		// nothing is selected (-1).
		delFieldButton.setEnabled((row > 0) && (fieldTable.isFieldSelected() == true));
	}

	///////////////////////////////////////////////////////////////////////////
	/** Load the target comboboxes. */
	private void loadTargets() {
		String[] names;
		if (nsType) {
			names = ImportWizardUtils.getWritableNamespaceNames();
		} else {
			names = ImportWizardUtils.getSubsetNames();
		}
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(names);
		// Resetting target means the next user choice counts as a first choice and needs no
		// confirmation.
		target = null;
		targets.setModel(model);
		// A DefaultComboBoxModel built from an array selects its first name, so the selection is
		// cleared explicitly.
		targets.setSelectedIndex(-1);
	}
}
