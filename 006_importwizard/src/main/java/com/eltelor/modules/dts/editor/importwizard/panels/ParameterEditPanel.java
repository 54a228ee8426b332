/*
 * Builds a modal Swing dialog that edits one import-field parameter string, choosing which
 * controls to lay out from the component kind given to the constructor. showDialog records the
 * attribute type and the concept/term mode, calls configurePanel to set visibility and combo
 * models, parses the incoming string into an ImportValue and pushes it into the controls through
 * loadParmFields, then blocks until the dialog hides. Save runs validateValues, reads the controls
 * back through unloadParmFields into a fresh ImportValue and stores its serialized form in
 * parmValue, which showDialog returns. enableFields keeps every control consistent with the field,
 * literal or hidden none choice after each load and toggle, and the filter and validator subpanels
 * read and write their own parameters in the same ImportValue.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;
import com.eltelor.modules.dts.editor.importwizard.ImportWizardUtils;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportField;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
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

/**
 * A replaceable bean panel for displaying and editing ImportWizardFrame
 * parameter entries, which mainly do field value parsing.
 */

public class ParameterEditPanel
  implements ActionListener, ChangeListener
{
  /**
   * Separates the per-label names inside the single ACTION parameter, so no name may contain it;
   * validateValues rejects any that do.
   */
  public static final String ACTION_DELIM = ":";
  /**
   * Gates debugLog output; with false, debugLog prints nothing.
   */
  private static final boolean debug = false;
  /**
   * Each label array pairs index by index with a text field array of the same length and with the
   * colon-separated default below; the four labels here match the four names in ACTION_DEFAULT.
   */
  private static final String[] ACTION_LABEL = { "Create",
                                                 "Replace",
                                                 "Update",
                                                 "Delete",
                                               };
  /**
   * Used by loadActions when no ACTION parameter is stored; splitting it on the delimiter yields
   * four names, one per action field.
   */
  private static final String ACTION_DEFAULT = "CREATE:REPLACE:UPDATE:DELETE";
  private static final String[] STATUS_LABEL = { "Active",
                                                 "Inactive",
                                                 "Deleted",
                                               };
  /**
   * Also becomes the status combo model through getStatusNames, so the literal status choices are
   * the same three names the field defaults use.
   */
  private static final String STATUS_DEFAULT = "ACTIVE:INACTIVE:DELETED";
  private static final String[] PREFERRED_LABEL = { "Preferred",
                                                  };
  private static final String PREFERRED_DEFAULT = "PREFERRED";
  private static final String[] MODIFIER_LABEL = { "Only",
                                                   "All",
                                                   "Children",
                                                   "Descendants",
                                                   "Exclude",
                                                   "Exclude All",
                                                   "Exclude Children",
                                                   "Exclude Descendants",
                                               };
  /**
   * Splitting gives eight names, one per MODIFIER_LABEL row, and getModifierNames offers the same
   * eight as literal choices.
   */
  private static final String MODIFIER_DEFAULT = "ONLY:ALL:CHILDREN:DESCENDANTS:EXCLUDE:EXCLUDE ALL:EXCLUDE_CHILDREN:EXCLUDE DESCENDANTS";
  /**
   * Placeholder that getNamespaceList puts first when nsType is true; unloadParmFields saves it as
   * an empty LITERAL and loadParmFields maps an empty LITERAL back to it.
   */
  private static final String DEFAULT_NAMESPACE = "(Import Namespace)";

  /**
   * Fixed at construction; every is...Panel test reads it to decide which controls are laid out,
   * loaded, validated and saved.
   */
  private ImportWizardFieldTable.Component panelCode;
  private JDialog dialog;
  private ParameterFilters filters;
  private ParameterValidators validators;
  private JRadioButton fileValue;
  private JRadioButton literalValue;
  private JRadioButton noValue;     // hidden radio button selected when neither field nor literal is used
  private JCheckBox inheritValue;
  private JCheckBox addOption;
  private JCheckBox reqOption;
  private JCheckBox delKeyOption;
  private JCheckBox pdelKeyOption;
  private JCheckBox encodeOption;
  private JCheckBox multiOption;
  private JCheckBox prefOption;
  private JRadioButton setOption;
  private JRadioButton delOption;
  private JRadioButton updateOption;
  private JRadioButton statusDelOption;
  private JRadioButton permDelOption;
  /**
   * The arrays start empty; initializeSelectionFields fills every slot in the constructor before
   * layout or any load.
   */
  private JTextField[] actionText = new JTextField[ACTION_LABEL.length];
  private JTextField[] statusText = new JTextField[STATUS_LABEL.length];
  private JTextField[] modifierText = new JTextField[MODIFIER_LABEL.length];
  private JTextField[] preferredText = new JTextField[PREFERRED_LABEL.length];
  private JTextField literalText;
  private JTextField multiDelim;
  private JComboBox<String> encodedCombo;
  private JComboBox<String> typeCombo;
  private JButton save, cancel, clear, test;
  private JSpinner position;
  /**
   * Used by showDialog to center the dialog over this window.
   */
  private java.awt.Window owner;
  /**
   * With encodedConcepts, records whether encodedCombo has a model and whether it was built for
   * concept or term attributes, so loadEncoded reloads only when that choice changes.
   */
  private boolean encodedLoaded;
  private boolean encodedConcepts;
  private String pendingEncode;       // stored encoding to select once the encoded list is loaded

  /**
   * Value enableFields puts in the spinner whenever the field source is not chosen.
   */
  private static Integer ONE = new Integer(1);
  String parmValue;             // serialized value passed in/out of dialog
  String loadErr;               // parameter load error display
  ImportField.Type attrType;     // set for show request by caller
  boolean isConceptPanel;       // true if concept panel, else term panel


  /**
   * Return a dialog with panel for editing ImportWizardFrame parameter entries.
   */

  public ParameterEditPanel(java.awt.Window owner,
                            ImportWizardFieldTable.Component code)
  {
    debugLog("start construct of " +code);
    this.panelCode = code;
    // The owner must be a JDialog or a JFrame, since any other window type fails the cast. The
    // dialog is modal, which is what makes showDialog's setVisible call block.
    if (owner instanceof JDialog)
      this.dialog = new JDialog((JDialog) owner, " Parameters ", true);
    else
      this.dialog = new JDialog((JFrame) owner, " Parameters ", true);
    this.owner = owner;
    // Hiding rather than disposing keeps one dialog reusable across showDialog calls; closing the
    // frame hides it just as Cancel does, leaving parmValue as given.
    this.dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    this.dialog.addWindowListener(new WindowAdapter() {
      public void windowActivated(WindowEvent we) {
        // loadErr is filled by showDialog just before setVisible; the first activation after a
        // load with errors shows them once and clears the text so later activations stay quiet.
        // substring(1) drops the first character of the accumulated message.
        if (!loadErr.equals("")) { // show load errors at first display
          JOptionPane.showMessageDialog(dialog,
              loadErr.substring(1)+"\n\nCorrect and save parameters.",
              "Parameter Load Error", JOptionPane.ERROR_MESSAGE);
          loadErr = "";
        }
      }
    });

    // Ties the dialog's lifetime to the owner, since HIDE_ON_CLOSE alone would keep the hidden
    // dialog alive after the owner closes.
    owner.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dialog.dispose();
      }
    });

    JPanel panel = new JPanel(new BorderLayout());
    JPanel source;

    if (isTypePanel())
      this.fileValue =
        new JRadioButton("<html>Use Type name value from import file "
                         +"<u>F</u>ield:</html>");
    else
      this.fileValue =
        new JRadioButton("<html>Use value from import file "
                         +"<u>F</u>ield:</html>");
    this.fileValue.addActionListener(this);

    if (isTypePanel())
      this.literalValue =
        new JRadioButton("<html>Use existing Type <u>V</u>alue:</html>");
    else if (isNamespacePanel())
      this.literalValue =
        new JRadioButton("<html>Use existing Namespace <u>V</u>alue:</html>");
    else
      this.literalValue =
        new JRadioButton("<html>Use literal <u>V</u>alue:</html>");
    this.literalValue.addActionListener(this);

    // This button is never added to a layout; selecting it deselects both visible source choices,
    // which enableFields and validateValues read as no source.
    this.noValue = new JRadioButton("dummy", true);
    this.noValue.addActionListener(this);

    ButtonGroup group = new ButtonGroup();
    group.add(this.fileValue);
    group.add(this.literalValue);
    group.add(this.noValue);

    this.inheritValue =
      new JCheckBox("<html>If <u>B</u>lank, use previous"
                    +" concept/term value.</html>");
    this.inheritValue.addActionListener(this);

    if (isTypePanel())
      this.addOption =
        new JCheckBox("<html><u>A</u>dd attribute Type if not present "
                         +"(must be in import Namespace).</html>");
    else
      this.addOption =
        new JCheckBox("<html><u>A</u>dd Concept/Term if not present "
                         +"(must be in import Namespace).</html>");
    this.addOption.addActionListener(this);

    // Add, status delete and permanent delete are kept mutually exclusive by actionPerformed
    // instead of a ButtonGroup, so all three can also be unchecked together.
    this.delKeyOption =
      new JCheckBox("<html>Set Concept/Term status to <u>d</u>eleted.</html>");
    this.delKeyOption.addActionListener(this);

    this.pdelKeyOption =
      new JCheckBox("<html>Permanently delete Concept/Term.</html>");
    this.pdelKeyOption.addActionListener(this);

    this.reqOption =
      new JCheckBox("<html><u>R</u>equire a value (empty is error).</html>");
    this.reqOption.addActionListener(this);

    this.encodeOption =
      new JCheckBox("<html>Value is <u>e</u>ncoded via:</html>");
    this.encodeOption.addActionListener(this);

    this.multiOption =
      new JCheckBox("<html><u>M</u>ultiple values with delimiter:</html>");
    this.multiOption.addActionListener(this);

    this.prefOption =
      new JCheckBox("<html>Mark as <u>P</u>referred Synonym.</html>");
    this.prefOption.addActionListener(this);

    this.setOption = new JRadioButton("<html>Set attribute instance.</html>");
    this.setOption.addActionListener(this);

    this.delOption = new JRadioButton("<html>Delete attribute instance.</html>");
    this.delOption.addActionListener(this);

    this.updateOption = new JRadioButton("<html>Update attribute.</html>");
    this.updateOption.addActionListener(this);

    // The local group is reused: Set, Delete and Update form one exclusive group, and the two
    // delete modes below form another.
    group = new ButtonGroup();
    group.add(this.setOption);
    group.add(this.delOption);
    group.add(this.updateOption);

    this.statusDelOption =
      new JRadioButton("<html>Delete (+Replace) via status.<html>");
    this.statusDelOption.addActionListener(this);

    this.permDelOption =
      new JRadioButton("<html>Delete (+Replace) permanently.<html>");
    this.permDelOption.addActionListener(this);

    group = new ButtonGroup();
    group.add(this.statusDelOption);
    group.add(this.permDelOption);

    this.literalText = new JTextField(30);
    this.literalText.addActionListener(this);
    this.multiDelim = new JTextField(2);
    this.multiDelim.addActionListener(this);

    // Every array gets text fields even when its panel kind never shows them, so enableFields,
    // validateValues and loadActions can touch all four without null checks.
    initializeSelectionFields(this.actionText);
    initializeSelectionFields(this.statusText);
    initializeSelectionFields(this.modifierText);
    initializeSelectionFields(this.preferredText);

    this.encodedCombo = new JComboBox<String>();
    this.encodedConcepts = false;
    this.encodedLoaded = false;
    // A fixed prototype width keeps pack from depending on item lengths, which matters because the
    // encode list may arrive after the dialog is packed.
    this.encodedCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
    this.encodedCombo.addActionListener(this);

    this.typeCombo = new JComboBox<String>();
    this.typeCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
    this.typeCombo.addActionListener(this);

    // Field number spinner: range 1 to 100, step 1, starting at 1.
    this.position = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
    this.position.addChangeListener(this);

    source = new JPanel();
    source.setBorder(new TitledBorder(" Source "));
    source.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    GridBagLayout gb = new GridBagLayout();
    source.setLayout(gb);
    GridBagConstraints gc = new GridBagConstraints();
    // Rows are added top to bottom by advancing gridy; column 0 holds a label or check box and
    // column 1 its matching input.
    gc.anchor = GridBagConstraints.WEST;
    gc.fill = GridBagConstraints.NONE;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gc.gridx = 0;
    gc.gridy = 0;
    gc.weightx = 0.0;
    gc.insets = new Insets(2,5,2,5);
    // Key panels always read from a field, so a plain label with the button's text replaces the
    // radio; fileValue stays out of the layout, yet loadParmFields still selects it.
    if (isKeyPanel())
      source.add(new JLabel(this.fileValue.getText()), gc);
    else
      source.add(this.fileValue, gc);
    gc.gridx = 1;
    source.add(this.position, gc);
    gc.gridy++;
    gc.gridx = 0;
    // The 35-pixel left inset indents the source options beneath the field choice.
    gc.insets = new Insets(2,35,2,5);
    gc.gridwidth = 2;
    // The blank-inherit option is shown on every panel except type and the four panels with name
    // tables.
    if (!(isTypePanel()
          || isSpaceActionPanel()
          || isStatusActionPanel()
          || isSubsetActionPanel()
          || isPreferredPanel())) {
      source.add(this.inheritValue, gc);
      gc.gridy++;
    }
    // Key panels get add and both delete options; type panels get only the add option, with its
    // type-specific label.
    if (isKeyPanel()) {
      source.add(this.addOption, gc);
      gc.gridy++;
      source.add(this.delKeyOption, gc);
      gc.gridy++;
      source.add(this.pdelKeyOption, gc);
      gc.gridy++;
    } else {
      if (isTypePanel()) {
        source.add(this.addOption, gc);
        gc.gridy++;
      }
    }
    if (isValueQualifierPanel() || isSpaceActionPanel()
                                || isSubsetActionPanel()
                                || isStatusActionPanel()) {
      source.add(this.reqOption, gc);
      gc.gridy++;
    }
    // Encode row for value and key panels; configurePanel may later hide it on value panels
    // depending on the attribute type.
    if (isValuePanel() || isKeyPanel()) {
      gc.insets = new Insets(2,35,2,5);
      gc.gridwidth = 1;
      source.add(this.encodeOption, gc);
      gc.gridx += 1;
      gc.insets = new Insets(2,5,2,5);
      source.add(this.encodedCombo, gc);
      gc.gridy++;
      gc.gridx = 0;
    }
    if (isValuePanel()) {
      gc.insets = new Insets(2,35,2,5);
      gc.gridwidth = 1;
      source.add(this.multiOption, gc);
      gc.gridx += 1;
      gc.insets = new Insets(2,5,2,5);
      source.add(this.multiDelim, gc);
      gc.gridy++;
    }

    // At most one name table is shown, chosen by panel kind; displaySelections continues at the
    // current gridy and leaves it below the last row.
    if (isSpaceActionPanel())
      this.displaySelections(gc, source, ACTION_LABEL, this.actionText);
    else if (isStatusActionPanel())
      this.displaySelections(gc, source, STATUS_LABEL, this.statusText);
    else if (isSubsetActionPanel())
      this.displaySelections(gc, source, MODIFIER_LABEL, this.modifierText);
    else if (isPreferredPanel())
      this.displaySelections(gc, source, PREFERRED_LABEL, this.preferredText);

    // Key and preferred panels get no literal row, matching loadParmFields, which forces them onto
    // a field source.
    if (!(isKeyPanel() || isPreferredPanel())) {
      gc.gridx = 0;
      gc.gridwidth = 1;
      gc.insets = new Insets(2,5,2,5);
      source.add(this.literalValue, gc);
      gc.gridx = 1;
      gc.weightx = 1.0;
      // Panels whose literal must come from a fixed list use the combo; all others use free text.
      if (isTypePanel() || isStatusActionPanel() || isSubsetActionPanel()
          || isNamespacePanel())
        source.add(this.typeCombo, gc);
      else
        source.add(this.literalText, gc);
      gc.gridy++;
    }

    if (isSpaceActionPanel()) {
      gc.gridx = 0;
      gc.gridy++;
      gc.weightx = 0.0;
      gc.gridwidth = 2;
      gc.fill = GridBagConstraints.HORIZONTAL;
      source.add(buildDeleteModePanel(), gc);
    }

    // isQualifierPanel returns false, so the update-mode row and the preferred box are added only
    // on value panels; configurePanel later hides the preferred box unless the attribute type is
    // SYNONYM.
    if (isValuePanel() || isQualifierPanel()) {
      gc.gridx = 0;
      gc.weightx = 0.0;
      gc.gridwidth = 2;
      gc.fill = GridBagConstraints.HORIZONTAL;
      source.add(buildUpdateModePanel(), gc);
      gc.gridwidth = 1;
      gc.gridx = 0;
      gc.fill = GridBagConstraints.NONE;
      if (isValuePanel()) {
        gc.gridy++;
        source.add(this.prefOption, gc);
      }
    }
    panel.add(source, BorderLayout.NORTH);

    // Filters appear on every panel, validators only on value and key panels, matching the checks
    // in validateValues, loadParmFields and unloadParmFields.
    this.filters = new ParameterFilters();
    this.filters.addActionListener(this);
    this.validators = new ParameterValidators();
    this.validators.addActionListener(this);
    if (!(isValueQualifierPanel() || isKeyPanel())) {
      panel.add(this.filters, BorderLayout.CENTER);
    } else {
      JPanel innerPanel = new JPanel(new BorderLayout());
      innerPanel.add(this.filters, BorderLayout.CENTER);
      innerPanel.add(this.validators, BorderLayout.SOUTH);
      panel.add(innerPanel, BorderLayout.CENTER);
    }

    JPanel buttons = new JPanel();
    this.save = new JButton(" Save ");
    this.save.addActionListener(this);
    buttons.add(this.save);
    this.clear = new JButton(" Clear All ");
    this.clear.addActionListener(this);
    buttons.add(this.clear);
    this.test = new JButton(" Test ");
    this.test.addActionListener(this);
    buttons.add(this.test);
    this.cancel = new JButton(" Cancel ");
    this.cancel.addActionListener(this);
    buttons.add(this.cancel);
    panel.add(buttons, BorderLayout.SOUTH);

    this.dialog.setContentPane(panel);
    // Initial pack; configurePanel packs again on each show after changing visibility.
    this.dialog.pack();
    debugLog("end construct "+code);
  }

  /**
   * Adds one right-aligned label and one text field per row, leaving gc.gridy one past the last
   * row. LABELS and fields must be the same length, since fields[i] is read for each label.
   */
  private void displaySelections(GridBagConstraints gc,
                                 JComponent source,
                                 String[] LABELS,
                                 JTextField[] fields)
  {
    gc.gridwidth = 1;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.insets = new Insets(2,5,2,5);
    for (int i = 0; i < LABELS.length; i++) {
      gc.gridx = 0;
      source.add(new JLabel(LABELS[i] +": ", JLabel.RIGHT), gc);
      gc.gridx += 1;
      source.add(fields[i], gc);
      gc.gridy++;
    }
  }

  /**
   * Pressing Enter in any of these fields reaches actionPerformed, which counts it as an edit and
   * re-enables Save.
   */
  private void initializeSelectionFields(JTextField[] fields) {
    for (int i = 0; i < fields.length; i++) {
      fields[i] = new JTextField(30);
      fields[i].addActionListener(this);
    }
  }

  /**
   * The horizontal glue spreads the three exclusive modes across the row, whose width comes from
   * the caller's HORIZONTAL fill over two columns.
   */
  private JComponent buildUpdateModePanel() {
    Box box = Box.createHorizontalBox();
    box.add(this.setOption);
    box.add(Box.createHorizontalGlue());
    box.add(this.updateOption);
    box.add(Box.createHorizontalGlue());
    box.add(this.delOption);
    return box;
  }

  /**
   * Same layout as the update row, for the two delete modes of the action panel.
   */
  private JComponent buildDeleteModePanel() {
    Box box = Box.createHorizontalBox();
    box.add(this.statusDelOption);
    box.add(Box.createHorizontalGlue());
    box.add(this.permDelOption);
    return box;
  }

  /**
   * Each panel test below compares panelCode against one component constant.
   */
  private boolean isTypePanel() {
    if (this.panelCode == ImportWizardFieldTable.Component.TYPE)
      return true;
    return false;
  }

  private boolean isNamespacePanel() {
    if (this.panelCode == ImportWizardFieldTable.Component.NAMESPACE)
      return true;
    return false;
  }

  private boolean isSpaceActionPanel() {
    if (this.panelCode == ImportWizardFieldTable.Component.ACTION)
      return true;
    return false;
  }

  private boolean isStatusActionPanel() {
    if (this.panelCode == ImportWizardFieldTable.Component.STATUS)
      return true;
    return false;
  }

  private boolean isSubsetActionPanel() {
    if (this.panelCode == ImportWizardFieldTable.Component.MODIFIER)
      return true;
    return false;
  }

  private boolean isPreferredPanel() {
    if (this.panelCode == ImportWizardFieldTable.Component.PREFERRED)
      return true;
    return false;
  }

  private boolean isKeyPanel() {
    if (this.panelCode == ImportWizardFieldTable.Component.KEY)
      return true;
    return false;
  }

  /**
   * Matches only VALUE, the same as isValuePanel; it guards the required option and the validator
   * subpanel.
   */
  private boolean isValueQualifierPanel() {
    if (  this.panelCode == ImportWizardFieldTable.Component.VALUE
        )
      return true;
    return false;
  }

  private boolean isValuePanel() {
    if (this.panelCode == ImportWizardFieldTable.Component.VALUE)
      return true;
    return false;
  }

  /**
   * Always false, so no panel counts as a qualifier panel.
   */
  private boolean isQualifierPanel() {
    return false;
  }

  /**
   * Derives every control's enabled state from the three source choices and the add, encode and
   * multi boxes, and clears field-only options when the field source is not chosen, so
   * unloadParmFields cannot write stale options. It runs after each load and after every radio or
   * check box action.
   */
  private void enableFields()
  {
    for (int i = 0; i < ACTION_LABEL.length; i++)
      this.actionText[i].setEnabled(this.fileValue.isSelected());
    for (int i = 0; i < STATUS_LABEL.length; i++)
      this.statusText[i].setEnabled(this.fileValue.isSelected());
    for (int i = 0; i < MODIFIER_LABEL.length; i++)
      this.modifierText[i].setEnabled(this.fileValue.isSelected());
    for (int i = 0; i < PREFERRED_LABEL.length; i++)
      this.preferredText[i].setEnabled(this.fileValue.isSelected());
    // Attribute modes and the preferred box stay usable for both field and literal sources; only
    // the hidden none choice disables them.
    this.setOption.setEnabled(!this.noValue.isSelected());
    this.delOption.setEnabled(!this.noValue.isSelected());
    this.updateOption.setEnabled(!this.noValue.isSelected());
    this.prefOption.setEnabled(!this.noValue.isSelected());
    this.inheritValue.setEnabled(this.fileValue.isSelected());
    this.reqOption.setEnabled(this.fileValue.isSelected());
    this.encodeOption.setEnabled(this.fileValue.isSelected());
    // Multiple values are disallowed while add is checked.
    this.multiOption.setEnabled(this.fileValue.isSelected()
                                 && !this.addOption.isSelected());
    this.addOption.setEnabled(this.fileValue.isSelected());
    this.delKeyOption.setEnabled(this.fileValue.isSelected());
    this.pdelKeyOption.setEnabled(this.fileValue.isSelected());
    this.position.setEnabled(this.fileValue.isSelected());

    filters.setEnabled(this.fileValue.isSelected());
    validators.setEnabled(this.fileValue.isSelected());

    // Leaving field mode resets the position to 1 and unchecks every field option; once the encode
    // list is loaded, index 0 is its "Select Attribute name" prompt.
    if (!this.fileValue.isSelected()) {
      this.position.setValue(ONE);
      this.inheritValue.setSelected(false);
      this.reqOption.setSelected(false);
      this.addOption.setSelected(false);
      this.delKeyOption.setSelected(false);
      this.pdelKeyOption.setSelected(false);
      this.encodeOption.setSelected(false);
      if (this.encodedCombo.getModel().getSize() > 0)
        this.encodedCombo.setSelectedIndex(0);
      this.multiOption.setSelected(false);
    }

    // Covers add being checked while multi was already set: multi is unchecked, not just disabled.
    if (addOption.isSelected()) {
      multiOption.setSelected(false); // not allow multiple with add
    }

    // These follow the resets above so the combo and delimiter track the boxes' final states;
    // clearing the delimiter keeps an old value from being saved later.
    this.encodedCombo.setEnabled(this.encodeOption.isSelected());
    this.multiDelim.setEnabled(this.multiOption.isSelected());
    if (!this.multiOption.isSelected())
      this.multiDelim.setText("");
    this.literalText.setEnabled(this.literalValue.isSelected());
    this.typeCombo.setEnabled(this.literalValue.isSelected());
    // Leaving literal mode clears the text and resets the combo to its first item, or to no
    // selection (-1) when the model is empty.
    if (!this.literalValue.isSelected()) {
      this.literalText.setText("");
      this.typeCombo.setSelectedIndex(this.typeCombo.getModel().getSize() > 0 ? 0 : -1);
    }
  }

  /**
   * Applies the per-show changes that depend on showDialog's arguments. For a VALUE panel with
   * SYNONYM, the preferred box, all three modes, encoding and multi are shown, and the encode list
   * is the term list even on a concept panel; with PROPERTY, the three modes and multi are shown
   * but encoding is hidden; with DEF_CONCEPT, everything except Update and preferred is shown.
   */
  private void configurePanel(String target, boolean nsType)
  {
    debugLog("start configure panel "+this.attrType);

    switch (panelCode) {
      case KEY:
        // Key panel options appear only when nsType is true; the encode list matches concept or
        // term mode.
        inheritValue.setVisible(nsType);
        addOption.setVisible(nsType);
        delKeyOption.setVisible(nsType);
        pdelKeyOption.setVisible(nsType);
        loadEncoded(isConceptPanel);
        break;

      case STATUS:
        // Status and modifier models are rebuilt from the default strings on every show, so any
        // earlier selection is replaced.
        typeCombo.setModel(new DefaultComboBoxModel<String>(ParameterEditPanel.getStatusNames()));
        break;

      case MODIFIER:
        typeCombo.setModel(new DefaultComboBoxModel<String>(ParameterEditPanel.getModifierNames()));
        break;

      case VALUE:
        prefOption.setVisible(attrType == ImportField.Type.SYNONYM);
        setOption.setVisible(attrType == ImportField.Type.SYNONYM
                          || attrType == ImportField.Type.PROPERTY
                          || attrType == ImportField.Type.ASSOCIATION
                          || attrType == ImportField.Type.DEF_CONCEPT
                          || attrType == ImportField.Type.DEF_ROLE
                             );
        delOption.setVisible(  attrType == ImportField.Type.SYNONYM
                            || attrType == ImportField.Type.PROPERTY
                            || attrType == ImportField.Type.ASSOCIATION
                            || attrType == ImportField.Type.DEF_CONCEPT
                            || attrType == ImportField.Type.DEF_ROLE
                             );
        updateOption.setVisible(  attrType == ImportField.Type.SYNONYM
                               || attrType == ImportField.Type.PROPERTY
                               || attrType == ImportField.Type.ASSOCIATION
                               || attrType == ImportField.Type.DEF_ROLE
                               );
        boolean isEncodable = attrType == ImportField.Type.CONCEPT_KEY
                           || attrType == ImportField.Type.TERM_KEY
                           || attrType == ImportField.Type.DEF_CONCEPT
                           || attrType == ImportField.Type.DEF_ROLE
                           || attrType == ImportField.Type.SYNONYM
                           || attrType == ImportField.Type.ASSOCIATION;
        encodeOption.setVisible(isEncodable);
        encodedCombo.setVisible(isEncodable);
        if (isEncodable) {
          boolean conceptList = isConceptPanel
                             && attrType != ImportField.Type.SYNONYM;
          loadEncoded(conceptList);
        }
        boolean isMulti = attrType == ImportField.Type.SYNONYM
                       || attrType == ImportField.Type.PROPERTY
                       || attrType == ImportField.Type.DEF_CONCEPT
                       || attrType == ImportField.Type.DEF_ROLE
                       || attrType == ImportField.Type.ASSOCIATION;
        multiOption.setVisible(isMulti);
        multiDelim.setVisible(isMulti);
        break;

      // The type list is rebuilt on every show from the target, attribute type and concept mode.
      case TYPE:
        typeCombo.setModel(new DefaultComboBoxModel<String>(ImportWizardUtils.getAttributeTypes(
                                   target, attrType, isConceptPanel)));
        break;

      case NAMESPACE:
        // The namespace list is built only while the combo is empty, so the first show decides
        // whether the placeholder is present; later nsType values do not rebuild it.
        if (typeCombo.getModel().getSize() == 0) {
          typeCombo.setModel(new DefaultComboBoxModel<String>(getNamespaceList(nsType)));
          typeCombo.setSelectedIndex(0);
        }
        break;

      default:
    }

    debugLog("start dialog pack");
    // Repack because visibility changes alter the preferred size.
    this.dialog.pack();
    debugLog("end configure panel "+this.attrType);
  }

  /**
   * Loads encode names on a worker thread behind a progress dialog and installs them on the event
   * thread. A call for the same concept/term choice after a finished load does nothing.
   */
  private void loadEncoded(boolean conceptList) {
    System.out.println("encodedLoaded="+encodedLoaded+" conceptList="+conceptList);
    if (!this.encodedLoaded || this.encodedConcepts != conceptList) {
      System.out.println("loading encoded types");
      final ProgressDialog pd =
          new ProgressDialog(dialog, "Import Wizard", "Loading Property Types ...");
      Thread thread = new Thread() {
        public void run() {
          this.yield();
          pd.showProgress();
          if (!pd.isCanceled()) {
            // The attribute lookup runs off the event thread; only the model swap is posted back
            // with invokeLater.
            final String[] names = getEncodedTypeNames(conceptList);
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                encodedCombo.setModel(new DefaultComboBoxModel<String>(names));
                // loadParmFields may have selected the stored encoding before this model existed,
                // so it is reapplied here when the encode box is checked; otherwise the prompt at
                // index 0 is selected.
                if (encodeOption.isSelected() && pendingEncode != null)
                  encodedCombo.setSelectedItem(pendingEncode);
                else
                  encodedCombo.setSelectedIndex(0);
                encodedLoaded = true;
                encodedConcepts = conceptList;
              }
            });
          }
          // The progress dialog is disposed whether or not it was canceled; after a cancel no
          // model is installed and encodedLoaded stays false, so the next configurePanel tries
          // again.
          pd.dispose();
        }
      };
      // Cleared before the thread starts; only the posted model swap sets it back to true.
      this.encodedLoaded = false;
      thread.start();
    }
  }

  /**
   * Builds the encode list: a prompt at index 0, code and id entries at 1 and 2, then the property
   * types from types[1] on. With four types the result has six names, types[1..3] landing at
   * names[3..5] and types[0] left out; validateValues treats index 0 as nothing chosen.
   */
  private String[] getEncodedTypeNames(boolean conceptList) {
    debugLog("start get type names");
    String[] types = ImportWizardUtils.getAttributeTypes("",
                                                 ImportField.Type.PROPERTY, // all property
                                                 conceptList);
    String[] names = new String[types.length + 2];
    names[0] = "Select Attribute name";
    names[1] = conceptList ? "Concept Code" : "Term Code";
    names[2] = conceptList ? "Concept Id" : "Term Id";
    System.arraycopy(types, 1, names, 3, types.length -1);
    debugLog("end get type names");
    return names;
  }

  /**
   * Splitting the modifier default on ":" gives its eight names in label order.
   */
  public static String[] getModifierNames() {
    return MODIFIER_DEFAULT.split(ACTION_DELIM);
  }

  public static String[] getStatusNames() {
    return STATUS_DEFAULT.split(ACTION_DELIM);
  }

  /**
   * With nsType, the placeholder goes first: names A and B become (Import Namespace), A, B.
   * Without it the plain list is returned.
   */
  private String[] getNamespaceList(boolean nsType) {
    String[] spaces = ImportWizardUtils.getNamespaceNames();
    if (!nsType)
      return spaces;
    String[] list = new String[spaces.length + 1];
    list[0] = DEFAULT_NAMESPACE;
    for (int i = 0; i < spaces.length; i++)
      list[i+1] = spaces[i];
    return list;
  }

  /**
   * Manages dialog component actions.
   */

  public void actionPerformed(ActionEvent ae)
  {
    // One handler for every button, radio, check box, text field, combo and both subpanels.
    // Buttons return early; every other source marks the form as edited by enabling Save and
    // refreshes Test.
    Object src = ae.getSource();

    if (src instanceof JButton) {
      if (src == this.clear) {
        // Clear reloads from an empty ImportValue, so the controls take the defaults of a string
        // with nothing set; this branch returns before Save is re-enabled.
        this.loadParmFields(new ImportValue());
        updateTest();
      } else if (src == this.cancel) {
        // Cancel hides without touching parmValue, so showDialog returns the value it was given.
        dialog.setVisible(false);
      } else if (src == this.save) {
        // parmValue changes only after validation passes; hiding the dialog lets the blocked
        // showDialog return it.
        String err = validateValues();
        if(err != null)
          showParameterError(err);
        else {
          ImportValue impVal = new ImportValue();
          this.unloadParmFields(impVal);
          parmValue = impVal.serialize();
          dialog.setVisible(false);
        }
      } else if (src == this.test) {
        String err = validateValues();
        if(err != null)
          showParameterError(err);
        else {
          // Test builds the same ImportValue Save would, but only hands it to the test dialog;
          // parmValue is unchanged.
          ImportValue impVal = new ImportValue();
          this.unloadParmFields(impVal);
          ParameterTestPanel.showTestDialog(dialog, impVal, getPanelTitle());
        }
      }
      return;
    } else if (src instanceof JRadioButton || src instanceof JCheckBox) {
      // Checking add, status delete or permanent delete unchecks the other two, before
      // enableFields recomputes their dependents.
      if (src == this.addOption) {
        this.delKeyOption.setSelected(false);
        this.pdelKeyOption.setSelected(false);
      } else if (src == this.delKeyOption) {
        this.addOption.setSelected(false);
        this.pdelKeyOption.setSelected(false);
      } else if (src == this.pdelKeyOption) {
        this.addOption.setSelected(false);
        this.delKeyOption.setSelected(false);
      }
      enableFields();
    }
    updateTest();
    this.save.setEnabled(true);
    return;
  }

  /**
   * Test is enabled only when a filter or validator exists to try.
   */
  private void updateTest() {
    this.test.setEnabled(filters.hasFilters() || validators.hasValidators());
  }

  /**
   * Manages JSpinner value changes.
   */

  public void stateChanged(ChangeEvent ce)
  {
    // Spinner edits count as changes the same way other edits do.
    this.save.setEnabled(true);
  }

  /**
   * Validate that form values are okay.
   * @return null if okay, else return error string.
   */

  private String validateValues() {
    // Returns the first problem found, checking source options, then literal rules, then filters,
    // then validators. With a field source, encoding needs a choice above the index 0 prompt, and
    // multi needs exactly one delimiter character: "," passes, while "" or ", " fails.
    String err = "";

    if (this.fileValue.isSelected()) {
      if (this.encodeOption.isSelected() && this.encodedCombo.getSelectedIndex() <= 0)
        return "Encode attribute must be selected.";
      if (this.multiOption.isSelected() && this.multiDelim.getText().length() != 1)
        return "Multivalue delimiter must be single character.";
      // The action check is not chained to the others with else, but panelCode matches one kind at
      // a time, so at most one name loop runs.
      if (isSpaceActionPanel()) {
        for (int i = 0; i < ACTION_LABEL.length; i++)
          if (this.actionText[i].getText().contains(ACTION_DELIM))
            return ACTION_LABEL[i]+" name cannot contain a '"+ACTION_DELIM+"'.";
      }
      if (isStatusActionPanel()){
        for (int i = 0; i < STATUS_LABEL.length; i++)
          if (this.statusText[i].getText().contains(ACTION_DELIM))
            return STATUS_LABEL[i]+" name cannot contain a '"+ACTION_DELIM+"'.";
      } else if (isSubsetActionPanel()) {
        for (int i = 0; i < MODIFIER_LABEL.length; i++)
          if (this.modifierText[i].getText().contains(ACTION_DELIM))
            return MODIFIER_LABEL[i]+" name cannot contain a '"+ACTION_DELIM+"'.";
      } else if (isPreferredPanel()) {
        for (int i = 0; i < PREFERRED_LABEL.length; i++)
          if (this.preferredText[i].getText().contains(ACTION_DELIM))
            return PREFERRED_LABEL[i]+" name cannot contain a '"+ACTION_DELIM+"'.";
      }
    } else {
      // Reached with the hidden none choice, which counts as no source.
      if (!this.literalValue.isSelected())
        return "Either Field number or Literal value must be selected.";
      else if (isTypePanel()) {
        // A type literal must be above index 0, while namespace, status and modifier literals only
        // need some selection, since their first entries are real choices.
        if (this.typeCombo.getSelectedIndex() <= 0)
          return "Attribute Type name must be selected.";
      } else if (isNamespacePanel()) {
        if (this.typeCombo.getSelectedIndex() < 0)
          return "Namespace must be selected.";
      } else if (this.isStatusActionPanel()) {
        if (this.typeCombo.getSelectedIndex() < 0)
          return "Status value must be selected.";
      } else if (this.isSubsetActionPanel()) {
        if (this.typeCombo.getSelectedIndex() < 0)
          return "Subset Modifier must be selected.";
      } else if (this.literalText.getText().equals(""))
        return "Literal value cannot be null.";
      else if (this.literalText.getText().indexOf("\"") >= 0)
        return "Literal value cannot contain a quote.";
    }
    if ((err = this.filters.validateValues()) != null)
      return err;

    // Validators are consulted only on value and key panels, the only ones that show them.
    if (!(isValueQualifierPanel() || isKeyPanel()))
      return null;
    return this.validators.validateValues();
  }

  private void showParameterError(String mess) {
    JOptionPane.showMessageDialog(dialog, mess, "Parameter Error",
                                        JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Display the parameter entry dialog, and return the resulting value.
   */

  public String showDialog(String target, boolean isCon, boolean nsType,
                           ImportField.Type code, String val) {
    // Stores the arguments configurePanel and getPanelTitle read, then centers using sizes after
    // configurePanel repacks: an owner at x=100 with width 800 and a dialog of width 400 gives x =
    // 100 + 200 = 300.
    this.isConceptPanel = isCon;
    this.attrType = code;
    debugLog("start show "+this.attrType);
    this.dialog.setTitle(" "+getPanelTitle()+" Parameters ");
    this.configurePanel(target, nsType);
    int x = this.owner.getLocation().x
          + (this.owner.getSize().width - this.dialog.getSize().width) / 2;
    int y = this.owner.getLocation().y
          + (this.owner.getSize().height - this.dialog.getSize().height) / 2;
    this.dialog.setLocation(x, y);

    // Starting from the caller's value means Cancel or a frame close returns it unchanged.
    this.parmValue = val;
    ImportValue impVal = new ImportValue();
    this.loadErr = "";
    // Parse errors and field-load errors are concatenated here; the window listener shows them on
    // first activation.
    this.loadErr += impVal.parseParameters(this.parmValue);
    loadErr += this.loadParmFields(impVal);
    // Save starts disabled and is enabled by any later edit, or by the key-panel default scheduled
    // in loadParmFields, which runs after this line.
    this.save.setEnabled(false);
    updateTest();
    debugLog("start show "+this.attrType);
    // Blocks here, the dialog being modal, until Save, Cancel or a frame close hides it.
    this.dialog.setVisible(true);
    debugLog("end show "+this.attrType);
    return this.parmValue;
  }

  private void debugLog(String mess) {
    if (debug)
      System.out.println("Param Edit: "+mess);
  }

  /**
   * Key, value and type titles put the attribute type's string form in front, so attrType must
   * already be set by showDialog.
   */
  private String getPanelTitle() {
    String s = this.attrType.toString();
    switch (this.panelCode) {
      case KEY:
      case VALUE:
         return s+ " Value";

      case ACTION:
        return "Action Value";

      case STATUS:
        return "Status Value";

      case MODIFIER:
        return "Modifier Value";

      case TYPE:
        return s+ " Type";

      case NAMESPACE:
        return "Namespace Name";

      case PREFERRED:
        return "Preferred Value";

      default:
        return "unknown name";
    }
  }

  /**
   * Load field components with set values in the ImportValue object.
   */

  public String loadParmFields(ImportValue impVal)
  {
    // Pushes an ImportValue into the controls and returns the concatenated error messages, empty
    // when everything loaded. The source is chosen in priority order: FIELD, then LITERAL, then
    // per-panel defaults.
    String err = "";
    String str;

    // Key panels must read a field, so a missing FIELD becomes field 1 in the caller's
    // ImportValue; enabling Save is queued so it runs after showDialog disables it, letting that
    // default be saved unchanged.
    if (this.isKeyPanel()
        && impVal.getParameter(ImportValue.Parameter.FIELD) == null) {
      impVal.setParameter(ImportValue.Parameter.FIELD, "1"); // set for verify load
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          save.setEnabled(true);
        }
      });
    }

    if ((str = impVal.getParameter(ImportValue.Parameter.FIELD)) != null) {
      this.fileValue.setSelected(true);
      // A non-integer field number falls back to 1 and adds an error message.
      if (!impVal.isInteger(str)) {
        err += "Improper integer value for Field number.";
        this.position.setValue(1);
      } else
        this.position.setValue(getInteger(str));
      // Status delete is the default delete mode; permanent delete replaces it only when DEL_PERM
      // is present.
      this.statusDelOption.setSelected(true); // field value default
      if (this.isSpaceActionPanel()) {
        this.loadActions(impVal, this.actionText, ACTION_DEFAULT);
        // DEL_PERM is read into both permDelOption here and pdelKeyOption below; each box appears
        // only on its own panel kind.
        err += impVal.loadBooleanField(ImportValue.Parameter.DEL_PERM,
                                       this.permDelOption,
                                       "Permanent delete/replace option.");
      } else if (this.isStatusActionPanel())
        this.loadActions(impVal, this.statusText, STATUS_DEFAULT);
      else if (this.isSubsetActionPanel())
        this.loadActions(impVal, this.modifierText, MODIFIER_DEFAULT);
      else if (this.isPreferredPanel())
        this.loadActions(impVal, this.preferredText, PREFERRED_DEFAULT);
      // else no action values
      err += impVal.loadBooleanField(ImportValue.Parameter.BLANK,
                                     this.inheritValue, "Blank option.");
      err += impVal.loadBooleanField(ImportValue.Parameter.REQUIRED,
                                     this.reqOption, "Required option.");
      err += impVal.loadBooleanField(ImportValue.Parameter.ADD,
                                     this.addOption, "Add option.");
      err += impVal.loadBooleanField(ImportValue.Parameter.DELETE,
                                     this.delKeyOption, "Delete status option.");
      err += impVal.loadBooleanField(ImportValue.Parameter.DEL_PERM,
                                     this.pdelKeyOption, "Permanent delete option.");
      if ((str = impVal.getParameter(ImportValue.Parameter.ENCODE)) == null)
        this.encodeOption.setSelected(false);
      else {
        this.encodeOption.setSelected(true);
        // The name is kept in pendingEncode in case the encode list is still loading;
        // setSelectedItem applies it at once if the current model has it.
        this.pendingEncode = str;
        this.encodedCombo.setSelectedItem(str);
      }
      if ((str = impVal.getParameter(ImportValue.Parameter.MULTIPLE)) == null)
        this.multiOption.setSelected(false);
      else {
        this.multiOption.setSelected(true);
        this.multiDelim.setText(str);
      }
    } else if ((str = impVal.getParameter(ImportValue.Parameter.LITERAL))
                != null) {
      this.literalValue.setSelected(true);
      // The literal goes to the combo or text field the panel shows. An empty namespace literal
      // selects the placeholder, and an empty modifier literal clears the selection.
      if (isTypePanel())
        this.typeCombo.setSelectedItem(str);
      else if (isSpaceActionPanel()) {
        err += impVal.loadBooleanField(ImportValue.Parameter.DEL_PERM,
                                       this.permDelOption,
                                       "Permanent delete/replace option.");
      } else if (isNamespacePanel())
        this.typeCombo.setSelectedItem(str.equals("") ? DEFAULT_NAMESPACE : str);
      else if (isSubsetActionPanel())
        this.typeCombo.setSelectedItem(str.equals("") ? null : str);
      else
        this.literalText.setText(str);
    } else {
      // With neither FIELD nor LITERAL, the four panels with name tables default to field 1 and
      // the default names; other panels select the hidden none choice.
      if (this.isSpaceActionPanel()) {
        this.fileValue.setSelected(true); // action panels use field
        this.position.setValue(1);
        this.loadActions(impVal, this.actionText, ACTION_DEFAULT);
      } else if (this.isStatusActionPanel()) {
        this.fileValue.setSelected(true); // status panels uses field
        this.position.setValue(1);
        this.loadActions(impVal, this.statusText, STATUS_DEFAULT);
      } else if (this.isSubsetActionPanel()) {
        this.fileValue.setSelected(true); // subset modifier panels uses field
        this.position.setValue(1);
        this.loadActions(impVal, this.modifierText, MODIFIER_DEFAULT);
      } else if (this.isPreferredPanel()) {
        this.fileValue.setSelected(true); // preferred panel uses field
        this.position.setValue(1);
        this.loadActions(impVal, this.preferredText, PREFERRED_DEFAULT);
      } else
        // neither field nor literal value: select the hidden button
        this.noValue.setSelected(true);
    }
    // Set is the default mode; Update or Delete replaces it only when its flag is present.
    this.setOption.setSelected(true); // qualifier default
    err += impVal.loadBooleanField(ImportValue.Parameter.UPDATE,
                                   this.updateOption, "Update Attribute option.");
    err += impVal.loadBooleanField(ImportValue.Parameter.DEL_INSTANCE,
                                   this.delOption, "Delete Attribute option.");
    err += impVal.loadBooleanField(ImportValue.Parameter.PREFERRED,
                                   this.prefOption, "Preferred option.");
    // Runs after every selection so its resets act on the loaded state, which also clears
    // field-only options left from a previous load when the source is now literal or none.
    enableFields();  // update ui for loaded values
    err += this.filters.loadFilterFields(impVal);

    if (this.isValueQualifierPanel() || this.isKeyPanel())
      err += validators.loadValidatorFields(impVal);

    return err;
  }

  /**
   * Splitting with limit -1 keeps empty names: "A::C:D" gives A, "", C, D. The stored value must
   * split into at least as many parts as there are fields.
   */
  private void loadActions(ImportValue impVal,
                           JTextField[] fields, String defString) {
    String str = impVal.getStringValue(ImportValue.Parameter.ACTION, defString);
    String[] vals = str.split(ACTION_DELIM, -1);
    for (int i = 0; i < fields.length; i++)
      fields[i].setText(vals[i]);
  }

  /**
   * Unload field components to set values in the ImportValue object.
   */

  void unloadParmFields(ImportValue impVal)
  {
    // Mirrors loadParmFields: a field source writes the position and each checked option,
    // otherwise a literal is written. Flags are written only when checked, so a missing flag loads
    // back as unchecked.
    if (this.fileValue.isSelected()) {
      impVal.setParameter(ImportValue.Parameter.FIELD,
                          this.position.getValue().toString());
      if (this.inheritValue.isSelected())
        impVal.setParameter(ImportValue.Parameter.BLANK);
      if (this.reqOption.isSelected())
        impVal.setParameter(ImportValue.Parameter.REQUIRED);
      if (this.addOption.isSelected())
        impVal.setParameter(ImportValue.Parameter.ADD);
      if (this.delKeyOption.isSelected())
        impVal.setParameter(ImportValue.Parameter.DELETE);
      if (this.encodeOption.isSelected())
        impVal.setParameter(ImportValue.Parameter.ENCODE,
                            (String) this.encodedCombo.getSelectedItem());
      if (this.multiOption.isSelected())
        impVal.setParameter(ImportValue.Parameter.MULTIPLE,
                            this.multiDelim.getText());
      // The permanent key delete flag is written only on key panels, the only panels that show its
      // box.
      if (this.isKeyPanel()){
        if (this.pdelKeyOption.isSelected())
          impVal.setParameter(ImportValue.Parameter.DEL_PERM);
      }
      if (this.isSpaceActionPanel())
        impVal.setParameter(ImportValue.Parameter.ACTION,
                            unloadActions(this.actionText));
      if (this.isStatusActionPanel())
        impVal.setParameter(ImportValue.Parameter.ACTION,
                            unloadActions(this.statusText));
      else if (this.isSubsetActionPanel())
        impVal.setParameter(ImportValue.Parameter.ACTION,
                            unloadActions(this.modifierText));
      else if (this.isPreferredPanel())
        impVal.setParameter(ImportValue.Parameter.ACTION,
                            unloadActions(this.preferredText));
    } else if (this.isTypePanel())
      impVal.setParameter(ImportValue.Parameter.LITERAL,
                          (String) this.typeCombo.getSelectedItem());
    else if (this.isNamespacePanel()) {
      // The placeholder is saved as an empty literal, which loadParmFields turns back into the
      // placeholder.
      String val = (String) this.typeCombo.getSelectedItem();
      if (val.equals(DEFAULT_NAMESPACE))
        val = "";
      impVal.setParameter(ImportValue.Parameter.LITERAL, val);
    } else if (this.isStatusActionPanel()) {
      String val = (String) this.typeCombo.getSelectedItem();
      impVal.setParameter(ImportValue.Parameter.LITERAL, val);
    } else if (this.isSubsetActionPanel()) {
      String val = (String) this.typeCombo.getSelectedItem();
      impVal.setParameter(ImportValue.Parameter.LITERAL, val);
    } else
      impVal.setParameter(ImportValue.Parameter.LITERAL,
                          this.literalText.getText());
    // Mode and preferred flags are written for both field and literal sources.
    if (this.updateOption.isSelected())
      impVal.setParameter(ImportValue.Parameter.UPDATE);
    if (this.delOption.isSelected())
      impVal.setParameter(ImportValue.Parameter.DEL_INSTANCE);
    if (this.prefOption.isSelected())
      impVal.setParameter(ImportValue.Parameter.PREFERRED);
    // Writes the same DEL_PERM flag as the key option, so loading either panel reads it back into
    // its own box.
    if (this.permDelOption.isSelected())
      impVal.setParameter(ImportValue.Parameter.DEL_PERM);
    this.filters.unloadFilterFields(impVal);
    if (this.isValueQualifierPanel() || this.isKeyPanel())
      validators.unloadValidatorFields(impVal);
  }

  /**
   * Joins the field texts with ":" so loadActions can split them back: A, B, "", D give "A:B::D",
   * which splits into four entries again.
   */
  private String unloadActions(JTextField[] fields) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < fields.length; i++) {
      if (i > 0)
        sb.append(ACTION_DELIM);
      sb.append(fields[i].getText());
    }
    return sb.toString();
  }

  /**
   * Return string as an Integer.
   */

  private Integer getInteger(String s)
  {
    // Callers check isInteger first; parseInt would throw on anything else.
    return new Integer(Integer.parseInt(s));
  }
}
