/*
 * Edits the namespace name parameter of an import value. The name comes either from a field
 * number, with an optional blank flag, or from a literal picked from the namespace list. When
 * nsPanel is true, the list begins with a placeholder entry that is stored as an empty string.
 * loadParmFields turns an empty literal into that placeholder, and unloadParmFields turns it back.
 * Only the filters panel accompanies the source panel.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;
import com.eltelor.modules.dts.editor.importwizard.ImportWizardUtils;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;

import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ChangeListener;

/**
 * Panel to set parameters for Namespace Type.
 */
public class NamespaceEditPanel extends AbstractEditPanel
							implements ActionListener, ChangeListener {
	private static final boolean debug = false;

	/*
	 *	PANEL LAYOUT
 	 */

	private static final String DEFAULT_NAMESPACE = "(Import Namespace)";

    /*
     *	CONSTRUCTORS
     */

	/**
	 * Constructor
	 */
    public NamespaceEditPanel(ImportWizardFieldTable table){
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
		return false;
	}

	protected String getPanelTitle() {
		return "Namespace Name";
	}

	protected void configurePanel(String target, boolean nsPanel) {
		// The model is built only while it is empty, so later calls keep the existing list and
		// selection.
		if (literalCombo.getModel().getSize() == 0) {
			literalCombo.setModel(new DefaultComboBoxModel<>(getNamespaceList(nsPanel)));
			literalCombo.setSelectedIndex(literalCombo.getModel().getSize() > 0 ? 0 : -1);
		}
	}

	/**
	 * With nsPanel true, a list of two names becomes three entries: DEFAULT_NAMESPACE at index 0,
	 * then the two names shifted up by one.
	 */
	private String[] getNamespaceList(boolean nsPanel) {
		String[] spaces = ImportWizardUtils.getNamespaceNames();
		if (!nsPanel) return spaces;

		String[] list = new String[spaces.length+1];
		list[0] = DEFAULT_NAMESPACE;
		for (int i=0; i<spaces.length; i++) list[i+1] = spaces[i];
		return list;
	}

	protected void fillSourcePanel() {
		addValueFromField(true);
		addInheritBox(1);
		addLiteralCombo(2, false);
		// Grouping the three source buttons leaves exactly one selected at a time.
		createButtonGroup(noValueBtn, fieldBtn, literalBtn);
	}

	/**
	 * enableFields in sourcePanel.
	 */
	protected void enableFields() {
		position.setEnabled(fieldBtn.isSelected());
		inheritBox.setEnabled(fieldBtn.isSelected());

		filters.setEnabled(fieldBtn.isSelected());

		literalCombo.setEnabled(literalBtn.isSelected());

		// Any non-literal source resets the combo to its first entry, or to no selection when the
		// list is empty.
		if (!literalBtn.isSelected()) literalCombo.setSelectedIndex(
			literalCombo.getModel().getSize() > 0 ? 0 : -1);

		if(!fieldBtn.isSelected()) {
			position.setValue(ONE);
			inheritBox.setSelected(false);
		}
	}

 	protected String validateValues() {
		String err = "";

		// A field source needs no further check here. A literal source only needs some entry, and
		// index 0 is valid because it is either the placeholder or a real namespace.
		if (!fieldBtn.isSelected()) {
			if (!literalBtn.isSelected()) {
				return "Either Field number or Literal value must be selected.";
			}
			if (literalCombo.getSelectedIndex() < 0) {
				return "Namespace must be selected.";
			}
		}

		if ((err = filters.validateValues()) != null) return err;

		return null;
	}

	/**
	 * Load parameter values into fields.
	 * @param impVal Value to be edited.
	 */
	protected String loadParmFields(ImportValue impVal) {
		String err = "";
		String str;

		if ((str = impVal.getParameter(ImportValue.Parameter.FIELD)) != null) {
			fieldBtn.setSelected(true);
			if (!impVal.isInteger(str)) {
				err += "Improper integer value for Field number.";
				position.setValue(1);
			} else {
				position.setValue(getInteger(str));
			}

			err += impVal.loadBooleanField(ImportValue.Parameter.BLANK, inheritBox, "Blank option.");

		} else if((str = impVal.getParameter(ImportValue.Parameter.LITERAL)) != null) {
				literalBtn.setSelected(true);
				// An empty literal is shown as the placeholder entry.
				literalCombo.setSelectedItem(str.equals("") ? DEFAULT_NAMESPACE : str);
		} else {
			noValueBtn.setSelected(true);
			position.setValue(ONE);
		}

		enableFields();

		err += filters.loadFilterFields(impVal);

		return err;
	}

	/**
	 * Unload parameter values from fields.
	 */
	protected void unloadParmFields(ImportValue impVal) {

		if (fieldBtn.isSelected()) {
			impVal.setParameter(ImportValue.Parameter.FIELD, position.getValue().toString());
			if (inheritBox.isSelected()) {
				impVal.setParameter(ImportValue.Parameter.BLANK);
			}
		} else {
			// This is the inverse of the load: the placeholder is stored as an empty LITERAL, and
			// any other entry is stored by its name.
			String val = (String) literalCombo.getSelectedItem();
			if (val.equals(DEFAULT_NAMESPACE)) val = "";
			impVal.setParameter(ImportValue.Parameter.LITERAL, val);
		}

		filters.unloadFilterFields(impVal);
	}
}
