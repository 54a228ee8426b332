package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;

import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ChangeListener;

/**
 * This defines the basic labeled value and filters panel.  The actions(s) and filters are defined by
 * overridable methods in this class which subclasses supply.
 */
public class AbstractActionPanel extends AbstractEditPanel implements ActionListener, ChangeListener {
	
	private static final boolean debug = false;

	public AbstractActionPanel(ImportWizardFieldTable parentTable) {
		super(parentTable);
	}
	
	/**
	 * Defines the set of labels used for the action panels.
	 * Subclasses override this.
	 * @return array of labels
	 */
	protected String[] getLabels() {
		return new String[0];
	}
		
	/**
	 * Set to true if the actions should show the Get Field / Literal button with combo box
	 * @return
	 */
	protected boolean showSourcePanel() { return true; }
	
	
	/**
	 * Set to true if the actions should show the Filters
	 * @return
	 */
	protected boolean showFiltersPanel() { return true; }

	/**
	 * Set to true if the actions should show the Validators
	 * @return
	 */
	protected boolean showValidatorsPanel() { return false; }
	
	protected String getPanelTitle() {
		return "action";
	}

	/**
	 * Set to true if the action panel should show a required checkbox
	 * @return
	 */
	protected boolean showRequiredBox() {
		return false;
	}
	
	/**
	 * Set to true if the action panel should show a literal line
	 */
	protected boolean showLiteralLine() {
		return false;
	}
	
	protected void fillSourcePanel() {
		String[] labels = getLabels();
		// Row layout: the value-source line comes first. The required box, if shown, takes row 1,
		// and the action fields start on the next row. The literal combo follows the last action
		// field. For example, 3 labels with the required box put the literal combo on row 5.
		addValueFromField(showLiteralLine());
		if (showRequiredBox()) {
			addRequireBox(1);
		}
		addActionFields(showRequiredBox()?2:1, labels);
		
		if (showLiteralLine()) {
			addLiteralCombo(labels.length + (showRequiredBox()?2:1), true);
			// The literal choices are the upper-cased labels, so labels "Add" and "Drop" give ADD
			// and DROP.
			literalCombo.setModel(new DefaultComboBoxModel<String>(getActionNames()));

			// The three source buttons are grouped only when the literal line exists.
			createButtonGroup(noValueBtn, fieldBtn, literalBtn);
		}
	}

	private String[] getActionNames() {
		return getDefaultString().split(ACTION_DELIM);
	}

	
	/**
	 * Synchronize the field/literal widgets with the selected source button.
	 */
	protected void enableFields() {
				
		String[] labels = getLabels();
		
		for (int i = 0; i < labels.length; i++) {
			// actionFields is indexed by label position, so it needs at least as many entries as
			// getLabels returns.
			actionFields[i].setEnabled(fieldBtn.isSelected());
		}
		
		position.setEnabled(fieldBtn.isSelected());
		
		if (showRequiredBox()) {
			reqBox.setEnabled(fieldBtn.isSelected());
		}
		
		filters.setEnabled(fieldBtn.isSelected());
		
		if (showLiteralLine()) {
			literalCombo.setEnabled(literalBtn.isSelected());
			// When literal is not the chosen source, the combo resets to its first item, or to no
			// selection if it is empty.
			if (!literalBtn.isSelected()) { literalCombo.setSelectedIndex(literalCombo.getModel().getSize() > 0 ? 0:-1); }
		}
		if (!fieldBtn.isSelected()) {
			// A source other than field resets the field number to ONE and clears the required
			// box.
			position.setValue(ONE);
			if (showRequiredBox()) {
				reqBox.setSelected(false);
			}
		}
	}

	/**
	 * Validate the panel
	 */
	protected String validateValues() { 
				
		String[] labels = getLabels();
		
		String err = "";
		if (fieldBtn.isSelected()) {
			validateActions(labels);

		} else {
			// Without a literal line, a non-field source passes this check.
			if (showLiteralLine() && !literalBtn.isSelected()) {
				return "Either Field number or Literal value must be selected.";
			}
			if (showLiteralLine() && literalCombo.getSelectedItem() == null) {
				return "A Literal value must be selected.";
			}
		}
		
		// Validate filters and match values
		if ((err = filters.validateValues()) != null) {
			return err;
		}
					
		return null;
	}

	protected String loadParmFields(ImportValue impVal) {
		String err = "";
		String str;

		// FIELD takes precedence over LITERAL. If neither is present, the panel defaults to field
		// number ONE with the default actions.
		if ((str = impVal.getParameter(ImportValue.Parameter.FIELD)) != null) {
			fieldBtn.setSelected(true);
			// A bad integer is reported but does not stop loading; the position falls back to 1.
			if (!impVal.isInteger(str)) {
				err += "Improper integer value for Field number.";
				position.setValue(1);
			} else {
				position.setValue(getInteger(str));
			}
			loadActions(impVal, actionFields, getDefaultString());
		} else if ((str = impVal.getParameter(ImportValue.Parameter.LITERAL)) != null) {
			literalBtn.setSelected(true);
			// An empty literal is shown as no selection.
			literalCombo.setSelectedItem(str.equals("")?null:str);
		} else {
			fieldBtn.setSelected(true);
			position.setValue(ONE);
			loadActions(impVal, actionFields, getDefaultString());
		}
		
		// This runs after the source button is set, so the enabled state matches the loaded
		// source.
		enableFields();
		
		err += filters.loadFilterFields(impVal);
		return err;
	}

	protected void unloadParmFields(ImportValue impVal) {
		if (fieldBtn.isSelected()) {
			// Only one source is written: FIELD plus ACTION, or LITERAL, never both.
			impVal.setParameter(ImportValue.Parameter.FIELD, position.getValue().toString());
			impVal.setParameter(ImportValue.Parameter.ACTION, unloadActions(actionFields));
		} else {
			String val = (String)literalCombo.getSelectedItem();
			impVal.setParameter(ImportValue.Parameter.LITERAL, val);
		}
				
		filters.unloadFilterFields(impVal);
	}
	
	protected String getDefaultString() {
		String[] labels = getLabels();
		StringBuffer sb = new StringBuffer();
		
		for (int idx = 0; idx < labels.length; idx++) {
			if (idx > 0) {
				sb.append(ACTION_DELIM);
			}
			sb.append(labels[idx].toUpperCase());
		}
		
		return sb.toString();
	}

}
