package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportField;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * AbstractEditPanel is the base of all the Parameter Edit panels.
 *	It provides basic support for the panel and creating the
 * 	common parts of the Source panel.
 */
public abstract class AbstractEditPanel implements ActionListener, ChangeListener {
	public static final String ACTION_DELIM = ":";
	private static final boolean debug = false;
	
	protected static Integer ONE = new Integer(1);
	
	private JDialog 	dialog;
	protected JPanel	sourcePanel;
	protected ParameterFilters filters;
	protected ParameterValidators validators;
		
	// Source panel components
	protected JRadioButton fieldBtn;
	protected JRadioButton literalBtn;
	protected JRadioButton noValueBtn;
	protected JCheckBox inheritBox;
	protected JCheckBox addBox;
	protected JCheckBox reqBox;
	protected JCheckBox encodedBox;
	protected EditTextField[] actionFields;
	protected EditTextField literalText;
	protected JComboBox<String> encodedCombo;
	protected JComboBox<String> literalCombo;

	// Buttons
	protected JButton	saveBtn;
	protected JButton	cancelBtn;
	protected JButton	clearBtn;
	protected JButton	testBtn;
	
	// Field position in import file
	protected JSpinner position;
	
	protected ImportWizardFieldTable table;
	
	private Window	owner;
	private String parmValue;
	private String loadErr;
	
	protected ImportField.Type attrType;
	protected ImportWizardFieldTable.Component attrComp;
	protected boolean isConceptPanel;
	
	//
	// Public methods
	//
	
	/**
	 * Construct a new basic edit panel. The table is the list
	 *	of available fields from the import file.
	 */
	AbstractEditPanel(ImportWizardFieldTable table) {
		// Subclasses are created before their own fields are initialised, so the hooks called from
		// here (fillSourcePanel, showSourcePanel and the others) run against a subclass whose
		// fields still hold defaults.
		debugLog("start constructor of " + this);
		this.table = table;
		// The owner is taken from the field table's window and must be a JDialog or JFrame; any
		// other window type fails the cast in the else branch.
		owner = SwingUtilities.windowForComponent(table);
		if (owner instanceof JDialog) {
			dialog = new JDialog((JDialog)owner, " Parameters ", true);
		} else {
			dialog = new JDialog((JFrame)owner, " Parameters ", true);
		}
		// Hiding rather than disposing lets the same dialog be reused by each later showDialog
		// call.
		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		// Load errors are shown once the dialog is on screen, so the message box gets a visible
		// parent; clearing loadErr afterwards keeps it from showing again on the next activation.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent we) {
				// loadErr is set in showDialog before the dialog is made visible, so it is never
				// null here once shown.
				if (!loadErr.equals("")) {

					// substring(1) drops the first character of the collected error text, so each
					// error piece is expected to start with a one-character separator.
					JOptionPane.showMessageDialog(dialog,
						loadErr.substring(1) + "\n\nCorrect and save parameters.",
						"Parameter Load Error", JOptionPane.ERROR_MESSAGE);
					loadErr = "";
				}
			}
		});
		// Closing the owner also disposes this modal dialog so it does not outlive its parent.
		owner.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dialog.dispose();
			}
		});
		
		// buildMainPanel calls the subclass hooks, so every field those hooks use must be set
		// before this point.
		dialog.setContentPane(buildMainPanel());
		
		dialog.pack();
		debugLog("end constructor");		
	}
	
	/**
	 * Show the parameter edit Panel for the given component and type.
	 *	The component name and type identify the component and its type.
	 *  The boolean value indicates if this panel is to support namespace
	 *	or not. Values areMetaType, MetaAttribute, Property or Relationship
	 *  components and their types.
	 *
	 * @param target component name
	 * @param isCon true if panel is for a concept
	 * @param nsType true if panel is namespace specific
	 * @param type is String, EnumValue, etc.
	 * @param comp Metatype, Metaattribute, property, relationship
	 * @param val the current parameter value
	 * @return the edited value
	 */
	public String showDialog(String target, boolean isCon, boolean nsType, ImportField.Type type, ImportWizardFieldTable.Component comp, String val) {
		isConceptPanel = isCon;
		attrType = type;		// type of table field
		attrComp = comp;
		debugLog("start dialog " + getPanelTitle());

		dialog.setTitle(" " + getPanelTitle() + " Parameters ");
		
		// Configure the dialog based on the parent type
		configurePanel(target, nsType);
		debugLog("end configure panel " + getPanelTitle());


		// Packing again after configurePanel sizes the dialog to the fields it now shows.
		dialog.pack();
		
		// Center of owner window
		int x = owner.getLocation().x + ((owner.getSize().width - dialog.getSize().width)/2);
		int y = owner.getLocation().y + ((owner.getSize().height - dialog.getSize().height)/2);
		dialog.setLocation(x, y);

		// Load and clean input value
		parmValue = val;
		ImportValue impVal = new ImportValue();
		// Errors from parsing and from loading are appended in that order; a null result adds
		// nothing.
		loadErr = "";
		
		loadErr += errText(impVal.parseParameters(parmValue));
		loadErr += errText(loadParmFields(impVal));
		
		// Save starts disabled and only becomes enabled after a child change event or a spinner
		// change.
		saveBtn.setEnabled(false);
		
		// Update edit fields based on settings
		enablePanel();
		
		// Show the dialog and return the (edited) value
		dialog.setVisible(true);
		debugLog("end dialog " + attrType);

		// Returns the value passed in unless Save serialised a new one.
		return parmValue;
	}
	
	public String loadParameterFields(ImportValue impVal) {
		return loadParmFields(impVal);
	}

	public void unloadParameterFields(ImportValue impVal) {
		unloadParmFields(impVal);
	}

	private void debugLog(String mess) {
	}

	private static String errText(Object err) {
		return err == null ? "" : err.toString();
	}
	
	
	//
	// Protected methods to be overwritten in subclasses
	//
	
	/**
	 * Return the title for this edit panel. To be overriden in subclasses.
	 *
	 * @return the title of this panel
	 */
	protected String getPanelTitle() {
		return "unknown";
	}
	
	/**
	 * Returns true if Source panel is shown. The source panel identifies
	 * the source data (such as field, "add" and "require" flags.)
	 * To be overriden in subclasses, if shown.
	 *
	 * @return true if Source panel is shown.
	 */
	protected boolean showSourcePanel() {
		return true;
	}
	
	/**
	 * If showSourcePanel returns true, then this method must be overriden.
	 * Provides GUI to populate Source panel.
	 */
	protected void fillSourcePanel() {
		// Subclasses fill in the panel as required
	}
	
	/**
	 * Returns true if Filters panel is shown.
	 * A Filter panel is not shown by default.
	 * Override method to return true to show it.
	 *
	 * @return true if Filters panel is shown.
	 */
	protected boolean showFiltersPanel() {
		return false;
	}
	
	/**
	 * Returns true if Validators panel is shown.
	 * A Validators panel is not shown by default.
	 * Override method to return true to show it.
	 *
	 * @return true if Validators panel is shown.
	 */
	protected boolean showValidatorsPanel() {
		return false;
	}
	
	/**
	 * Configure (refine) the dialog to show only the fields as appropriate
	 * @param target the target node name
	 * @param nsPanel true if namespace paramter
	 */
	protected void configurePanel(String target, boolean nsPanel) {
		// May override this method if needed
	}
	
	/**
	 * Enable the fields as appropriate. To be overriden if subclass has Source Panel.
	 */
	protected void enableFields() {
		// May override this method if needed
	}
	
	/**
	 * Validate the values entered in the Panel. To be overriden.
	 * @return String null if valid values, error string otherwise
	 */
	protected String validateValues() {
		return null;			// No cheking by default
	}
	
	/**
	 * Load the parameter fields into the panel. To be overriden.
	 * Returns error string if errors occur during load.
	 * 
	 * @param impVal the Import data bean
	 * @return error text if load fails
	 */
	protected String loadParmFields(ImportValue impVal) {
		return null;		// Nothing to do in this panel
	}
	
	/**
	 * Unload the parameter fields from the panel. To be overriden.
	 * @param impVal the Import data bean
	 */
	protected void unloadParmFields(ImportValue impVal) {
		// Nothing to do in this panel
	}
	
	//
	// protected methods for subclasses
	//
	
	protected static final Insets MARGIN = new Insets(2,5,2,5);
	protected static final Insets LEFT_INDENT = new Insets(2,35,2,5);
	
	/**
	 * Add the "value from field" option to the source panel.
	 * If isAvail is true, the field option is shown as a selectable
	 * button; otherwise it is shown as a plain label.
	 *
	 */
	protected void addValueFromField(boolean isAvail) {		// Row 1
		fieldBtn = new JRadioButton("<html>Use value from import file <u>F</u>ield:</html>");
		fieldBtn.addActionListener(this);
		
		// Field number
		position = new JSpinner(new SpinnerNumberModel(1,1,100,1));
		position.addChangeListener(this);
		
		// When the field option is unavailable, a label with the same text takes its grid cell so
		// the layout stays aligned.
		sourcePanel.add(isAvail ? fieldBtn : new JLabel(fieldBtn.getText()), new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,MARGIN,0,0));
		sourcePanel.add(position, new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,MARGIN,0,0));
	}
	
	/**
	 * Add the Require Value option. The row parameter specifies the row to
	 * add in the source panel.
	 * Required fields must have a value (or processing stops with an error).
	 *
	 * @param row
	 */
	protected void addRequireBox(int row) {
		reqBox = new JCheckBox("<html><u>R</u>equire a value (empty is error).</html>");
		reqBox.addActionListener(this);
		
		sourcePanel.add(reqBox, new GridBagConstraints(0,row,2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE, LEFT_INDENT,0,0));
	}
	
	/**
	 * Add the "Add if not present" checkbox.
	 *
	 * @param row
	 * @param label is label to go in the "add if not present" ("node", "property", etc.)
	 */
	protected void addAddBox(int row, String label) {
		addBox = new JCheckBox();
		setAddBoxTitle(label);
		addBox.addActionListener(this);
		
		sourcePanel.add(addBox, new GridBagConstraints(0,row,2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,LEFT_INDENT,0,0));
	}
	
	protected void setAddBoxTitle(String label) {
		addBox.setText("<html><u>A</u>dd " + label + " if not present (must be in import Namespace).</html>");
	}
	
	/**
	 * Add an Encoded panel at the indicated row.
	 *
	 * @param row
	 */
	protected void addEncodedBox(int row) {
		encodedBox = new JCheckBox("<html>Value is <u>e</u>ncoded via:</html>");
		encodedBox.addActionListener(this);
		sourcePanel.add(encodedBox, new GridBagConstraints(0,row,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,LEFT_INDENT,0,0));
		
		encodedCombo = new JComboBox<>();
		// The prototype value fixes the combo width so the layout does not change as items are
		// loaded.
		encodedCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		encodedCombo.addActionListener(this);
		sourcePanel.add(encodedCombo, new GridBagConstraints(1,row,2,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,MARGIN,0,0));
	}
	
	/**
	 * Add an Inherit option at the indicated row.
	 * @param row
	 */
	protected void addInheritBox(int row) {
		inheritBox = new JCheckBox("<html>If <u>B</u>lank, use previous concept/term value.</html>");
		inheritBox.addActionListener(this);
		
		sourcePanel.add(inheritBox, new GridBagConstraints(0,row,2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,LEFT_INDENT,0,0));
	}

	/**
	 * Add a Literal option to the source panel at the indicated row.
	 */
	protected void addLiteralField(int row) {
		literalBtn = new JRadioButton("<html>Use literal <u>V</u>alue:</html>");
		literalBtn.addActionListener(this);
		sourcePanel.add(literalBtn, new GridBagConstraints(0, row,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE,MARGIN,0,0));
		
		literalText = new EditTextField();
		literalText.addActionListener(this);
		sourcePanel.add(literalText, new GridBagConstraints(1,row,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,MARGIN,0,0));
	}

	/**
	 * Add a Literal option to the source panel at the indicated row with a preselect combo box.
	 */
	protected void addLiteralCombo(int row, boolean isType) {
		if (isType) {
			literalBtn = new JRadioButton("<html>Use literal <u>V</u>alue:</html>");
		} else {
			literalBtn = new JRadioButton("<html>Use existing Namespace <u>V</u>alue:</html>");
		}
		literalBtn.addActionListener(this);
		sourcePanel.add(literalBtn, new GridBagConstraints(0, row,1,1,0,0,GridBagConstraints.WEST, GridBagConstraints.NONE,MARGIN,0,0));
		
		literalCombo = new JComboBox<>();
		literalCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		literalCombo.addActionListener(this);
		sourcePanel.add(literalCombo, new GridBagConstraints(1,row,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,MARGIN,0,0));
	}
	
	/**
	 * Add a group of edit text fields to the indicated row and labels.
	 *
	 * @param row
	 * @param labels of the field values (e.g. From:, To:, etc.)
	 */
	protected void addActionFields(int row, String[] labels) {
		actionFields = new EditTextField[labels.length];
		for (int i = 0; i < labels.length; ++i) {
			actionFields[i] = new EditTextField();
			sourcePanel.add(new JLabel(labels[i] + ": ", JLabel.RIGHT), new GridBagConstraints(0,row + i,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE, MARGIN,0,0));
			sourcePanel.add(actionFields[i], new GridBagConstraints(1,row + i,1,1,1,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL, MARGIN,0,0));
		}
	}
	
	/**
	 * Group the buttons in an "or" relathionship so only one is selected.
	 * All buttons are added to the group.
	 *
	 * @param buttons
	 */
	protected void createButtonGroup(JRadioButton... buttons) {
		ButtonGroup group = new ButtonGroup();
		
		for (JRadioButton button : buttons) {
			group.add(button);
		}
	}
	
	/**
	 * Subclass of JTextField that provides listeners to monitor edit changes.
	 * This subclass is used by AbstractEditPanel.
	 */
	protected class EditTextField extends JTextField {
		EditTextField() {
			getDocument().addDocumentListener(new DocumentListener() {
				public void removeUpdate(DocumentEvent de) {
					// Any text change is sent to the panel as a non-button action, which refreshes
					// the enabled fields and enables Save.
					actionPerformed(new ActionEvent(this, 0, ""));
				}
				public void changedUpdate(DocumentEvent de) {
					actionPerformed(new ActionEvent(this, 0, ""));
				}
				public void insertUpdate(DocumentEvent de) {
					actionPerformed(new ActionEvent(this, 0, ""));
				}
			});
		}
	}

	
	//
	// Private methods
	//
	
	/**
	 * Build the Main panel and controls for the dialog.
	 * @return the main panel
	 */
	private JPanel buildMainPanel() {
	
		// Realize the dummy button group here since it is used in enableFields
		noValueBtn = new JRadioButton("dummy", true);
		noValueBtn.addActionListener(this);


		JPanel panel = new JPanel(new BorderLayout());
		

		// Add source area at top
		if (showSourcePanel()) {
			sourcePanel = new JPanel(new GridBagLayout());
			sourcePanel.setBorder(new TitledBorder(" Source "));
			sourcePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

			fillSourcePanel();
			panel.add(sourcePanel, BorderLayout.PAGE_START);
		}
		// Add filter and validator panels
		// Add filter and validator SEPARATELY and at "Center" and "South"
		filters = new ParameterFilters();
		filters.addActionListener(this);
		validators = new ParameterValidators();
		validators.addActionListener(this);
		if (showFiltersPanel() || showValidatorsPanel()) {
			JPanel innerPanel = new JPanel(new BorderLayout());
			if (showFiltersPanel()) innerPanel.add(filters, BorderLayout.CENTER);
			if (showValidatorsPanel()) innerPanel.add(validators, BorderLayout.SOUTH);
			panel.add(innerPanel, BorderLayout.CENTER);
		}
		
		// Build Buttons panel
		JPanel buttons = new JPanel();
		
		saveBtn = new JButton(" Save ");
		saveBtn.addActionListener(this);
		buttons.add(saveBtn);
		
		clearBtn = new JButton(" Clear All ");
		clearBtn.addActionListener(this);
		buttons.add(clearBtn);
		
		testBtn = new JButton(" Test ");
		testBtn.addActionListener(this);
		buttons.add(testBtn);
		
		cancelBtn = new JButton(" Cancel ");
		cancelBtn.addActionListener(this);
		buttons.add(cancelBtn);
		panel.add(buttons,BorderLayout.SOUTH);

		return panel;
	}
	
	/**
	 * Helper to preload the Encoded Combo box.
	 */
	protected void loadEncodedCombo(boolean isConcept) {
		encodedCombo.setModel(new DefaultComboBoxModel<>(table.getEncodedAttrNames(isConcept)));
		// Selecting index 0 requires getEncodedAttrNames to return at least one name, otherwise
		// this throws.
		encodedCombo.setSelectedIndex(0);
	}
	
	//
	// Event handling
	//
	
	/**
	 * Handle Button actions. Set the param Value as appropriate for Save.
	 * @see ActionListener
	 */
	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		if (src instanceof JButton) {
			if (src == clearBtn) {
				// Clearing reloads the fields from an empty ImportValue, so each field falls back
				// to its default.
				loadParmFields(new ImportValue());
				enablePanel();
			} else if (src == cancelBtn) {
				dialog.setVisible(false);
			} else if (src == saveBtn) {
				String err = validateValues();
				if (err != null) {
					showParameterError(err);
				} else {
					// Only a successful validation replaces parmValue; Cancel and the close box
					// keep the original value.
					ImportValue impVal = new ImportValue();
					unloadParmFields(impVal);
					parmValue = impVal.serialize();
					dialog.setVisible(false);
				}
			} else if (src == testBtn) {
				String err = validateValues();
				if (err != null) {
					showParameterError(err);
				} else {
					// Test unloads into a fresh ImportValue and leaves parmValue unchanged.
					ImportValue impVal = new ImportValue();
					unloadParmFields(impVal);
					
					ParameterTestPanel.showTestDialog(dialog, impVal, getPanelTitle());
				}
			}
		} else {		// Enable Save button after any child panel change
			// Every event that does not come from a button, including document edits and filter or
			// validator changes, marks the panel as changed.
			enablePanel();
			saveBtn.setEnabled(true);
		}
	}
	
	/**
	 * Enable the appropriate fields on the panel.
	 * The <b>enableFields</b> method is overridden to control
	 * the specific fields.
	 */
	private void enablePanel() {
		testBtn.setEnabled(false);
		
		enableFields();
		// Test is enabled only when there is at least one filter or validator.
		if (filters.hasFilters() || validators.hasValidators()) testBtn.setEnabled(true);
	}
	
	/**
	 * Enable the Test button based on whether there are filters and/or validators.
	 */
	private void updateTest() {
		testBtn.setEnabled(filters.hasFilters() || validators.hasValidators());
	}
	
	/**
	 * Handle ChangeListener events (e.g. File position spinner is changed)
	 * @see ChangeListener
	 */
	@Override
	public void stateChanged(ChangeEvent ce) {
		saveBtn.setEnabled(true);
	}
	
	/**
	 * The delimiter is not allowed inside an action name because the names are joined and split on
	 * it.
	 */
	protected String validateActions(String[] labels) {
		for (int i = 0; i < labels.length; ++i) {
			if (actionFields[i].getText().contains(ACTION_DELIM)) {
				return labels[i] + " name cannot contain a '" + ACTION_DELIM + "'.";
			}
		}
		return null;
	}
	
	protected void loadActions(ImportValue impVal, JTextField[] fields, String actString) {
		String str = impVal.getStringValue(ImportValue.Parameter.ACTION, actString);
		// Keep trailing empty actions so every field gets a value
		String[] vals = str.split(ACTION_DELIM, -1);
		for (int i = 0; i < fields.length; ++i) {
			// Missing parts leave their fields empty.
			fields[i].setText(i < vals.length ? vals[i] : "");
		}
	}
	
	/**
	 * Inverse of loadActions: fields a, empty, c give "a::c".
	 */
	protected String unloadActions(JTextField[] fields) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.length; ++i) {
			if (i > 0) sb.append(ACTION_DELIM);
			sb.append(fields[i].getText());
		}
		return sb.toString();
	}
	
	protected Integer getInteger(String s) {
		// Throws NumberFormatException on text that is not a whole number.
		return new Integer(Integer.parseInt(s));
	}
	
	private void showParameterError(String mess) {
		JOptionPane.showMessageDialog(dialog, mess, "Parameter Error", JOptionPane.ERROR_MESSAGE);
	}
}
