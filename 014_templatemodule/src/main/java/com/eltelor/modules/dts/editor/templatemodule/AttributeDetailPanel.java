/*
 * Modeless dialog for editing one TemplateAttribute. showDialog copies the attribute into the
 * controls through loadValues, and updateFields then enables or disables them from the attribute's
 * type code and the hidden and display-only choices. Edits are tracked in the shared modified
 * flag, which is set by the check boxes, radio buttons, spinners and the three inner field
 * classes. Save and Test first copy the controls into a new scratch attribute and validate it.
 * Only a successful Save writes into the current attribute, fires "AttributeChanged" to this
 * dialog's own listeners and hides the dialog. Closing always goes through isOkayToClose, which
 * can refuse.
 */
package com.eltelor.modules.dts.editor.templatemodule;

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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
  * Panel for editing Template Attribute data.
  */
public class AttributeDetailPanel extends JDialog implements ActionListener, ChangeListener {

	/**
	 * Owner window, used to centre the dialog in showDialog and as parent of the load-error
	 * message.
	 */
	Window window;
	TemplateBuilder builder;
	AttributeListPanel listPanel;
	JLabel attrDesc;
	/**
	 * These fields check their text on Enter or on losing focus, and they set modified when the
	 * text differs from the last accepted value.
	 */
	MyDroppableTextField attrLabel, attrHelp, attrRegex;
	JCheckBox displayonly, hidden, required, longvalue, multiple;
	MyDroppableTextField defvalue, parent;
	MyComboBox space, subset;
	MyTextArea valueArea;
	/**
	 * Integer range bounds; their SpinnerNumberModel starts at 0 with no minimum or maximum and a
	 * step of 1.
	 */
	JSpinner lowerVal, upperVal;

	public AttributeDetailPanel(Dialog parent, TemplateBuilder builder) {
		super(parent, "Template Attribute Detail", false);
		createPanel(parent, builder);
	}

	public AttributeDetailPanel(Frame parent, TemplateBuilder builder) {
		super(parent, "Template Attribute Detail", false);
		createPanel(parent, builder);
	}

	private void createPanel(Window owner, TemplateBuilder build) {
		window = owner;
		builder = build;
		// The close box does nothing by itself, so every close goes through isOkayToClose, which
		// may keep the dialog open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				isOkayToClose();
			}
		});
		setContentPane(createDetailPanel());
		pack();
	}

	private JPanel createDetailPanel() {

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(" Attribute Details "));
		JPanel inner = new JPanel(new BorderLayout());
		inner.add(createBasicPanel(), BorderLayout.NORTH);
		inner.add(createValuePanel(), BorderLayout.CENTER);

		// Sub-element list, shown by showDialog only for attributes that allow sub-elements; its
		// action events come to this dialog's actionPerformed and mark it modified.
		listPanel = new AttributeListPanel(builder, 5);
		listPanel.addActionListener(this);
		listPanel.setEnabled(false);
		inner.add(listPanel, BorderLayout.SOUTH);
		panel.add(inner, BorderLayout.CENTER);

		panel.add(createButtonPanel(), BorderLayout.SOUTH);
		return panel;
	}

	private JPanel createBasicPanel() {

		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		JPanel panel = new JPanel(gb);

		panel.setBorder(BorderFactory.createTitledBorder(" Basic Data "));

		// Attribute label fields
		gc.anchor = GridBagConstraints.EAST;
		// Labels sit in column 0 and the input fields in column 1 across the rest of the row; row
		// 3 then holds the five check boxes in columns 0 to 4.
		gc.fill = GridBagConstraints.BOTH;
		gc.gridheight = 1;
		gc.gridwidth = 1;
		gc.gridy = 0;
		gc.gridx = 0;
		gc.weighty = 0.0;
		gc.weightx = 0.0;
		gc.insets = new Insets(0, 5, 5, 5);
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

		// Attribute booleans
		gc.gridy++;
		gc.gridx = 0;
		gc.gridwidth = 1;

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

	ButtonGroup btngrp = new ButtonGroup();
	/**
	 * Mirrors whether "No Validation" is selected; updateFields and clear keep it in step with
	 * noBox.
	 */
	boolean noVal;
	JRadioButton noBox, spaceBox, parentBox, subsetBox, regBox, setBox, rangeBox;
	JButton saveButton, clearButton, testButton, cancelButton;
	/**
	 * Set by any user edit and reset to false at the end of loadValues; it enables Save and
	 * triggers the unsaved-data prompt.
	 */
	boolean modified;
	/**
	 * Attribute being edited; set by showDialog and set to null after a successful Save.
	 */
	private TemplateAttribute currentAttribute;
	private String attrName;
	private int attrType;
	/**
	 * Computed in loadValues against the builder's template-update namespace id; in updateFields
	 * it can disable the display-only check box.
	 */
	private boolean attrReadOnly;
	private DTSObject attrTypeObj;

	/**
	 * Radio buttons fill column 0 in rows 1 to 7, and each one's field sits beside it in column 1.
	 * Row 1 ("No Validation") spans the row and has no field, and row 7 holds the Lower/Upper
	 * labels and spinners in columns 1 to 4.
	 */
	private JPanel createValuePanel() {

		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		JPanel panel = new JPanel(gb);

		panel.setBorder(BorderFactory.createTitledBorder(" Values "));

		// Data value label
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.BOTH;
		gc.gridheight = 1;
		gc.gridwidth = 1;
		gc.gridy = 0;
		gc.gridx = 0;
		gc.weighty = 0.0;
		gc.weightx = 0.0;
		gc.insets = new Insets(0, 10, 5, 0);
		panel.add(new JLabel("<html><u>D</u>efault Value:</html>", JLabel.RIGHT), gc);

		// Data value type radio buttons
		gc.gridy++;
		noVal = true;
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
		setBox.setVerticalAlignment(SwingConstants.TOP);
		setBox.addActionListener(this);
		panel.add(setBox, gc);
		gc.gridy++;
		rangeBox = new JRadioButton("<html><u>I</u>nt. Range</html>");
		btngrp.add(rangeBox);
		rangeBox.addActionListener(this);
		panel.add(rangeBox, gc);

		// Validation fields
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
		// Parent field: its tester fills the value area with the parent's values and returns an
		// error if the lookup fails, which keeps focus in the field.
		parent = new MyDroppableTextField(true, new Tester() {
			public String validate(String val) {
				return loadParentValues(val);
			}
		});
		panel.add(parent, gc);
		gc.gridy++;
		subset = new MyComboBox();
		panel.add(subset, gc);
		gc.gridy++;
		// An empty expression is accepted; otherwise the text must compile as a java.util.regex
		// pattern, or the field rejects it.
		attrRegex = new MyDroppableTextField(false, new Tester() {
			public String validate(String val) {
				if (!val.equals("")) {
					try {
						Pattern.compile(val);
					} catch (PatternSyntaxException e) {
						return "Invalid RegEx expression.";
					}
				}
				return "";
			}
		});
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
		gc.weightx = 0.5;
		gc.insets = new Insets(0, 5, 5, 10);
		// Both spinners report changes through stateChanged, which marks the dialog modified.
		lowerVal = new JSpinner(new SpinnerNumberModel());
		lowerVal.addChangeListener(this);
		panel.add(lowerVal, gc);
		gc.gridx = 4;
		upperVal = new JSpinner(new SpinnerNumberModel());
		upperVal.addChangeListener(this);
		panel.add(upperVal, gc);
		return panel;
	}

	private JPanel createButtonPanel() {
		JPanel buttons = new JPanel();
		saveButton = new JButton(" Save ");
		// Validates a scratch copy first, so the current attribute is left untouched when
		// validation fails and the dialog stays open with the error shown.
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				TemplateAttribute attr;
				String err;
				attr = new TemplateAttribute();
				unloadValues(attr);
				if ((err = attr.validate()) != null) {
					JOptionPane.showMessageDialog(AttributeDetailPanel.this, err,
					                              "Attribute Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Only after validation passes are the same control values written into the
				// current attribute, which is then sent to listeners as the event's new value.
				unloadValues(currentAttribute);
				firePropertyChange("AttributeChanged", currentAttribute);
				currentAttribute = null;
				setVisible(false);
			}
		});
		buttons.add(saveButton);
		clearButton = new JButton(" Clear ");
		clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// clear resets only the enabled controls, so updateFields must run afterwards to
				// recompute enablement for the new selections.
				clear();
				updateFields();
			}
		});
		buttons.add(clearButton);
		testButton = new JButton(" Test ");
		testButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				TemplateAttribute attr;
				String err;
				// Test works on its own scratch copy and never changes the current attribute, even
				// when the test dialog is used.
				attr = new TemplateAttribute();
				unloadValues(attr);
				if ((err = attr.validate()) != null) {
					JOptionPane.showMessageDialog(AttributeDetailPanel.this, err,
					                              "Attribute Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				AttributeTestPanel.showTestDialog(AttributeDetailPanel.this, attr);
			}
		});
		buttons.add(testButton);
		cancelButton = new JButton(" Cancel ");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				isOkayToClose();
			}
		});
		buttons.add(cancelButton);
		return buttons;
	}

	/**
	 * Shared handler for check boxes, radio buttons and the sub-element list; choosing another
	 * validation radio button first wipes every validation field, so only the new choice can carry
	 * data into unloadValues.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() instanceof JRadioButton) clearValidationFields();
		modified = true;
		updateFields();
	}

	/**
	 * Spinner edits change no enablement, so only the buttons are refreshed.
	 */
	public void stateChanged(ChangeEvent ce) {
		modified = true;
		updateButtons();
	}

	/**
	 * Selecting index -1 deselects the combos, and clearRange puts both spinners back to 0.
	 */
	private void clearValidationFields() {
		space.setSelectedIndex(-1);
		parent.setText("");
		subset.setSelectedIndex(-1);
		attrRegex.setText("");
		valueArea.setText("");
		clearRange();
	}

	void updateFields() {

		// Type flags come from numeric type codes and AttributeObject tests; they decide which
		// check boxes and validation choices are open.
		boolean name = attrType == 1;
		boolean fixed = AttributeObject.isFixedType(attrType);
		boolean kind = AttributeObject.isKindType(attrType);
		boolean syn = AttributeObject.isSynonymType(attrType);
		boolean primitive = attrType == 4096;
		boolean modifier = attrType == 16384;
		boolean group = attrType == 32768;
		boolean ctvalue = AttributeObject.isConceptTermValued(attrType);
		boolean hidn, disponly;

		// Determine attribute characteristic enablement
		if (hidden.isSelected()) {
			// Hidden takes precedence over display-only: it forces every other check box off and
			// disabled and selects No Validation, while the default value stays editable.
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
		} else if (displayonly.isSelected()) {
			hidden.setEnabled(false);
			// Because && binds tighter than ||, this enables the box for the name type when
			// writable, or for any writable type that is neither fixed nor kind.
			displayonly.setEnabled(name && !attrReadOnly || !fixed && !kind && !attrReadOnly);
			// Display-only keeps required only for the name type; the default value is cleared and
			// disabled.
			if (!name) required.setSelected(false);
			required.setEnabled(false);
			longvalue.setEnabled(attrType == 16);
			multiple.setEnabled(false);
			multiple.setSelected(false);
			defvalue.setEnabled(false);
			defvalue.setText("");
			noBox.setSelected(true);
		} else {
			// Normal case: each check box's enablement depends only on the type flags.
			hidden.setEnabled(!fixed && !kind && !syn && !group);
			displayonly.setEnabled(name && !attrReadOnly || !fixed);
			required.setEnabled(!fixed && !primitive && !modifier);
			longvalue.setEnabled(attrType == 16);
			multiple.setEnabled(!fixed && !primitive && !modifier);
			defvalue.setEnabled(!fixed && !syn && !group);
		}
		hidn = hidden.isSelected();
		disponly = displayonly.isSelected() && !name;
		// Disabling No Validation also disables every other validation radio below, so fixed,
		// hidden, display-only (non-name), primitive, modifier and group attributes cannot change
		// their validation choice.
		noBox.setEnabled(!(fixed | hidn | disponly | primitive | modifier | group));
		noVal = noBox.isSelected();

		// Determine validation field enablement
		space.setEnabled(spaceBox.isSelected());
		// Each validation field is editable only while its own radio button is selected; the value
		// list is also locked for primitive and modifier types.
		parent.setEnabled(parentBox.isSelected());
		subset.setEnabled(subsetBox.isSelected());
		attrRegex.setEnabled(regBox.isSelected());
		valueArea.setEnabled(setBox.isSelected() && !primitive && !modifier);
		lowerVal.setEnabled(rangeBox.isSelected());
		upperVal.setEnabled(rangeBox.isSelected());
		// Concept/term-valued types offer namespace, parent and subset validation, with parent and
		// subset also barred for synonym types; all other types offer regex, value list and
		// integer range.
		spaceBox.setEnabled(noBox.isEnabled() && ctvalue && !fixed);
		parentBox.setEnabled(noBox.isEnabled() && ctvalue && !fixed && !syn);
		subsetBox.setEnabled(noBox.isEnabled() && ctvalue && !fixed && !syn);
		regBox.setEnabled(noBox.isEnabled() && !ctvalue);
		setBox.setEnabled(noBox.isEnabled() && !ctvalue);
		rangeBox.setEnabled(noBox.isEnabled() && !ctvalue);
		updateButtons();
	}

	/**
	 * Save is available only after an edit, and Test is available only when regex or range
	 * validation is chosen.
	 */
	private void updateButtons() {
		saveButton.setEnabled(modified);
		testButton.setEnabled(regBox.isSelected() || rangeBox.isSelected());
	}

	/**
	 * Label and help are always emptied; each check box and the default value are reset only while
	 * enabled, so values that updateFields has locked survive the clear.
	 */
	private void clear() {
		attrLabel.setText("");
		attrHelp.setText("");
		if (hidden.isEnabled()) hidden.setSelected(false);
		if (displayonly.isEnabled()) displayonly.setSelected(false);
		if (required.isEnabled()) required.setSelected(false);
		if (longvalue.isEnabled()) longvalue.setSelected(false);
		if (multiple.isEnabled()) multiple.setSelected(false);
		if (defvalue.isEnabled()) defvalue.setText("");
		// The validation choice is reset only while No Validation can be selected, so a locked
		// validation setting keeps its data.
		if (noBox.isEnabled()) {
			noBox.setSelected(true);
			noVal = true;
			clearValidationFields();
		}
		if (listPanel != null) listPanel.clear();
		// Clearing counts as an edit, so Save becomes available.
		modified = true;
	}

	private void clearRange() {
		setRange("0", "0");
	}

	/**
	 * Text that does not parse as an int (including null) becomes 0; for example setRange("5",
	 * "x") gives lower 5 and upper 0.
	 */
	private void setRange(String low, String high) {
		try {
			lowerVal.setValue(new Integer(Integer.parseInt(low)));
		} catch (NumberFormatException e) {
			lowerVal.setValue(new Integer(0));
		}
		try {
			upperVal.setValue(new Integer(Integer.parseInt(high)));
		} catch (NumberFormatException e) {
			upperVal.setValue(new Integer(0));
		}
	}

	void showDialog(TemplateAttribute attr) {
		String err;

		// The namespace list is fetched once, the first time the combo is empty, and is reused on
		// later calls.
		if (space.getItemCount() == 0) {
			space.setModel(new DefaultComboBoxModel(TemplateKBUtils.getAllNamespaceNames()));
			space.setSelectedIndex(-1);
		}
		// currentAttribute is set before loading, so it stays set even when loading reports an
		// error and the dialog is not shown.
		currentAttribute = attr;

		if ((err = loadValues(attr)) != null) {
			JOptionPane.showMessageDialog(window, "Error loading Attribute: " + err,
			                              "Attribute Load Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Hidden list panels are left out of the layout by pack, so the dialog shrinks for
		// attributes without sub-elements.
		listPanel.setVisible(attr.allowsSubelements());
		pack();
		// Centres over the owner: for an owner at x=100 and width 800 and a dialog width of 400, x
		// = 100 + (800 - 400) / 2 = 300.
		int x = window.getLocation().x + (window.getSize().width - getSize().width) / 2;
		int y = window.getLocation().y + (window.getSize().height - getSize().height) / 2;
		setLocation(x, y);
		updateButtons();
		attrLabel.requestFocus();
		// The dialog is modeless, so this returns at once; results arrive later through the
		// "AttributeChanged" property change.
		setVisible(true);
	}

	TemplateAttribute getAttribute() {
		return currentAttribute;
	}

	/**
	 * A hidden dialog never reports unsaved data; otherwise the dialog's own edits or those
	 * pending in the sub-element list count.
	 */
	boolean hasUnsavedData() {
		if (!isShowing()) return false;
		if (!modified && (listPanel == null || !listPanel.hasUnsavedData())) return false;
		return true;
	}

	/**
	 * Returns true once the dialog is hidden. It returns false when the user declines to discard
	 * edits or when the sub-element list refuses to close; the dialog then stays open.
	 */
	boolean isOkayToClose() {
		if (!isShowing()) return true;
		if (modified) {
			if (JOptionPane.showConfirmDialog(this,
			                                  "Modified data in Attribute definition. \nOkay to proceed without saving?",
			                                  "Template Editor", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return false;
		}
		if (listPanel != null && !listPanel.isOkayToClose()) {
			JOptionPane.showMessageDialog(this, "Unable to close with open Qualifier Detail panel.\n" +
			                                    "Close panel and retry.", "Detail Panel",
			                              JOptionPane.ERROR_MESSAGE);
			return false;
		}
		setVisible(false);
		return true;
	}

	/**
	 * Returns null when the attribute validates, or its error message; showDialog does not show
	 * the dialog on a non-null result.
	 */
	private String loadValues(TemplateAttribute attr) {
		attrName = attr.getName();
		attrType = attr.getType();
		attrTypeObj = attr.getTypeObject();
		// Name, type, type object and read-only state are cached here because no control edits
		// them; unloadValues copies the first three back unchanged.
		attrReadOnly = attr.isReadOnly(builder.getTemplateUpdateNamespaceId());
		attrDesc.setText(attrName + "    (" + AttributeObject.getNameForType(attrType) + ")");

		attrLabel.setText(attr.getLabel());
		attrHelp.setText(attr.getHelp());
		hidden.setSelected(attr.isHidden());
		displayonly.setSelected(attr.isDisplayonly());
		required.setSelected(attr.isRequired());
		longvalue.setSelected(attr.isLongvalue());
		multiple.setSelected(attr.isMultiple());
		// No Validation is selected first; each non-empty setting below then selects its own radio
		// button. Because they share a ButtonGroup, the last setting present wins, in the order
		// namespace, subset, regex, value set, parent, range.
		noBox.setSelected(true);
		defvalue.setText(attr.getDefvalue());

		// The subset list is rebuilt on every load: subset names for concept templates, an empty
		// list otherwise.
		if (builder.getTemplateType().equals(Template.CONCEPT_TYPE)) {
			subset.setModel(new DefaultComboBoxModel(TemplateKBUtils.getSubsetNames()));
		} else subset.setModel(new DefaultComboBoxModel());

		if (attr.getNamespace().equals("")) space.setSelectedIndex(-1);
		else {
			space.setSelectedItem(attr.getNamespace());
			spaceBox.setSelected(true);
		}
		if (attr.getSubset().equals("")) subset.setSelectedIndex(-1);
		else {
			subset.setSelectedItem(attr.getSubset());
			subsetBox.setSelected(true);
		}
		if (attr.getRegex().equals("")) attrRegex.setText("");
		else {
			attrRegex.setText(attr.getRegex());
			regBox.setSelected(true);
		}
		if (attr.getValueSet() == null) valueArea.setText("");
		else {
			setValueArea(attr.getValueSet());
			setBox.setSelected(true);
		}
		// Loading a parent also reloads the value area from the parent's values, replacing any
		// value-set text written just above.
		if (attr.getParent().equals("")) {
			parent.setText("");
		} else {
			parent.setText(attr.getParent());
			loadParentValues(attr.getParent());
			parentBox.setSelected(true);
		}
		TemplateRange range = attr.getRange();
		if (range == null) clearRange();
		else {
			setRange(range.getLow(), range.getHigh());
			rangeBox.setSelected(true);
		}

		// Sub-element types, title and entries are loaded only for attributes that allow them;
		// otherwise the list is emptied.
		if (attr.allowsSubelements()) {
			listPanel.loadAttributeTypes(builder.getAttributeList(attr));
			listPanel.setTitle(attr.getSubelementName());
			listPanel.load(attr.getAttributes(), attr.getTemplate());
		} else listPanel.clear();
		if (attr.isConceptTermValued()) defvalue.setDroppable(true);
		else defvalue.setDroppable(false);
		// The setters above must not count as user edits, so the flag is reset after all of them
		// and before enablement is recomputed.
		modified = false;
		updateFields();

		return attr.validate();
	}

	/**
	 * Only the selected validation radio button's field is stored; every other validation setting
	 * is written as an empty string or null, so an attribute carries at most one validation.
	 */
	private void unloadValues(TemplateAttribute attr) {
		attr.setName(attrName);
		attr.setType(attrType);
		attr.setTypeObject(attrTypeObj);
		attr.setLabel(attrLabel.getText());
		attr.setHelp(attrHelp.getText());
		attr.setHidden(hidden.isSelected());
		attr.setDisplayonly(displayonly.isSelected());
		attr.setRequired(required.isSelected());
		attr.setLongvalue(longvalue.isSelected());
		attr.setMultiple(multiple.isSelected());
		attr.setDefvalue(defvalue.getText());

		TemplateValueSet set = null;
		TemplateRange range = null;
		if (spaceBox.isSelected()) attr.setNamespace((String) space.getSelectedItem());
		else attr.setNamespace("");
		if (parentBox.isSelected()) attr.setParent(parent.getText());
		else attr.setParent("");
		if (subsetBox.isSelected()) attr.setSubset((String) subset.getSelectedItem());
		else attr.setSubset("");
		if (regBox.isSelected()) attr.setRegex(attrRegex.getText());
		else attr.setRegex("");
		if (setBox.isSelected()) set = new TemplateValueSet(makeValueListVector());
		if (rangeBox.isSelected()) {
			range = new TemplateRange();
			// Spinner values are stored as decimal strings, for example 5 becomes "5".
			range.setLow(lowerVal.getValue() + "");
			range.setHigh(upperVal.getValue() + "");
		}
		attr.setRange(range);
		attr.setValueSet(set);
		// Sub-elements are replaced with whatever the list panel holds, even for attributes whose
		// list panel is hidden.
		if (listPanel != null) attr.setAttributes(listPanel.unload());
	}

	/**
	 * Returns "" when the parent is empty or its values were loaded, otherwise an error message;
	 * the message makes the parent field reject the text.
	 */
	private String loadParentValues(String parent) {

		/* Retrieve parent codes */
		if (!parent.equals("")) {
			Vector<String> values = TemplateKBUtils.getValueListForParent(parent,
			                                                              builder.getTemplateConceptNamespaceId());
			// A null lookup result leaves the value area unchanged and is reported as an illegal
			// parent.
			if (values == null) return "Illegal Parent specification. Not a Concept or Term.";
			else setValueArea(values);
		}
		return "";
	}

	/**
	 * Writes one entry per line, each ending in a newline; a null vector empties the area.
	 */
	private void setValueArea(Vector<String> vec) {
		StringBuffer sb = new StringBuffer();

		if (vec != null) {
			for (int i = 0; i < vec.size(); i++)
				sb.append((String) vec.get(i) + "\n");
		}
		valueArea.setText(sb.toString());
		// Caret 0 keeps the scroll view at the first entry of a long list.
		valueArea.setCaretPosition(0);
	}

	private Vector<String> makeValueListVector() {
		// Splitting on both CR and LF accepts any line ending. For "a\r\nb\n" the pieces are "a",
		// "" and "b", and the empty piece is dropped, giving [a, b]; lines of only spaces are
		// kept.
		String[] array = valueArea.getText().split("[\n\r]");
		Vector<String> vec = new Vector<String>();
		for (int i = 0; i < array.length; i++)
			if (!array[i].equals("")) vec.add(array[i]);
		return vec;
	}

	/**
	 * Value-list text area that marks the dialog modified when focus leaves with text that differs
	 * from its last recorded value.
	 */
	class MyTextArea extends JTextArea implements FocusListener {

		Color disabledBackground = new Color(235, 235, 235);
		/**
		 * Baseline for change detection; setText updates it, so text set by code never counts as
		 * an edit.
		 */
		String value = "";

		public MyTextArea() {
			addFocusListener(this);
		}

		public void setText(String s) {
			super.setText(s);
			value = s;
		}

		public void focusGained(FocusEvent fe) {
		}

		/**
		 * Temporary focus loss, such as switching windows, is ignored so that only a real move to
		 * another control is treated as committing the text.
		 */
		public void focusLost(FocusEvent fe) {
			if (fe.isTemporary()) return;
			if (!getText().equals(value)) modified = true;
			value = getText();
			updateButtons();
		}

		/**
		 * The background turns grey while disabled, so locked value lists are easy to see.
		 */
		public void setEnabled(boolean b) {
			setBackground((b) ? Color.white : disabledBackground);
			super.setEnabled(b);
		}
	}

	/**
	 * Text field that optionally accepts dropped concepts and checks its text with an optional
	 * Tester on Enter or on losing focus.
	 */
	class MyDroppableTextField extends ConceptDropField implements ActionListener, FocusListener {

		/**
		 * Last accepted text; processAction compares against it to decide whether the dialog is
		 * modified.
		 */
		String value = "";
		Tester tester;
		boolean drop;

		MyDroppableTextField(boolean drop) {
			this(drop, (Tester) null);
		}

		MyDroppableTextField(boolean drop, Tester test) {
			super(drop, true, true);
			tester = test;
			drop = false;
			addActionListener(this);
			addFocusListener(this);
		}

		/**
		 * While drop is set, the baseline is kept and the flag is reset, so text placed after
		 * getDropValue still counts as a change at the next processAction.
		 */
		public void setText(String s) {
			super.setText(s);
			if (!drop) value = s;
			drop = false;
		}

		/**
		 * Enter moves focus to the next control only when the text passes its tester.
		 */
		public void actionPerformed(ActionEvent ae) {
			if (processAction()) KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}

		public void focusGained(FocusEvent fe) {
		}

		/**
		 * Rejected text pulls focus back to this field; invokeLater defers the request until the
		 * current focus change has finished.
		 */
		public void focusLost(FocusEvent fe) {
			if (fe.isTemporary()) return;
			if (!processAction()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						requestFocus();
					}
				});
			}
		}

		/**
		 * Returns false, after showing the tester's message, when the text is rejected; otherwise
		 * it records the text as the new baseline and marks modified if it changed.
		 */
		private boolean processAction() {
			String err;
			if (tester != null) {
				if (!(err = tester.validate(getText())).equals("")) {
					JOptionPane.showMessageDialog(AttributeDetailPanel.this, err,
					                              "Attribute Error", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			if (!getText().equals(value)) modified = true;
			value = getText();
			updateButtons();
			return true;
		}

		/**
		 * Dropped objects become their name followed by their namespace name in brackets, e.g.
		 * "Item[Space]".
		 */
		protected String getDropValue(DTSObject obj) {
			drop = true;
			return obj.getName() +
			       "[" + TemplateKBUtils.getNamespaceName(obj.getNamespaceId()) + "]";
		}
	}

	/**
	 * Combo box that listens to its own action events to track selection changes against a
	 * recorded value.
	 */
	class MyComboBox extends JComboBox {

		String value = "";

		public MyComboBox() {
			addActionListener(this);
		}

		/**
		 * This overloads setSelectedItem(Object) and applies only to calls whose argument is typed
		 * String; it also sets the recorded value.
		 */
		public void setSelectedItem(String s) {
			super.setSelectedItem(s);
			value = s;
		}

		public void actionPerformed(ActionEvent ae) {
			// Clearing the selection (index -1) never marks the dialog modified; only choosing a
			// real entry that differs from the recorded value does.
			if (getSelectedIndex() >= 0 && !((String) getSelectedItem()).equals(value)) modified = true;
			value = (String) getSelectedItem();
			updateButtons();
			// Every action event moves focus on to the next control.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}
	}

	/*************************************************************
	 * Property Change Event framework
	 *************************************************************/
	private Vector<PropertyChangeListener> listeners;

	/**
	 * Listeners go into this class's own list instead of the inherited support, so they receive
	 * the events sent by the two-argument firePropertyChange below; the list is created on first
	 * registration.
	 */
	public void addPropertyChangeListener(PropertyChangeListener al) {
		if (listeners == null) listeners = new Vector<PropertyChangeListener>();
		listeners.addElement(al);
	}

	public void removePropertyChangeListener(PropertyChangeListener al) {
		if (listeners != null) listeners.removeElement(al);
	}

	/**
	 * With no listener ever registered this returns at once; otherwise each listener is called in
	 * registration order.
	 */
	protected void firePropertyChange(String property, Object obj) {
		if (listeners == null) return;
		// The old value is always null; the new value is the object passed in, such as the saved
		// attribute.
		PropertyChangeEvent pce = new PropertyChangeEvent(this, property, null, obj);
		for (int i = 0; i < listeners.size(); i++)
			((PropertyChangeListener) listeners.elementAt(i)).propertyChange(pce);
	}

	/**
	 * Field check used by MyDroppableTextField: it returns "" to accept the text, or a message to
	 * show and reject it. It must not return null, because processAction calls equals on the
	 * result.
	 */
	interface Tester {
		String validate(String s);
	}
}
