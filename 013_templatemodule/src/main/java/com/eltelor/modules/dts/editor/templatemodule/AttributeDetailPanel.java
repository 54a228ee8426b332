/*
 * Runs a non-modal Swing dialog that edits one template attribute: showDialog calls loadValues to
 * copy a TemplateAttribute into the widgets, and user actions go through updateFields, which
 * enables or disables controls by attribute type and by the flags chosen. Save and Test copy the
 * widgets into a scratch attribute with unloadValues and validate it. Only a valid Save writes
 * into the edited attribute and notifies the registered listeners. The inner field classes and all
 * listeners share the modified flag, which drives the Save button and the close prompt.
 * updateFields and unloadValues read the attribute set by loadValues, so showDialog must run
 * first.
 */
package com.eltelor.modules.dts.editor.templatemodule;

import com.eltelor.dts.client.attribute.Validator;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.modules.dts.editor.plugin.ConceptDropField;
import com.eltelor.modules.dts.editor.templateeditor.AttributeObject;
import com.eltelor.modules.dts.editor.templateeditor.Template;
import com.eltelor.modules.dts.editor.templateeditor.TemplateAttribute;
import com.eltelor.modules.dts.editor.templateeditor.TemplateKBUtils;
import com.eltelor.modules.dts.editor.templateeditor.TemplateRange;
import com.eltelor.modules.dts.editor.templateeditor.TemplateValueSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *
 * A class to edit Template Attribute details
 *
 */
public class AttributeDetailPanel extends JDialog implements ActionListener, ChangeListener {

	/**
	 * Owner window, used to center the dialog and to parent the load error message.
	 */
	Window window;
	TemplateBuilder builder;
	private AttributeListPanel listPanel;

	private JLabel attrDesc;
	private MyDroppableTextField attrLabel, attrHelp, attrRegex;
	private JCheckBox displayonly, hidden, required, longvalue, multiple;
	private MyDroppableTextField defvalue, parent;
	private MyComboBox space, subset;
	private MyTextArea valueArea;
	private JSpinner lowerVal, upperVal;


	/**
	 * Both constructors pass false for modality, so showDialog returns at once and the owner stays
	 * usable while the dialog is open.
	 */
	public AttributeDetailPanel(Dialog owner, TemplateBuilder build) {
		super(owner, "Template Attribute Detail", false);
		createPanel(owner, build);
	}


	public AttributeDetailPanel(Frame owner, TemplateBuilder build) {
		super(owner, "Template Attribute Detail", false);
		createPanel(owner, build);
	}


	/**
	 * The default close operation does nothing, so the window close button goes through
	 * isOkayToClose, which hides the dialog only after unsaved edits are confirmed and the
	 * qualifier list panel agrees to close.
	 */
	private void createPanel(Window owner, TemplateBuilder build) {
		window = owner;
		builder = build;
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener( new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					isOkayToClose();
				} } );
		setContentPane(createDetailPanel());
		pack();
	}


	/**
	 * The attribute list panel starts disabled; loadValues fills it and showDialog shows it only
	 * for attributes that allow subelements.
	 */
	private JPanel createDetailPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(" Attribute Details "));

		JPanel inner = new JPanel(new BorderLayout());
		inner.add(createBasicPanel(), BorderLayout.NORTH);
		inner.add(createValuePanel(), BorderLayout.CENTER);

		listPanel = new AttributeListPanel(builder, 5);
		listPanel.addActionListener(this);
		listPanel.setEnabled(false);
		inner.add(listPanel, BorderLayout.SOUTH);

		panel.add(inner, BorderLayout.CENTER);
		panel.add(createButtonPanel(), BorderLayout.SOUTH);
		return panel;
	}




   /**
    * Basic data panel
    */
	private JPanel createBasicPanel() {
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		JPanel panel = new JPanel(gb);
		panel.setBorder(BorderFactory.createTitledBorder(" Basic Data "));

		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.BOTH;
		gc.gridheight = 1;
		gc.gridwidth = 1;
		gc.gridy = 0;
		gc.gridx = 0;
		gc.weighty = 0;
		gc.weightx = 0;
		gc.insets = new Insets(0, 5, 5, 5);
		// Column 0 holds the right-aligned captions; the matching fields go in column 1 and span
		// the rest of each row.
		panel.add(new JLabel("Attribute:", JLabel.RIGHT), gc);
		gc.gridy++;
		panel.add(new JLabel("<html>La<u>b</u>el:</html>", JLabel.RIGHT), gc);
		gc.gridy++;
		panel.add(new JLabel("<html><u>H</u>elp:</html>", JLabel.RIGHT), gc);

		gc.gridy = 0;
		gc.gridx = 1;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.insets = new Insets(0, 5, 5, 5);
		attrDesc = new JLabel();
		panel.add(attrDesc, gc);
		gc.gridy++;
		attrLabel = new MyDroppableTextField(false);
		panel.add(attrLabel, gc);
		gc.gridy++;
		attrHelp = new MyDroppableTextField(false);
		panel.add(attrHelp, gc);

		gc.gridy++;
		gc.gridx = 0;
		gc.gridwidth = 1;
		// Every flag checkbox reports to this dialog's actionPerformed, so each toggle marks the
		// data modified and re-runs updateFields, which can clear and lock the other flags.
		hidden = new JCheckBox("<html>Hidde<u>n</u></html>");
		hidden.addActionListener(this);
		displayonly = new JCheckBox("<html>Display <u>O</u>nly</html>");
		displayonly.addActionListener(this);
		required = new JCheckBox("<html><u>R</u>equired</html>");
		required.addActionListener(this);
		longvalue = new JCheckBox("<html><u>L</u>ong Value</html>");
		longvalue.addActionListener(this);
		multiple = new JCheckBox("<html><u>M</u>ultiple</html>");
		multiple.addActionListener(this);
		panel.add(hidden, gc);
		gc.gridx++;
		panel.add(displayonly, gc);
		gc.gridx++;
		panel.add(required, gc);
		gc.gridx++;
		panel.add(longvalue, gc);
		gc.gridx++;
		panel.add(multiple, gc);
		return panel;
	}


	/**
	 * Groups the validation radio buttons so that only one validation kind, or No Validation, is
	 * selected at a time.
	 */
	private ButtonGroup btngrp = new ButtonGroup();
	private JRadioButton noBox, spaceBox, parentBox, subsetBox, regBox, setBox, rangeBox;


   /**
    * Values Panel
    */
	private JPanel createValuePanel() {
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		JPanel panel = new JPanel(gb);
		panel.setBorder(BorderFactory.createTitledBorder(" Values "));

		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.BOTH;
		gc.gridheight = 1;
		gc.gridwidth = 1;
		gc.gridy = 0;
		gc.gridx = 0;
		gc.weighty = 0;
		gc.weightx = 0;
		gc.insets = new Insets(0, 10, 5, 0);
		panel.add(new JLabel("<html><u>D</u>efault Value:</html>", JLabel.RIGHT), gc);

		gc.gridy++;
		// No Validation starts selected, and loadValues selects it again before choosing the kind
		// that the loaded attribute uses.
		noBox = new JRadioButton("No Validation", true);
		btngrp.add(noBox);
		noBox.addActionListener(this);
		gc.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(noBox, gc);
		gc.gridy++;
		spaceBox = new JRadioButton("<html><u>N</u>amespace</html>");
		btngrp.add(spaceBox);
		spaceBox.addActionListener(this);
		gc.gridwidth = 1;
		panel.add(spaceBox, gc);
		gc.gridy++;
		parentBox = new JRadioButton("<html><u>P</u>arent</html>");
		btngrp.add(parentBox);
		parentBox.addActionListener(this);
		gc.gridwidth = 1;
		panel.add(parentBox, gc);
		gc.gridy++;
		subsetBox = new JRadioButton("<html><u>S</u>ubset</html>");
		btngrp.add(subsetBox);
		subsetBox.addActionListener(this);
		gc.gridwidth = 1;
		panel.add(subsetBox, gc);
		gc.gridy++;
		regBox = new JRadioButton("<html>RegE<u>x</u>:</html>");
		btngrp.add(regBox);
		regBox.addActionListener(this);
		gc.gridwidth = 1;
		panel.add(regBox, gc);
		gc.gridy++;
		setBox = new JRadioButton("<html><u>V</u>alue List</html>");
		btngrp.add(setBox);
		setBox.setVerticalAlignment(JRadioButton.TOP);
		setBox.addActionListener(this);
		panel.add(setBox, gc);
		gc.gridy++;
		rangeBox = new JRadioButton("<html><u>I</u>nt. Range</html>");
		btngrp.add(rangeBox);
		rangeBox.addActionListener(this);
		panel.add(rangeBox, gc);

		// Second column: each editor is placed on the row of its radio button, so the row skipped
		// here leaves the No Validation row without an editor.
		gc.gridx++;
		gc.gridy = 0;
		gc.insets = new Insets(0, 10, 5, 10);
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.anchor = GridBagConstraints.EAST;

		defvalue = new MyDroppableTextField(false);
		panel.add(defvalue, gc);

		gc.gridy = 2;
		space = new MyComboBox();
		panel.add(space, gc);
		gc.gridy++;
		// The parent field's tester loads the parent's permitted values into the value list each
		// time it accepts a non-empty entry.
		parent = new MyDroppableTextField(true, new Tester() {
			public String validate(String val) { return loadParentValues(val); } });
		panel.add(parent, gc);
		gc.gridy++;
		subset = new MyComboBox();
		panel.add(subset, gc);
		gc.gridy++;
		// Empty text passes; any other text must compile as a java.util.regex pattern, otherwise
		// the error message is returned and the field keeps the focus.
		attrRegex = new MyDroppableTextField(false, new Tester() {
			public String validate(String val) {
				if (!val.equals("")) {
					try { Pattern.compile(val); }
					catch (PatternSyntaxException e) { return "Invalid RegEx expression."; }
				}
				return "";
			} } );
		panel.add(attrRegex, gc);
		gc.gridy++;
		valueArea = new MyTextArea();
		valueArea.setFont(getFont());
		valueArea.setLineWrap(true);
		valueArea.setRows(3);
		JScrollPane scroll = new JScrollPane(valueArea);

		panel.add(scroll, gc);
		gc.gridy++;
		gc.gridwidth = 1;
		gc.insets = new Insets(0, 10, 5, 0);
		panel.add(new JLabel("Lower:", JLabel.RIGHT), gc);
		gc.gridx = 3;
		panel.add(new JLabel("Upper:", JLabel.RIGHT), gc);
		gc.gridx = 2;
		gc.weightx = .5;
		gc.insets = new Insets(0, 5, 5, 10);
		// A default SpinnerNumberModel starts at 0 with step 1 and no bounds, so the range can
		// hold any int.
		lowerVal = new JSpinner(new SpinnerNumberModel());
		lowerVal.addChangeListener(this);
		panel.add(lowerVal, gc);
		gc.gridx = 4;
		upperVal = new JSpinner(new SpinnerNumberModel());
		upperVal.addChangeListener(this);
		panel.add(upperVal, gc);
		return panel;
	}


	private JButton saveButton, clearButton, testButton, cancelButton;
	boolean modified;
	private TemplateAttribute currentAttribute, attribute;
	private String attrName;
	private int attrType;
	private boolean attrReadOnly;
	private DTSObject attrTypeObj;
	private Vector<PropertyChangeListener> listeners;


	private JPanel createButtonPanel() {
		JPanel buttons = new JPanel();
		saveButton = new JButton(" Save ");
		// Save first unloads into a scratch attribute and validates it, so a failed validation
		// leaves the edited attribute untouched. Only then are the values written into
		// currentAttribute and "AttributeChanged" fired; getAttribute returns null after a save.
		saveButton.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					TemplateAttribute attr = new TemplateAttribute();
					unloadValues(attr);
					String err;
					if ((err = attr.validate()) != null) {
						JOptionPane.showMessageDialog(AttributeDetailPanel.this, err, "Attribute Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					unloadValues(currentAttribute);
					firePropertyChange("AttributeChanged", currentAttribute);
					currentAttribute = null;
					setVisible(false);
				} } );
		buttons.add(saveButton);
		clearButton = new JButton(" Clear ");
		// Clear resets only the controls that are enabled, then re-runs updateFields so the
		// enabling matches the new selections.
		clearButton.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					clear();
					updateFields();
				} } );
		buttons.add(clearButton);
		testButton = new JButton(" Test ");
		// Test uses the same scratch copy and validation as Save, so testing never changes the
		// edited attribute.
		testButton.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					TemplateAttribute attr = new TemplateAttribute();
					unloadValues(attr);
					String err;
					if ((err = attr.validate()) != null) {
						JOptionPane.showMessageDialog(AttributeDetailPanel.this, err, "Attribute Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					AttributeTestPanel.showTestDialog(AttributeDetailPanel.this, attr);
				} } );
		buttons.add(testButton);
		cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					isOkayToClose();
				} } );
		buttons.add(cancelButton);
		return buttons;
	}


	/**
	 * Handles the flag checkboxes, the validation radio buttons and the attribute list panel.
	 * Choosing a radio button first empties all validation editors, so a value typed for the old
	 * kind is not carried over to the new one.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() instanceof JRadioButton)
			clearValidationFields();
		modified = true;
		updateFields();
	}


	/**
	 * Spinner changes only mark the data modified; they do not change which controls are enabled,
	 * so a full updateFields is not needed.
	 */
	public void stateChanged(ChangeEvent ce) {
		modified = true;
		updateButtons();
	}


	private void clearValidationFields() {
		space.setSelectedIndex(-1);
		parent.setText("");
		subset.setSelectedIndex(-1);
		attrRegex.setText("");
		valueArea.setText("");
		// The range is reset to 0..0 rather than left blank, because the spinners always hold a
		// number.
		clearRange();
	}


	/**
	 * Applies enabling rules in three cases: Hidden clears and locks the other flags and forces No
	 * Validation; Display Only locks Required and Multiple and also forces No Validation;
	 * otherwise each flag depends only on the attribute type. Then No Validation is disabled for a
	 * validator, fixed, hidden, display-only non-name, primitive, modifier or group attribute, and
	 * every other radio button needs No Validation enabled, so the current validation kind is then
	 * locked.
	 */
	void updateFields() {
		boolean name = (attrType == AttributeObject.NAME_TYPE);
		boolean fixed = AttributeObject.isFixedType(attrType);
		boolean kind = AttributeObject.isKindType(attrType);
		boolean syn = AttributeObject.isSynonymType(attrType);
		boolean primitive = (attrType == AttributeObject.PRIMITIVE_TYPE);
		boolean modifier = (attrType == AttributeObject.ROLE_MODIFIER_TYPE);
		boolean group = (attrType == AttributeObject.ROLE_GROUP_TYPE);
		boolean ctvalue = AttributeObject.isConceptTermValued(attrType);
		boolean hasValidator = (attribute.getValidator() != null);
		if (hidden.isSelected()) {
			hidden.setEnabled(true);
			displayonly.setSelected(false);
			displayonly.setEnabled(false);
			required.setSelected(false);
			required.setEnabled(false);
			longvalue.setSelected(false);
			longvalue.setEnabled(false);
			multiple.setSelected(false);
			multiple.setEnabled(false);
			defvalue.setEnabled(true);
			noBox.setSelected(true);
		}
		else if (displayonly.isSelected()) {
			hidden.setEnabled(false);
			// Equivalent to not read-only and either a name type or neither fixed nor kind; a
			// read-only attribute can never change Display Only here.
			displayonly.setEnabled(name && !attrReadOnly || !(fixed || kind) && !attrReadOnly);
			if (!name)
				required.setSelected(false);
			required.setEnabled(false);
			longvalue.setEnabled((attrType == AttributeObject.PROPERTY_TYPE));
			multiple.setEnabled(false);
			multiple.setSelected(false);
			defvalue.setEnabled(false);
			noBox.setSelected(true);
		}
		else {
			hidden.setEnabled(!(fixed || kind || syn || group));
			displayonly.setEnabled(name && !attrReadOnly || !fixed);
			required.setEnabled(!(fixed || primitive || kind || modifier));
			longvalue.setEnabled((attrType == AttributeObject.PROPERTY_TYPE));
			multiple.setEnabled(!(fixed || primitive || modifier));
			defvalue.setEnabled(!(fixed || syn || group));
		}
		boolean hidn = hidden.isSelected();
		// Display Only on a name attribute does not lock the validation choice, unlike on other
		// types.
		boolean disponly = (displayonly.isSelected() && !name);

		noBox.setEnabled(!(hasValidator | fixed | hidn | disponly | primitive | modifier | group));

		space.setEnabled(spaceBox.isSelected());
		parent.setEnabled(parentBox.isSelected());
		subset.setEnabled(subsetBox.isSelected());
		attrRegex.setEnabled(regBox.isSelected() && !hasValidator);
		valueArea.setEnabled(setBox.isSelected() && !hasValidator && !(primitive || modifier));
		lowerVal.setEnabled(rangeBox.isSelected());
		upperVal.setEnabled(rangeBox.isSelected());

		// Concept or term valued attributes may use namespace, parent or subset validation; all
		// others may use regex, value list or range, never both groups.
		spaceBox.setEnabled(noBox.isEnabled() && ctvalue && !fixed);
		parentBox.setEnabled(noBox.isEnabled() && ctvalue && !(fixed || syn));
		subsetBox.setEnabled(noBox.isEnabled() && ctvalue && !(fixed || syn));
		regBox.setEnabled(noBox.isEnabled() && !ctvalue);
		setBox.setEnabled(noBox.isEnabled() && !ctvalue);
		rangeBox.setEnabled(noBox.isEnabled() && !ctvalue);

		updateButtons();
	}


	private void updateButtons() {
		saveButton.setEnabled(modified);
		// Test is offered only for regex and range validation.
		testButton.setEnabled(regBox.isSelected() || rangeBox.isSelected());
	}


	private void clear() {
		attrLabel.setText("");
		attrHelp.setText("");
		if (hidden.isEnabled())
			hidden.setSelected(false);
		if (displayonly.isEnabled())
			displayonly.setSelected(false);
		if (required.isEnabled())
			required.setSelected(false);
		if (longvalue.isEnabled())
			longvalue.setSelected(false);
		if (multiple.isEnabled())
			multiple.setSelected(false);
		// The default value returns to the loaded attribute's default instead of becoming empty.
		if (defvalue.isEnabled())
			defvalue.setText(attribute == null? "" : attribute.getDefvalue());
		if (noBox.isEnabled()) {
			noBox.setSelected(true);
			clearValidationFields();
		}
		if (listPanel != null)
			listPanel.clear();
		modified = true;
	}


	private void clearRange() {
		setRange("0", "0");
	}


	/**
	 * Text that is not an integer sets that spinner to 0; for example setRange("5", "x") gives
	 * 5..0.
	 */
	private void setRange(String low, String high) {
		try { lowerVal.setValue(new Integer(Integer.parseInt(low))); }
		catch (NumberFormatException e) { lowerVal.setValue(new Integer(0)); }
		try { upperVal.setValue(new Integer(Integer.parseInt(high))); }
		catch (NumberFormatException e) { upperVal.setValue(new Integer(0)); }
	}


	/**
	 * The namespace list is fetched once, on the first show, and reused later. loadValues errors
	 * are only reported: the dialog still opens with the loaded values. invokeLater queues the
	 * message, and since the dialog is non-modal, it appears after the dialog is shown.
	 */
	void showDialog(TemplateAttribute attr) {
		if (space.getItemCount() == 0) {
			space.setModel(new DefaultComboBoxModel(TemplateKBUtils.getAllNamespaceNames()));
			space.setSelectedIndex(-1);
		}
		currentAttribute = attr;
		String err;
		if ((err = loadValues(attr)) != null) {
			final String errmsg = err;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(
						window,
						"Error loading Attribute: " + errmsg,
						"Attribute Error",
						JOptionPane.ERROR_MESSAGE);
				}
			}
		   );
		}
		listPanel.setVisible(attr.allowsSubelements());
		pack();

		// Centers the dialog on the owner; for an owner at x 100 with width 800 and a dialog width
		// of 400, x is 100 + (800 - 400) / 2 = 300.
		int x = window.getLocation().x + (window.getSize().width - getSize().width) / 2;
		int y = window.getLocation().y + (window.getSize().height - getSize().height) / 2;
		setLocation(x, y);
		updateButtons();
		attrLabel.requestFocus();
		setVisible(true);
	}


	TemplateAttribute getAttribute() {
		return currentAttribute;
	}


	/**
	 * Unsaved data counts only while the dialog is showing, either from its own edits or from the
	 * qualifier list panel.
	 */
	boolean hasUnsavedData() {
		if (!isShowing())
			return false;
		if (!modified &&
			(listPanel == null || !listPanel.hasUnsavedData()))
			return false;
		return true;
	}


	/**
	 * Edits are confirmed before the list panel is checked, so a user who agrees to lose edits can
	 * still be stopped by an open qualifier detail panel.
	 */
	boolean isOkayToClose() {
		if (!isShowing())
			return true;
		if (modified) {
			if (JOptionPane.showConfirmDialog(this,
							  "Modified data in Attribute definition. \nOkay to proceed without saving?",
							  "Template Editor", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return false;
		}
		if (listPanel != null && !listPanel.isOkayToClose()) {
			JOptionPane.showMessageDialog(this,
							"Unable to close with open Qualifier Detail panel.\nClose panel and retry.",
							"Detail Panel",
							JOptionPane.ERROR_MESSAGE);
			return false;
		}
		setVisible(false);
		return true;
	}


	/**
	 * Loads every widget from attr and records it as attribute, which later calls use for its
	 * validator and default value. Returns the validation error of attr, or null when it is valid.
	 */
	private String loadValues(TemplateAttribute attr) {
		attribute = attr;
		attrName = attr.getName();
		attrType = attr.getType();
		attrTypeObj = attr.getTypeObject();
		Validator validator = attr.getValidator();
		attrReadOnly = attr.isReadOnly(builder.getTemplateUpdateNamespaceId());

		// Load att values, except namespace
		attrDesc.setText(attrName + "    (" + AttributeObject.getNameForType(attrType) + ")");
		attrLabel.setText(attr.getLabel());
		String help = attr.getHelp();
		// An empty help text falls back to the validator's tooltip; unloadValues stores it as
		// empty again if it was not edited.
		if (help.equals("") && validator != null && validator.getToolTipText() != null) {
			help = validator.getToolTipText();
		}
		attrHelp.setText(help);
		hidden.setSelected(attr.isHidden());
		displayonly.setSelected(attr.isDisplayonly());
		required.setSelected(attr.isRequired());
		longvalue.setSelected(attr.isLongvalue());
		multiple.setSelected(attr.isMultiple());
		// Each stored validation setting below selects its own radio button, and the button group
		// keeps only the last one selected, in the order namespace, subset, regex, value list,
		// parent, range; for example, an attribute with both a namespace and a range opens with
		// Int. Range selected.
		noBox.setSelected(true);
		defvalue.setText(attr.getDefvalue());
		if (builder.getTemplateType().equals(Template.CONCEPT_TYPE))
			subset.setModel(new DefaultComboBoxModel(TemplateKBUtils.getSubsetNames()));
		else
			subset.setModel(new DefaultComboBoxModel());
		// load validations
		if (validator == null) {
			if (attr.getNamespace().equals("")) {
				space.setSelectedIndex(-1);
			}
			else {
				space.setSelectedItem(attr.getNamespace());
				spaceBox.setSelected(true);
			}
			if (attr.getSubset().equals("")) {
				subset.setSelectedIndex(-1);
			}
			else {
				subset.setSelectedItem(attr.getSubset());
				subsetBox.setSelected(true);
			}
			if (attr.getRegex().equals("")) {
				attrRegex.setText("");
			}
			else {
				attrRegex.setText(attr.getRegex());
				regBox.setSelected(true);
			}
			if (attr.getValueSet() == null) {
				valueArea.setText("");
			}
			else {
				setValueArea(attr.getValueSet());
				setBox.setSelected(true);
			}
			if (attr.getParent().equals("")) {
				parent.setText("");
			}
			else {
				parent.setText(attr.getParent());
				loadParentValues(attr.getParent());
				parentBox.setSelected(true);
			}
			TemplateRange range = attr.getRange();
			if (range == null) {
				clearRange();
			}
			else {
				setRange(range.getLow(), range.getHigh());
				rangeBox.setSelected(true);
			}
		}
		else {
			space.setSelectedIndex(-1);
			subset.setSelectedIndex(-1);
			try {
				if (validator.getValidatorMethod() == Validator.ValidatorMethod.REGEX) {
					regBox.setSelected(true);
					attrRegex.setText(validator.getRegex());
				}
				else {
					attrRegex.setText("");
				}
				if (validator.getValidatorMethod() == Validator.ValidatorMethod.LIST) {
					setBox.setSelected(true);
					setValueArea(validator.getPermittedValues());
				}
				else {
					valueArea.setText("");
				}
			}
			catch (Exception e) {}
			parent.setText("");
			clearRange();
		}
		if (attr.allowsSubelements()) {
			listPanel.loadAttributeTypes(builder.getAttributeList(attr));
			listPanel.setTitle(attr.getSubelementName());
			listPanel.load(attr.getAttributes(), attr.getTemplate());
		}
		else {
			listPanel.clear();
		}
		if (attr.isConceptTermValued())
			defvalue.setDroppable(true);
		else
			defvalue.setDroppable(false);
		// The setText calls above fire document events that set modified, so it is reset here once
		// loading is complete.
		modified = false;
		updateFields();
		// A group attribute without members is not validated
		if (attrType == AttributeObject.ROLE_GROUP_TYPE &&
		    attr.getAttributes().size() == 0)
		   return null;
		return attr.validate();
	}


	/**
	 * Copies the widgets into attr. Only the selected validation kind is stored; the others are
	 * set to empty or null. With a validator, regex and value set are always cleared, but the
	 * namespace, parent, subset and range still follow the radio buttons.
	 */
	private void unloadValues(TemplateAttribute attr) {
		boolean hasValidator = (attribute.getValidator() != null);
		attr.setName(attrName);
		attr.setType(attrType);
		attr.setTypeObject(attrTypeObj);
		attr.setLabel(attrLabel.getText());
		String help = attrHelp.getText();
		if (hasValidator && help.equals(attribute.getValidator().getToolTipText()))
			help = "";
		attr.setHelp(help);
		attr.setHidden(hidden.isSelected());
		attr.setDisplayonly(displayonly.isSelected());
		attr.setRequired(required.isSelected());
		attr.setLongvalue(longvalue.isSelected());
		attr.setMultiple(multiple.isSelected());
		attr.setDefvalue(defvalue.getText());

		TemplateValueSet set = null;
		TemplateRange range = null;
		if (spaceBox.isSelected())
			attr.setNamespace((String)space.getSelectedItem());
		else
			attr.setNamespace("");
		if (parentBox.isSelected())
			attr.setParent(parent.getText());
		else
			attr.setParent("");
		if (subsetBox.isSelected())
			attr.setSubset((String)subset.getSelectedItem());
		else
			attr.setSubset("");
		if (rangeBox.isSelected()) {
			range = new TemplateRange();
			// Spinner values are Integers, so concatenating with an empty string stores them as
			// decimal text, for example "10".
			range.setLow(lowerVal.getValue() + "");
			range.setHigh(upperVal.getValue() + "");
		}
		attr.setRange(range);
		if (hasValidator) {
			attr.setRegex("");
			attr.setValueSet(set);
		}
		else {
			if (regBox.isSelected())
				attr.setRegex(attrRegex.getText());
			else
				attr.setRegex("");
			if (setBox.isSelected())
				set = new TemplateValueSet(makeValueList());
			attr.setValueSet(set);
		}
		if (attr.allowsSubelements())
			attr.setAttributes(listPanel.unload());
	}


	/**
	 * Returns an empty string when parent is empty or resolves to values, which then replace the
	 * value list; returns an error message when the lookup gives null. Tester treats any non-empty
	 * result as an error.
	 */
	private String loadParentValues(String parent) {
		if (!parent.equals("")) {
			List<String> values = TemplateKBUtils.getValueListForParent(
					parent, builder.getTemplateConceptNamespaceId());
			if (values == null)
				return "Illegal Parent specification. Not a Concept or Term.";
			setValueArea(values);
		}
		return "";
	}


	private void setValueArea(List<String> list) {
		// Writes one value per line, each followed by a newline, then moves the caret to the start
		// so the first values are in view.
		StringBuffer sb = new StringBuffer();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				sb.append(list.get(i) + "\n");
			}
		}
		valueArea.setText(sb.toString());
		valueArea.setCaretPosition(0);
	}


	private List<String> makeValueList() {
		// Splits on each CR or LF and drops empty pieces, so CRLF endings and blank lines add no
		// entries; "a\r\nb\n\n" gives [a, b].
		String[] array = valueArea.getText().split("[\n\r]");
		ArrayList<String> vec = new ArrayList<String>();
		for (int i = 0; i < array.length; i++)
			if (!array[i].equals(""))
				vec.add(array[i]);
		return vec;
	}


	/**
	 * Text area that keeps the last committed text in value and sets the shared modified flag only
	 * when the text differs from it after a permanent focus loss.
	 */
	class MyTextArea extends JTextArea implements FocusListener {
		Color disabledBackground = new Color(235, 235, 235);
		String value = "";

		public MyTextArea() {
			super();
			addFocusListener(this);
		}


		/**
		 * Setting text from code also resets the baseline, so loaded values do not count as edits
		 * when focus leaves.
		 */
		public void setText(String s) {
			super.setText(s);
			value = s;
		}


		public void focusGained(FocusEvent fe) { }


		public void focusLost(FocusEvent fe) {
			if (fe.isTemporary())
				return;
			if (!getText().equals(value)) {
				modified = true;
			}
			value = getText();
			updateButtons();
		}


		/**
		 * Gray background marks the list as disabled, because the area is otherwise white.
		 */
		public void setEnabled(boolean b) {
			setBackground(b? Color.white : disabledBackground);
			super.setEnabled(b);
		}
	}


	interface Tester {
		public String validate(String val);
	}


	/**
	 * Text field that tracks its last seen text in value and runs an optional tester. Enter moves
	 * focus on only when the tester passes, and a permanent focus loss with failing text pulls the
	 * focus back.
	 */
	class MyDroppableTextField extends ConceptDropField implements ActionListener, FocusListener {
		String value = "";
		Tester tester;
		boolean drop;

		MyDroppableTextField(boolean drop) {
			this(drop, null);
		}

		MyDroppableTextField(boolean drop, Tester test) {
			super(drop, true, true);
			tester = test;
			drop = false;
			addActionListener(this);
			addFocusListener(this);
			getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent de) {
					doUpdate();
				}
				public void insertUpdate(DocumentEvent de) {
					doUpdate();
				}
				public void removeUpdate(DocumentEvent de) {
					doUpdate();
				}
			} );
		}


		/**
		 * The drop flag, set by getDropValue, keeps the baseline from being reset for that one
		 * call; the flag is then cleared for later calls.
		 */
		public void setText(String s) {
			super.setText(s);
			if (!drop)
				value = s;
			drop = false;
		}


		public void actionPerformed(ActionEvent ae) {
			if (processAction())
				KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}


		public void focusGained(FocusEvent fe) { }


		/**
		 * A temporary focus loss, such as to another window, skips validation; a failed check
		 * requests focus back later through invokeLater.
		 */
		public void focusLost(FocusEvent fe) {
			if (fe.isTemporary())
				return;
			if (!processAction())
				SwingUtilities.invokeLater(new Runnable() { public void run() { requestFocus(); }} );
		}


		private boolean processAction() {
			String err;

			if (tester != null) {
				// An empty string from the tester means the text is valid; any other string is
				// shown as the error.
				if (!(err = tester.validate(getText())).equals("")) {
					JOptionPane.showMessageDialog(AttributeDetailPanel.this, err, "Attribute Error", JOptionPane.ERROR_MESSAGE);
					return false;
 				}
			}
			doUpdate();
			return true;
		}


		/**
		 * Runs on each document change, so typing marks the data modified at the first difference
		 * from the baseline and keeps the Save button current.
		 */
		private void doUpdate() {
			if (!getText().equals(value)) {
				modified = true;
			}
			value = getText();
			updateButtons();
		}


		/**
		 * Dropped objects are written as their name followed by their namespace name in square
		 * brackets.
		 */
		protected String getDropValue(DTSObject obj) {
			drop = true;
			return obj.getName() + "[" + TemplateKBUtils.getNamespaceName(obj.getNamespaceId()) + "]";
		}
	}


	/**
	 * Combo box that marks the data modified when the user picks an item that differs from the
	 * last recorded selection, then moves focus to the next component.
	 */
	class MyComboBox extends JComboBox implements ActionListener {
		String value = "";

		public MyComboBox() {
			super();
			addActionListener(this);
		}


		/**
		 * Overload taking a String, so calls made with String arguments also reset the baseline
		 * and do not count as user edits.
		 */
		public void setSelectedItem(String s) {
			super.setSelectedItem(s);
			value = s;
		}


		public void actionPerformed(ActionEvent ae) {
		    // A cleared selection at index -1 does not count as a change.
		    if (getSelectedIndex() >= 0 && !((String)getSelectedItem()).equals(value)) {
				modified = true;
			}
			value = (String)getSelectedItem();
			updateButtons();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}
	}


	/**
	 * The listener list is created on first registration; listeners are called in registration
	 * order.
	 */
	public void addPropertyChangeListener(PropertyChangeListener al) {
		if (listeners == null) {
			listeners = new Vector<PropertyChangeListener>();
		}
		listeners.addElement(al);
	}


	public void removePropertyChangeListener(PropertyChangeListener al) {
		if (listeners != null) {
			listeners.removeElement(al);
		}
	}


	/**
	 * Sends a PropertyChangeEvent with a null old value and obj as the new value to each listener
	 * added through addPropertyChangeListener above.
	 */
	protected void firePropertyChange(String property, Object obj) {
		if (listeners != null) {
			PropertyChangeEvent pce = new PropertyChangeEvent(this, property, null, obj);
			for (int i = 0; i < listeners.size(); i++) {
				listeners.elementAt(i).propertyChange(pce);
			}
		}
	}
}
