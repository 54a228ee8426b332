/*
 * Edits the value part of one import mapping for synonyms, properties, associations, definitions,
 * keys, qualifiers and role groups. The value comes from no source, a field number or a free-text
 * literal. Field sources add options such as inherit, required, add, encoding and multiple values
 * with a delimiter. An update mode is chosen among set, create, update and delete. configurePanel
 * shows only the options that fit attrType and attrComp, and enableFields then enables or resets
 * them for the selected source. loadParmFields and unloadParmFields translate between these
 * widgets and ImportValue parameters, and validateValues returns null or the first error.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportField;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;

import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

public class ValueEditPanel extends AbstractEditPanel 
	implements ActionListener, ChangeListener {
		
	private static final boolean debug = false;
	
	// Panel components
	private JCheckBox prefBox;
	private JCheckBox multiBox;
	private Box modeBox;
	private JRadioButton setBtn;
	private JRadioButton createBtn;
	private JRadioButton updateBtn;
	private JRadioButton deleteBtn;
	
	private JTextField multiDelim;
	
	/**
	 *  Construct panel.
	 */
	public ValueEditPanel(ImportWizardFieldTable table) {
		
		super(table);
	}
	
	protected boolean showSourcePanel() { return true; }
	
	protected boolean showFiltersPanel() { return true; }
	
	protected boolean showValidatorsPanel() { return true; }
	
	/**
	 * Examples: "X Group Value" for a role group, "X Qualifier Value" for a qualifier value, "X
	 * Term Value" for a synonym and "X Value" otherwise, where X is attrType's toString.
	 */
	protected String getPanelTitle() {
		
		String title = attrType.toString();
		if (attrComp == ImportWizardFieldTable.Component.ROLE_GROUP) {
			title += " Group";
		}
		else if (attrComp == ImportWizardFieldTable.Component.QUALIFIER_VALUE) {
			title += " Qualifier";
		}
		else if (attrType == ImportField.Type.SYNONYM) {
			title += " Term";
		}
		
		return title + " Value";
	}
	
	protected void configurePanel(String target, boolean nsPanel) {
		
		// These stay false for role groups, so the encoding, add and multi controls are hidden
		// there along with the mode box.
		boolean isEncodable = false;
		boolean isAdd = false;
		boolean isMulti = false;

		// Preferred term check
		prefBox.setVisible(attrType == ImportField.Type.SYNONYM);
		
		// Update Mode options.
		if (attrComp == ImportWizardFieldTable.Component.ROLE_GROUP) {
			modeBox.setVisible(false);
		}
		else {
		
			modeBox.setVisible(true);
			// Create is offered only for properties and qualifier values, and update is offered
			// for every type that allows set except DEF_CONCEPT.
			setBtn.setVisible(
				attrType == ImportField.Type.SYNONYM ||
				attrType == ImportField.Type.PROPERTY ||
				attrType == ImportField.Type.ASSOCIATION ||
				attrType == ImportField.Type.DEF_CONCEPT ||
				attrType == ImportField.Type.DEF_ROLE);
			createBtn.setVisible(
				attrType == ImportField.Type.PROPERTY ||
				attrComp == ImportWizardFieldTable.Component.QUALIFIER_VALUE);
			deleteBtn.setVisible(
				attrType == ImportField.Type.SYNONYM ||
				attrType == ImportField.Type.PROPERTY ||
				attrType == ImportField.Type.ASSOCIATION ||
				attrType == ImportField.Type.DEF_CONCEPT ||
				attrType == ImportField.Type.DEF_ROLE);
			updateBtn.setVisible(
				attrType == ImportField.Type.SYNONYM ||
				attrType == ImportField.Type.PROPERTY ||
				attrType == ImportField.Type.ASSOCIATION ||
				attrType == ImportField.Type.DEF_ROLE);
						
			
			// is encoded (ID)
			isEncodable =
				attrType == ImportField.Type.CONCEPT_KEY ||
				attrType == ImportField.Type.TERM_KEY ||
				attrType == ImportField.Type.DEF_CONCEPT ||
				attrType == ImportField.Type.DEF_ROLE ||
				attrType == ImportField.Type.SYNONYM ||
				attrType == ImportField.Type.ASSOCIATION;
				
			// is add option
			isAdd = attrType == ImportField.Type.SYNONYM;
			
			// is multivalued
			isMulti = 
				attrType == ImportField.Type.SYNONYM ||
				attrType == ImportField.Type.PROPERTY ||
				attrType == ImportField.Type.DEF_CONCEPT ||
				attrType == ImportField.Type.DEF_ROLE ||
				attrType == ImportField.Type.ASSOCIATION;
		}
		
		// Encoded options
		encodedBox.setVisible(isEncodable);
		encodedCombo.setVisible(isEncodable);
		if (isEncodable) {
			// A synonym loads the non-concept encoding choices even on a concept panel.
			boolean isConcept = isConceptPanel && attrType != ImportField.Type.SYNONYM;
			loadEncodedCombo(isConcept);
		}
		
		// Add box
		addBox.setVisible(isAdd);
		
		// Multi options
		multiBox.setVisible(isMulti);
		multiDelim.setVisible(isMulti);
	}

	/**
	 * The row numbers fix the vertical order in sourcePanel's grid; the multi row and the mode box
	 * also use the second column.
	 */
	protected void fillSourcePanel() {
		
		addValueFromField(true);
		addInheritBox(1);
		addRequireBox(2);
		addAddBox(3, "Term");
		addEncodedBox(4);
		addMultiBox(5);
		addLiteralField(6);
		addUpdateModeBox(7);
		addPrefBox(8);
		
		createButtonGroup(noValueBtn, fieldBtn, literalBtn);
	}
	
	private void addMultiBox(int y) {
		
		// Multiple values box
		multiBox = new JCheckBox("<html><u>M</u>ultiple values " +
			"with delimiter:</html>");
		multiBox.addActionListener(this);
		// The checkbox takes column 0 and the delimiter field takes column 1 of the same row.
		sourcePanel.add(multiBox, new GridBagConstraints(0, 
			y, 1, 1, 0d, 0d, GridBagConstraints.WEST,
			GridBagConstraints.NONE, LEFT_INDENT, 0, 0));
		
		// Delimiter field
		multiDelim = new JTextField(2);
		multiDelim.addActionListener(this);
		sourcePanel.add(multiDelim, new GridBagConstraints(1, 
			y, 1, 1, 0d, 0d, GridBagConstraints.WEST,
			GridBagConstraints.NONE, MARGIN, 0, 0));
	}
	
	private void addPrefBox(int y) {
		
		// Prefered box
		prefBox = new JCheckBox(
			"<html>Mark as <u>P</u>referred Synonym.</html>");
		prefBox.addActionListener(this);
		sourcePanel.add(prefBox, new GridBagConstraints(0, 
			y, 1, 1, 0d, 0d, GridBagConstraints.WEST,
			GridBagConstraints.NONE, MARGIN, 0, 0));
	}
	
	private void addUpdateModeBox(int y) {
		
		// Buttons
		setBtn = new JRadioButton("<html>Set attribute</html>");
		setBtn.addActionListener(this);
		createBtn = new JRadioButton("<html>Create attribute</html>");
		createBtn.addActionListener(this);
		deleteBtn = new JRadioButton("<html>Delete attribute</html>");
		deleteBtn.addActionListener(this);
		updateBtn = new JRadioButton("<html>Update attribute</html>");
		updateBtn.addActionListener(this);
		
		// Button group
		ButtonGroup group = new ButtonGroup();
		group.add(setBtn);
		group.add(createBtn);
		group.add(deleteBtn);
		group.add(updateBtn);
		
		// Holder box
		modeBox = Box.createHorizontalBox();
		modeBox.add(setBtn);
		modeBox.add(Box.createHorizontalGlue());		
		modeBox.add(createBtn);
		modeBox.add(Box.createHorizontalGlue());
		modeBox.add(updateBtn);
		modeBox.add(Box.createHorizontalGlue());
		modeBox.add(deleteBtn);
		
		// The box spans both grid columns with horizontal weight 1, so the glue spreads the four
		// buttons across the row.
		sourcePanel.add(modeBox, new GridBagConstraints(0, y, 2, 1, 
			1d, 0d, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, MARGIN, 0, 0));
	}
	
	private void enableUpdateModeBox(boolean enabled) {
		
		setBtn.setEnabled(enabled);
		createBtn.setEnabled(enabled);
		deleteBtn.setEnabled(enabled);
		updateBtn.setEnabled(enabled);
	}
	
	protected void enableFields() {

		// ======================
		// Field Source stuff
		// ======================
		position.setEnabled(fieldBtn.isSelected());
		inheritBox.setEnabled(fieldBtn.isSelected());
		reqBox.setEnabled(fieldBtn.isSelected());
		addBox.setEnabled(fieldBtn.isSelected());
		encodedBox.setEnabled(fieldBtn.isSelected());
		multiBox.setEnabled(fieldBtn.isSelected());
		
		// Update mode and the preferred flag apply to literal sources as well as field sources, so
		// they are gated on no-value rather than on the field button.
		enableUpdateModeBox(!noValueBtn.isSelected());
		prefBox.setEnabled(!noValueBtn.isSelected());
		
		filters.setEnabled(fieldBtn.isSelected());
		validators.setEnabled(fieldBtn.isSelected());

		// =====================
		// Reset field values
		// =====================
		if (!fieldBtn.isSelected()) {
			
			position.setValue(ONE);
			inheritBox.setSelected(false);
			reqBox.setSelected(false);
			addBox.setSelected(false);
			encodedBox.setSelected(false);
			// The size check avoids calling setSelectedIndex(0) on an empty combo, where JComboBox
			// throws IllegalArgumentException.
			if (encodedCombo.getModel().getSize() > 0) {
				encodedCombo.setSelectedIndex(0);
			}
			multiBox.setSelected(false);
		}
		// Evaluated after the resets so the combo and the delimiter follow boxes that may just
		// have been cleared, and an unchecked multi box also empties the delimiter.
		encodedCombo.setEnabled(encodedBox.isSelected());
		multiDelim.setEnabled(multiBox.isSelected());
		if (!multiBox.isSelected()) {
			multiDelim.setText("");
		}
		
		// =======================
		// Literal Source stuff
		// =======================
		literalText.setEnabled(literalBtn.isSelected());
		if (!literalBtn.isSelected()) {
			literalText.setText("");
		}
	}
	
	protected String validateValues() {
		
		String err = "";
		
		// =======================
		// Field Values.
		// =======================
		if (fieldBtn.isSelected()) {
					
			// Check multi delimiter
			if (multiBox.isSelected() && multiDelim.getText().length() != 1) {
				
				return "Multivalue delimiter must be single character.";
			}
			
			// Check encoding
			if (encodedBox.isSelected() && encodedCombo.getSelectedIndex() <= 0) {
				
				return "Encode attribute must be selected.";
			}
		}
		// =============
		// Literal value
		// =============
		else if (literalBtn.isSelected()) {
			
			if (literalText.getText().equals("")) {
				
				return "Literal value cannot be null.";
			}
			else if (literalText.getText().indexOf("\"") >= 0) {
				
				return "Literal value cannot contain a quote.";
			}
		}
		else {
			// Reached only when the no-value source is selected, which this panel never accepts.
			return "Either Field number or Literal value must be selected.";
		}
		
		// =====================
		// Validate children
		// =====================
		if ((err = filters.validateValues()) != null) 
				{ return err; }
		
		if ((err = validators.validateValues()) != null) 
				{ return err; }
			
		return null;
	}
	
	protected String loadParmFields(ImportValue impVal) {
		
		String err = "";
		String value;
		
		// FIELD takes priority over LITERAL, and field-only options are read only in that branch.
		if ((value = impVal.getParameter(ImportValue.Parameter.FIELD)) != null) {

			fieldBtn.setSelected(true);

			if (!impVal.isInteger(value)) {
				
				err += "Improper integer value for Field number.";
				position.setValue(ONE);
			}
			else {
				position.setValue(getInteger(value));
			}
			
			err += impVal.loadBooleanField(ImportValue.Parameter.BLANK, inheritBox, "Blank option.");
			err += impVal.loadBooleanField(ImportValue.Parameter.ADD, addBox, "Add Option.");
			err += impVal.loadBooleanField(ImportValue.Parameter.REQUIRED, reqBox, "Required option.");
			
			// The ENCODE value is matched as a combo item by its string; an absent parameter
			// clears the box.
			if ((value = impVal.getParameter(ImportValue.Parameter.ENCODE)) == null) {
				encodedBox.setSelected(false);
			}
			else {
				encodedBox.setSelected(true);
				encodedCombo.setSelectedItem(value);
			}
			
			if ((value = impVal.getParameter(ImportValue.Parameter.MULTIPLE)) == null) {
				multiBox.setSelected(false);
			}
			else {
				multiBox.setSelected(true);
				multiDelim.setText(value);
			}	
		}
		else if ((value = impVal.getParameter(ImportValue.Parameter.LITERAL)) != null) {

			literalBtn.setSelected(true);
			literalText.setText(value);
		}
		else {
			noValueBtn.setSelected(true);
			position.setValue(ONE);
		}
		
		// Load action.
		setBtn.setSelected(true);
		err += impVal.loadBooleanField(ImportValue.Parameter.CREATE, createBtn, "Create Attribute option.");
		err += impVal.loadBooleanField(ImportValue.Parameter.UPDATE, updateBtn, "Update Attribute option.");
		err += impVal.loadBooleanField(ImportValue.Parameter.DEL_INSTANCE, deleteBtn, "Delete Attribute option.");
		
		// Load boolean options.
		err += impVal.loadBooleanField(ImportValue.Parameter.PREFERRED, prefBox, "Preferred option.");
		
		// Run after all loading so enabled states match the source, and stale delimiter or literal
		// text is cleared when its option is off.
		enableFields();

		// Load Children.
		err += filters.loadFilterFields(impVal);
		err += validators.loadValidatorFields(impVal);
				
		return err;	
	}
	
	protected void unloadParmFields(ImportValue impVal) {	
		
		if (fieldBtn.isSelected()) {
			
			// The spinner value is stored as its string form, for example "3".
			impVal.setParameter(ImportValue.Parameter.FIELD, position.getValue().toString());
			
			if (inheritBox.isSelected()) {
				
				impVal.setParameter(ImportValue.Parameter.BLANK);
			}
			
			if (reqBox.isSelected()) {
				
				impVal.setParameter(ImportValue.Parameter.REQUIRED);
			}
			
			if (addBox.isSelected()) {

				impVal.setParameter(ImportValue.Parameter.ADD);
			}
			
			if (encodedBox.isSelected()) {
				impVal.setParameter(ImportValue.Parameter.ENCODE, (String)encodedCombo.getSelectedItem());
			}
			
			if (multiBox.isSelected()) {
				impVal.setParameter(ImportValue.Parameter.MULTIPLE, multiDelim.getText());
			}
		}
		else {
			impVal.setParameter(ImportValue.Parameter.LITERAL, literalText.getText());
		}
		
		// The set mode writes no parameter of its own; it is expressed by the absence of CREATE,
		// UPDATE and DEL_INSTANCE.
		if (createBtn.isSelected()) {
			impVal.setParameter(ImportValue.Parameter.CREATE);
		}
		if (updateBtn.isSelected()) {
			impVal.setParameter(ImportValue.Parameter.UPDATE);
		}
		if (deleteBtn.isSelected()) {
			impVal.setParameter(ImportValue.Parameter.DEL_INSTANCE);
		}
		
		if (prefBox.isSelected()) {
			impVal.setParameter(ImportValue.Parameter.PREFERRED);
		}
		
		// Unload Children.
		filters.unloadFilterFields(impVal);
		validators.unloadValidatorFields(impVal);
	}
	
}
