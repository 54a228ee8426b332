/*
 * Edits the import parameters for a concept or term key value, with isConceptPanel choosing the
 * wording. The source is either a field number, with blank, add, delete-status, permanent-delete
 * and encode options, or a literal attribute type picked from a combo. loadParmFields copies an
 * ImportValue into the widgets and calls enableFields to match their enabled state to the chosen
 * source. validateValues checks the choices, and unloadParmFields writes them back to the
 * ImportValue. The add and two delete boxes are built by fillSourcePanel and must exist before
 * configurePanel or enableFields touch them.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * Panel to set parameters for Concept Key Type.
 */
public class KeyEditPanel extends AbstractEditPanel
							implements ActionListener, ChangeListener {
	private static final boolean debug = false;

	/*
	 *	PANEL LAYOUT
 	 */
	private JCheckBox delKeyBox;
	private JCheckBox pDelKeyBox;
    /*
     *	CONSTRUCTORS
     */
	/**
	 * Constructor
	 */
    public KeyEditPanel(ImportWizardFieldTable table){
    	super(table);
	}

	/*
	 *	OVERRIDDEN
	 */

	protected boolean showSourcePanel() {
		return true;
	}

	protected boolean showFiltersPanel() {
		return true;
	}

	protected boolean showValidatorsPanel() {
		return true;
	}

	protected String getPanelTitle() {
		String str = isConceptPanel ? "Concept" : "Term";
		return str + " Key Value";
	}

	/**
	 * Shows the inherit, add and both delete boxes only when nsPanel is true, then fills the
	 * encode combo for the concept or term case.
	 */
	protected void configurePanel(String target, boolean nsPanel) {
		setAddBoxTitle(isConceptPanel ? "Concept" : "Term");

		inheritBox.setVisible(nsPanel);
		addBox.setVisible(nsPanel);
		delKeyBox.setVisible(nsPanel);
		pDelKeyBox.setVisible(nsPanel);

		loadEncodedCombo(isConceptPanel);
	}

	protected void fillSourcePanel() {
		addValueFromField(false);
		addInheritBox(1);
		addAddBox(2, "XXX");
		// Takes rows 3 and 4, so the encoded box goes on row 5.
		addDeleteKeyBoxes(3);
		addEncodedBox(5);
	}

	protected void addDeleteKeyBoxes(int y) {
		delKeyBox = new JCheckBox("<html>Set Concept/Term status to <u>d</u>eleted.</html>");
		delKeyBox.addActionListener(this);

		pDelKeyBox = new JCheckBox("<html>Permanently delete Concept/Term.</html>");
		pDelKeyBox.addActionListener(this);

		// Each box spans two grid columns and is anchored to the west edge with the shared left
		// indent.
		sourcePanel.add(delKeyBox, new GridBagConstraints(0,y,2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,LEFT_INDENT,0,0));
		sourcePanel.add(pDelKeyBox, new GridBagConstraints(0,(y+1),2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,LEFT_INDENT,0,0));
	}

	/**
	 * enableFields in sourcePanel.
	 */
	protected void enableFields() {
		// Only Locator Field source can be blank, or added if missing.
		position.setEnabled(fieldBtn.isSelected());
		inheritBox.setEnabled(fieldBtn.isSelected());
		addBox.setEnabled(fieldBtn.isSelected());
		encodedBox.setEnabled(fieldBtn.isSelected());
		delKeyBox.setEnabled(fieldBtn.isSelected());
		pDelKeyBox.setEnabled(fieldBtn.isSelected());

		filters.setEnabled(fieldBtn.isSelected());
		validators.setEnabled(fieldBtn.isSelected());

		// Leaving the field source resets the position to ONE and clears every option, so that
		// choosing field again starts from defaults.
		if(!fieldBtn.isSelected()) {
			position.setValue(ONE);
			inheritBox.setSelected(false);
			addBox.setSelected(false);
			delKeyBox.setSelected(false);
			pDelKeyBox.setSelected(false);

			encodedBox.setSelected(false);
			// The size check guards against setSelectedIndex(0) on an empty model, which JComboBox
			// rejects with an IllegalArgumentException.
			if(encodedCombo.getModel().getSize() > 0) encodedCombo.setSelectedIndex(0);
		}
		// This is evaluated after the possible reset, so the combo is disabled whenever encoding
		// is off.
		encodedCombo.setEnabled(encodedBox.isSelected());
	}

	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		// Add, delete-status and permanent-delete act as mutually exclusive choices. For example,
		// clicking delKeyBox clears addBox and pDelKeyBox. The event is then passed to the
		// superclass for its own handling.
		if(src instanceof JRadioButton || src instanceof JCheckBox ) {
			if (src == addBox) {
				delKeyBox.setSelected(false);
				pDelKeyBox.setSelected(false);
			} else if (src == delKeyBox) {
				addBox.setSelected(false);
				pDelKeyBox.setSelected(false);
			} else if (src == pDelKeyBox) {
				addBox.setSelected(false);
				delKeyBox.setSelected(false);
			}
		}
		super.actionPerformed(ae);
	}

	/**
	 * Returns null when the values are acceptable, otherwise the first error message found.
	 */
	protected String validateValues() {
		String err = "";

		if (fieldBtn.isSelected()) {
			if (encodedBox.isSelected()) {
				// Index 0 of the encode combo counts as no choice, so a real attribute must be at
				// index 1 or above.
				if (encodedCombo.getSelectedIndex() <= 0) {
					return "Encode attribute must be selected.";
				}
			}
		} else if (literalBtn.isSelected()){
			if (literalCombo.getSelectedIndex() <= 0) {
				return "Attribute Type name must be selected.";
			}
		} else {
			return "Either Field number or Literal value must be selected.";
		}

		// The filters are checked first and then the validators, and a non-null result stops
		// further checks.
		if ((err = filters.validateValues()) != null) return err;
		if ((err = validators.validateValues()) != null) return err;

		return null;
	}

	/**
	 * Load parameter values into fields.
	 * @param impVal Value to be edited.
	 */
	protected String loadParmFields(ImportValue impVal) {
		String err = "";
		String str;

		// When FIELD is missing, it becomes field 1. The invokeLater call enables saveBtn on the
		// event thread only after the current event, including this load, has finished.
		if (impVal.getParameter(ImportValue.Parameter.FIELD) == null) {
			// Set default, then save after it shows.
			impVal.setParameter(ImportValue.Parameter.FIELD, "1");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					saveBtn.setEnabled(true);
				}
			});
		}

		if ((str = impVal.getParameter(ImportValue.Parameter.FIELD)) != null) {
			fieldBtn.setSelected(true);
			// An invalid number adds a message and falls back to position 1. Messages from all
			// checks are joined with no separator.
			if (!impVal.isInteger(str)) {
				err += "Improper integer value for Field number.";
				position.setValue(1);
			} else {
				position.setValue(getInteger(str));
			}

			err += impVal.loadBooleanField(ImportValue.Parameter.BLANK, inheritBox, "Blank option.");
			err += impVal.loadBooleanField(ImportValue.Parameter.ADD, addBox, "Add option.");
			err += impVal.loadBooleanField(ImportValue.Parameter.DELETE, delKeyBox, "Delete status option.");
			err += impVal.loadBooleanField(ImportValue.Parameter.DEL_PERM, pDelKeyBox, "Permanent delete option.");
			// A missing ENCODE parameter turns encoding off. A present one selects the combo entry
			// whose name it holds.
			if ((str = impVal.getParameter(ImportValue.Parameter.ENCODE)) == null) {
				encodedBox.setSelected(false);
			} else {
				encodedBox.setSelected(true);
				encodedCombo.setSelectedItem(str);
			}

		} else if((str = impVal.getParameter(ImportValue.Parameter.LITERAL)) != null) {
				literalBtn.setSelected(true);
				literalCombo.setSelectedItem(str);

		} else {
			noValueBtn.setSelected(true);
			position.setValue(ONE);
		}

		// This runs after the source button is set, so the enabled states and resets follow the
		// loaded source.
		enableFields();

		err += filters.loadFilterFields(impVal);
		err += validators.loadValidatorFields(impVal);

		return err;
	}

	/**
	 * Unload parameter values from fields.
	 */
	protected void unloadParmFields(ImportValue impVal) {

		// Only the options that are checked are written. Any source other than field stores the
		// literal combo's selection as LITERAL.
		if (fieldBtn.isSelected()) {
			impVal.setParameter(ImportValue.Parameter.FIELD, position.getValue().toString());
			if (inheritBox.isSelected()) {
				impVal.setParameter(ImportValue.Parameter.BLANK);
			}
			if (addBox.isSelected()) {
				impVal.setParameter(ImportValue.Parameter.ADD);
			}
			if (delKeyBox.isSelected()) {
				impVal.setParameter(ImportValue.Parameter.DELETE);
			}
			if (pDelKeyBox.isSelected()) {
				impVal.setParameter(ImportValue.Parameter.DEL_PERM);
			}
			if (encodedBox.isSelected()) {
				impVal.setParameter(ImportValue.Parameter.ENCODE, (String) encodedCombo.getSelectedItem());
			}
		} else {
			impVal.setParameter(ImportValue.Parameter.LITERAL, (String) literalCombo.getSelectedItem());
		}

		filters.unloadFilterFields(impVal);
		validators.unloadValidatorFields(impVal);
	}
}
