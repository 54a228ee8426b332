/*
 * Edit panel for a row filter: it reads one source field position and a regular expression, plus a
 * choice of whether rows are processed when the expression matches or when it does not.
 * fillSourcePanel wraps the existing sourcePanel so that the regex and true/false controls sit
 * below it. loadParmFields fills the controls from an ImportValue. unloadParmFields writes FIELD,
 * the validator parameters, NOT when the false option is chosen, and REGEX back. validateValues
 * requires a non-empty regex that compiles.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.ImportWizardFieldTable;
import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 *  Row filters validate use Java regular expressions.  This class contains
 *  the gui to enter a regular expression.  The constructor creates the gui,
 *  and its values are loaded from and unloaded into an ImportValue.
 */
public class RowFilterEditPanel extends AbstractEditPanel {
  private JTextField regexField;
  private JRadioButton trueButton;
  private JRadioButton falseButton;

  /**
   *  Create a new gui to allow entry or regular expressions.
   */
  public RowFilterEditPanel(ImportWizardFieldTable base) {
    super(base);
  }

  protected String getPanelTitle() { return "Row Filter Value"; }

  protected boolean showSourcePanel() { return true; }
  protected boolean showFiltersPanel() { return false; }
  protected boolean showValidatorsPanel() { return false; }

  protected void fillSourcePanel() {
    addValueFromField(false);
    JPanel validatorPanel = new JPanel(new GridBagLayout());
    validatorPanel.setBorder(new TitledBorder(" Validators "));
    validatorPanel.setAlignmentX(0);
    addRegexField(validatorPanel, 0);
    addTrueFalsePanel(validatorPanel, 1);
    // The panel filled by addValueFromField is kept, and a new BorderLayout sourcePanel takes its
    // place with the original at the top and the validators at the bottom; this has to follow
    // addValueFromField so the original contents move across intact.
    JPanel sourceCopy = sourcePanel;
    sourcePanel = new JPanel(new BorderLayout());
    sourcePanel.add(sourceCopy, BorderLayout.PAGE_START);
    sourcePanel.add(validatorPanel, BorderLayout.PAGE_END);
  }

  private void addRegexField(JPanel panel, int y) {
    panel.add(new JLabel("<html>Test Using RegE<u>x</u>: <html>", JLabel.LEFT),
              new GridBagConstraints(0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, MARGIN, 0, 0));
    regexField = new JTextField();
    regexField.addActionListener(this);
    panel.add(regexField,
              new GridBagConstraints(1, y, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, MARGIN, 0, 0));
  }

  private void addTrueFalsePanel(JPanel panel, int y) {
    trueButton = new JRadioButton("<html>Process if Regex is true.<html>", true);
    trueButton.addActionListener(this);
    falseButton = new JRadioButton("<html>Process if Rexex is false.<html>", false);
    falseButton.addActionListener(this);
    createButtonGroup(trueButton, falseButton);
    Box box = Box.createHorizontalBox();
    box.add(trueButton);
    box.add(Box.createHorizontalGlue());
    box.add(falseButton);

    panel.add(box, new GridBagConstraints(0, y, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, MARGIN, 0, 0));
  }

  protected void enableFields() {
    // loadParmFields calls this after filling the regex field, so the test button's state matches
    // the loaded data.
    testBtn.setEnabled(! regexField.getText().equals(""));
  }

  /**
   *  Are these fields correctly valued?
   *
   *  @return String which is null if OK, and an error message if not
   */
  protected String validateValues() {
    validators.validateValues();
    // An empty or uncompilable expression such as "[a-" produces an error message; null means the
    // regex is accepted.
    if (regexField.getText().equals(""))
      return "RegEx value cannot be empty.";
    try {
      Pattern.compile(regexField.getText());
    } catch (PatternSyntaxException pse) {
      return "Invalid RegEx value.";
    }
    return null;
  }

  protected String loadParmFields(ImportValue impVal) {
    String err = "";
    // starting marks a filter with no stored field number, which is treated as new; the position
    // then defaults to 1.
    boolean starting = false;
    String text = impVal.getParameter(ImportValue.Parameter.FIELD);
    if (text == null || text.equals("")) {
      position.setValue(1);
      starting = true;
    } else {
      // A non-integer field number is reported, and the position falls back to 1 so loading can
      // continue.
      if (! impVal.isInteger(text)) {
        err += "\nImproper integer value for Field number '" + text + "'.";
        position.setValue(1);
      } else {
        position.setValue(getInteger(text));
      }
    }

    err += validators.loadValidatorFields(impVal);

    text = impVal.loadStringField(ImportValue.Parameter.REGEX, regexField, "Regex value.");
    if (text.equals("") && ! starting)
      err += text;

    // A set NOT parameter means rows are processed when the regex does not match, so it selects
    // the false button; without it, the true button is selected.
    boolean b = impVal.getBooleanValue(ImportValue.Parameter.NOT);
    trueButton.setSelected(! b);
    falseButton.setSelected(b);
    enableFields();

    return err;
  }

  protected void unloadParmFields(ImportValue impVal) {
    impVal.setParameter(ImportValue.Parameter.FIELD, position.getValue().toString());
    validators.unloadValidatorFields(impVal);
    // NOT is written only for the false choice, while REGEX is written even when empty.
    if (falseButton.isSelected())
      impVal.setParameter(ImportValue.Parameter.NOT);
    impVal.setParameter(ImportValue.Parameter.REGEX, regexField.getText());
  }
}
