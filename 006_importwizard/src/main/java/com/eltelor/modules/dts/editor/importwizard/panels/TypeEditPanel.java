/*
 * Edits the type part of one import mapping, which is the attribute type, or the qualifier type
 * when the inherited attrComp is QUALIFIER_TYPE. The type comes from one of three radio sources:
 * no value, a field number from the input, or a literal picked from a combo whose choices
 * configurePanel loads for the target. loadParmFields copies an ImportValue's parameters into the
 * widgets, then calls enableFields so enabled states and reset values match the chosen source.
 * validateValues returns null or the first error, and unloadParmFields writes the widgets back as
 * FIELD and ADD or LITERAL parameters, followed by the filter parameters.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;
import com.eltelor.modules.dts.editor.importwizard.ImportWizardUtils;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportField;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;

import javax.swing.DefaultComboBoxModel;

public class TypeEditPanel extends AbstractEditPanel {
	private static final boolean debug = false;
	
	/**
	 *  Construct panel.
	 */
	public TypeEditPanel(ImportWizardFieldTable table) {
		
		super(table);
	}
	
	protected boolean showSourcePanel() { return true; }
	
	protected boolean showFiltersPanel() { return true; }
	
	protected boolean showValidatorsPanel() { return false; }
	
	/**
	 * Builds "X Qualifier Type" for a qualifier component and "X Type" otherwise, where X is
	 * attrType's toString.
	 */
	protected String getPanelTitle() {
		
		String title = attrType.toString();
		if (attrComp == ImportWizardFieldTable.Component.QUALIFIER_TYPE) {
			title += " Qualifier";
		}
		return title + " Type";
	}
		
	protected void fillSourcePanel() {
		
		addValueFromField(true);
		addAddBox(1, "Attribute Type");
		addLiteralCombo(2, true);		
		createButtonGroup(noValueBtn, fieldBtn, literalBtn);
	}
	
	/**
	 * Qualifier components get qualifier types and all others get attribute types; either way the
	 * combo's whole model is replaced.
	 */
	protected void configurePanel(String target, boolean nsPanel) {
		
		if (attrComp == ImportWizardFieldTable.Component.QUALIFIER_TYPE) {
			
			literalCombo.setModel(new DefaultComboBoxModel(
				ImportWizardUtils.getQualifierTypes(target, attrType, isConceptPanel)));
		}
		else {
			literalCombo.setModel(new DefaultComboBoxModel(
				ImportWizardUtils.getAttributeTypes(target, attrType, isConceptPanel)));
		}
	}
	
	protected void enableFields() {

		// ======================
		// Field Source stuff
		// ======================
		position.setEnabled(fieldBtn.isSelected());
		// DEF_ROLE types never use the add option.
		if (attrType == ImportField.Type.DEF_ROLE) {
			// Cleared as well as disabled, so an ADD flag loaded for a DEF_ROLE is never written
			// back by unloadParmFields.
			addBox.setSelected(false);
			addBox.setEnabled(false);
		}
		else {
			addBox.setEnabled(fieldBtn.isSelected());
		}
		
		filters.setEnabled(fieldBtn.isSelected());
		
		// =======================
		// Literal Source stuff
		// =======================
		literalCombo.setEnabled(literalBtn.isSelected());
		if (!literalBtn.isSelected()) {
			// Falls back to the first choice, or to -1 (no selection) when the combo is empty, so
			// a literal chosen earlier is dropped when the source changes.
			literalCombo.setSelectedIndex(
				literalCombo.getModel().getSize() > 0 ? 0 : - 1);
		}
		
		// =====================
		// Reset field values
		// =====================
		if (!fieldBtn.isSelected()) {
			
			position.setValue(ONE);
			addBox.setSelected(false);
		}
	}
	
	protected String validateValues() {
		
		String err = "";
				
		// A no-value source is rejected here, so only field or literal input passes.
		if (!fieldBtn.isSelected() && !literalBtn.isSelected()) {
			
			return "Either Field number or Literal value must be selected.";
		}
		
		if (literalBtn.isSelected() && literalCombo.getSelectedItem() == null) {
			
			return "A Literal value must be selected.";
		}
		
		// =====================
		// Validate children
		// =====================
		if ((err = filters.validateValues()) != null) 
				{ return err; }

		return null;
	}
	
	protected String loadParmFields(ImportValue impVal) {
		
		String err = "";
		String value;
		
		// FIELD wins over LITERAL when both are present; with neither, the no-value button is
		// chosen and the position is reset to one.
		if ((value = impVal.getParameter(ImportValue.Parameter.FIELD)) != null) {

			fieldBtn.setSelected(true);

			if (!impVal.isInteger(value)) {
				
				err += "Improper integer value for Field number.";
				position.setValue(1);
			}
			else {
				position.setValue(getInteger(value));
			}
			
			err += impVal.loadBooleanField(ImportValue.Parameter.ADD, addBox, "Add option.");	
		}
		else if ((value = impVal.getParameter(ImportValue.Parameter.LITERAL)) != null) {

			literalBtn.setSelected(true);
			// An empty literal clears the selection, which validateValues then reports as a
			// missing literal.
			literalCombo.setSelectedItem(
				value.equals("") ? null : value);
		}
		else {
			noValueBtn.setSelected(true);
			position.setValue(ONE);
		}
		
		// Runs after the radio button is set so enabled states follow the loaded source; it also
		// resets the field widgets when the field source is off.
		enableFields();

		// Load Children.
		err += filters.loadFilterFields(impVal);
				
		return err;	
	}
	
	protected void unloadParmFields(ImportValue impVal) {	
		
		if (fieldBtn.isSelected()) {
			
			impVal.setParameter(ImportValue.Parameter.FIELD, position.getValue().toString());
			
			if (addBox.isSelected()) {
				impVal.setParameter(ImportValue.Parameter.ADD);
			}
		}
		else {
			impVal.setParameter(ImportValue.Parameter.LITERAL, (String)literalCombo.getSelectedItem());
		}
		
		// Unload Children.
		filters.unloadFilterFields(impVal);
	}
}
