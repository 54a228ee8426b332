/*
 * Swing panel for choosing at most one validator for an imported value (an integer range, a number
 * range or a regular expression), plus static checks that apply a stored validator to a value. The
 * radio buttons drive actionPerformed, which empties and disables every text field through
 * clearFields, enables only the chosen row, and then notifies registered listeners.
 * loadValidatorFields copies an ImportValue's parameters into the controls, validateValues checks
 * the entered text, and unloadValidatorFields writes the selection back. performValidators needs
 * no panel instance: it reads flags and limits already held on the ImportValue and throws
 * DTSImportException on the first failing test.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;
import com.eltelor.modules.dts.editor.importwizard.dtsimport.DTSImportException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
* The panel created with this class is used to specify the appropriate
* fields for Integers, Floating point values, and regular expressions.  It
* can create a new set of fields, and it can load intial values from an
* existing ImportValue.
*/
public class ParameterValidators extends JPanel implements ActionListener {
  private JRadioButton integerAction;
  private JRadioButton numberAction;
  private JRadioButton regexAction;
  /**
   * Never added to the panel, so selecting it through the shared ButtonGroup is the only way to
   * leave all three visible options unselected; setEnabled and loadValidatorFields select it, and
   * hasValidators tests it.
   */
  private JRadioButton noAction;

  /**
   * The i-prefixed fields hold the integer range and the n-prefixed fields the number range; an
   * empty bound field is accepted by validateValues and means that bound is not set.
   */
  private JTextField regexValue;
  private JTextField iHighValue;
  private JTextField iLowValue;
  private JTextField nHighValue;
  private JTextField nLowValue;

  public ParameterValidators() {
    super(new GridBagLayout());
    this.setBorder(new TitledBorder(" Validators "));
    // One constraints object is reused for every cell, so each later add depends on the gridx,
    // gridy, weightx and gridwidth values left by the step before it.
    GridBagConstraints gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.WEST;
    gc.fill = GridBagConstraints.BOTH;
    gc.gridwidth = 1;
    gc.gridheight = 1;
    gc.gridx = 0;
    gc.gridy = 0;
    gc.weightx = 0;
    gc.insets = new Insets(2, 5, 2, 5);

    integerAction = new JRadioButton("<html>Validate to an <u>I</u>nteger</html>");
    integerAction.addActionListener(this);
    numberAction = new JRadioButton("<html>Validate to a <u>N</u>umber</html>");
    numberAction.addActionListener(this);
    regexAction = new JRadioButton("<html>Validate with RegE<u>x</u><html>");
    regexAction.addActionListener(this);
    // Selected at start, so a new panel reports no validator.
    noAction = new JRadioButton("dummy", true);
    ButtonGroup group = new ButtonGroup();
    group.add(integerAction);
    group.add(numberAction);
    group.add(regexAction);
    group.add(noAction);

    // create integer row
    this.add(integerAction, gc);

    gc.gridx++;
    this.add(new JLabel("Min value: ", JLabel.RIGHT), gc);

    gc.gridx++;
    // Text fields get weight 0.5 while radio buttons and labels get 0, so extra width is split
    // evenly between the Min and Max fields.
    gc.weightx = 0.5;
    iLowValue = new JTextField();
    iLowValue.addActionListener(this);
    this.add(iLowValue, gc);

    gc.gridx++;
    gc.weightx = 0;
    this.add(new JLabel("Max value: ", JLabel.RIGHT), gc);

    gc.gridx++;
    gc.weightx = 0.5;
    iHighValue = new JTextField();
    iHighValue.addActionListener(this);
    this.add(iHighValue, gc);

    // create number row
    gc.gridx = 0;
    gc.gridy++;
    // weightx must go back to 0 here because the previous row's Max field left it at 0.5.
    gc.weightx = 0;
    this.add(numberAction, gc);

    gc.gridx++;
    this.add(new JLabel("Min value: ", JLabel.RIGHT), gc);

    gc.gridx++;
    gc.weightx = 0.5;
    nLowValue = new JTextField();
    nLowValue.addActionListener(this);
    this.add(nLowValue, gc);

    gc.gridx++;
    gc.weightx = 0;
    this.add(new JLabel("Max value: ", JLabel.RIGHT), gc);

    gc.gridx++;
    gc.weightx = 0.5;
    nHighValue = new JTextField();
    nHighValue.addActionListener(this);
    this.add(nHighValue, gc);

    // create regex row
    gc.gridx = 0;
    gc.gridy++;
    gc.weightx = 0;
    this.add(regexAction, gc);

    gc.gridx++;
    this.add(new JLabel("RegEx: ", JLabel.RIGHT), gc);

    gc.gridx++;
    // Columns are radio, label, Min field, label, Max field; starting at column 2 with width 3,
    // the RegEx field covers the Min field, Max label and Max field columns of the rows above.
    gc.gridwidth = 3;
    regexValue = new JTextField();
    regexValue.addActionListener(this);
    this.add(regexValue, gc);
  }

  /**
   * Disabling also selects noAction and empties and disables every text field, so any entered
   * validator is discarded; enabling only turns the radio buttons back on, so after a disable the
   * text fields stay off until a radio button is chosen.
   */
  public void setEnabled(boolean b) {
    super.setEnabled(b);
    integerAction.setEnabled(b);
    numberAction.setEnabled(b);
    regexAction.setEnabled(b);
    if (! b) {
      noAction.setSelected(true);
      clearFields();
    }
  }

  /**
  *  Is there any validator information?
  *
  *  @return boolean which is true if the value is Integer, Floating Point, or Regex
  */
  public boolean hasValidators() {
    // True as soon as any of the three visible options is selected, even if its fields are still
    // empty.
    return ! noAction.isSelected();
  }

  /**
  *  Are these fields correctly valued?
  *
  *  @return String which is null if OK, and an error message if not
  */
  public String validateValues() {
    // Only the selected option is checked; with noAction selected this falls through and returns
    // null.
    if (regexAction.isSelected()) {
      if (regexValue.getText().equals(""))
        return "RegEx value cannot be empty.";
      try {
        Pattern.compile(regexValue.getText());
      } catch (PatternSyntaxException pse) {
        return "Invalid RegEx value.";
      }
    } else if (integerAction.isSelected()) {
      // An empty bound skips parsing and leaves 0, so the ordering test below runs only when both
      // fields hold text. Example: Min "5" and Max "3" gives 5 > 3 and the ordering message, while
      // Min "5" with an empty Max passes.
      int low = 0;
      int high = 0;
      if (! iLowValue.getText().equals("")) {
        try {
          // Integer.parseInt rejects surrounding spaces, decimals and values outside the int range
          // such as "3000000000", so each of these is reported as an invalid bound.
          low = Integer.parseInt(iLowValue.getText());
        } catch (Exception nfex) {
          return "Invalid Minimum integer value.";
        }
      }
      if (! iHighValue.getText().equals("")) {
        try {
          high= Integer.parseInt(iHighValue.getText());
        } catch (Exception nfex) {
          return "Invalid Maximum integer value.";
        }
      }
      if (! iLowValue.getText().equals("") && ! iHighValue.getText().equals("") && low > high)
        return "Maximum value must be greater than or equal to Minimum value.";
    } else if (numberAction.isSelected()) {
      // Same rules as the integer branch, but Double.parseDouble also accepts decimals and
      // exponents such as "1.5e3" and ignores leading and trailing whitespace.
      double low = 0;
      double high = 0;
      if (! nLowValue.getText().equals("")) {
        try {
          low = Double.parseDouble(nLowValue.getText());
        } catch (Exception nfex) {
          return "Invalid Minimum number value.";
        }
      }
      if (! nHighValue.getText().equals("")) {
        try {
          high= Double.parseDouble(nHighValue.getText());
        } catch (Exception nfex) {
          return "Invalid Maximum number value.";
        }
      }
      if (! nLowValue.getText().equals("") && ! nHighValue.getText().equals("") && low > high)
        return "Maximum value must be greater than or equal to Minimum value.";
    }
    return null;
  }

  /**
  *  The ActionEvent handler.  Used to control button state.
  */
  public void actionPerformed(ActionEvent ae) {
    // Each radio button empties every field before enabling its own row, so switching options
    // discards text typed for the old one. Pressing Enter in a text field also lands here; it
    // changes no state but still notifies listeners.
    Object src = ae.getSource();
    if (src.equals(integerAction)) {
      clearFields();
      iLowValue.setEnabled(true);
      iHighValue.setEnabled(true);
    }
    if (src.equals(numberAction)) {
      clearFields();
      nLowValue.setEnabled(true);
      nHighValue.setEnabled(true);
    }
    if (src.equals(regexAction)) {
      clearFields();
      regexValue.setEnabled(true);
    }
    // Listeners receive id 0 and the source component's toString as the command, not a fixed
    // command string.
    fireActionEvent(0, src.toString());
  }

  /**
   * Callers re-enable the fields they need after this call.
   */
  private void clearFields() {
    iLowValue.setText("");
    iLowValue.setEnabled(false);
    iHighValue.setText("");
    iHighValue.setEnabled(false);
    nLowValue.setText("");
    nLowValue.setEnabled(false);
    nHighValue.setText("");
    nHighValue.setEnabled(false);
    regexValue.setText("");
    regexValue.setEnabled(false);
  }

  /**
  *  Load from an existing ImportValue object.
  *
  *  @param ImportValue which is source of parameters
  *  @return String which will contain errors which occured in loading.
  */
  String loadValidatorFields(ImportValue impVal) {
    // Starts from a blank state with noAction selected, then applies each option in turn. Because
    // the radio buttons share a ButtonGroup, a later selection replaces an earlier one, so a
    // stored REGEX parameter wins the selection over INTEGER or NUMBER even though the earlier
    // range fields stay filled and enabled. Error texts from each load call are concatenated in
    // order.
    String err = "";
    noAction.setSelected(true);
    clearFields();

    err += impVal.loadBooleanField(ImportValue.Parameter.INTEGER, integerAction, "Integer option.");
    if (integerAction.isSelected()) {
      // Integer and number ranges read the same MIN and MAX parameters; which loader parses them
      // depends on which option flag was set.
      err += impVal.loadIntegerField(ImportValue.Parameter.MIN, false, iLowValue, "Min field.");
      iLowValue.setEnabled(true);
      err += impVal.loadIntegerField(ImportValue.Parameter.MAX, false, iHighValue, "Max field.");
      iHighValue.setEnabled(true);
    }

    err += impVal.loadBooleanField(ImportValue.Parameter.NUMBER, numberAction, "Number option.");
    if (numberAction.isSelected()) {
      err += impVal.loadNumberField(ImportValue.Parameter.MIN, false, nLowValue, "Min field.");
      nLowValue.setEnabled(true);
      err += impVal.loadNumberField(ImportValue.Parameter.MAX, false, nHighValue, "Max field.");
      nHighValue.setEnabled(true);
    }

    // The regex option has no flag of its own: the mere presence of a REGEX parameter selects it.
    if (impVal.getParameter(ImportValue.Parameter.REGEX) != null) {
      err += impVal.loadRegexField(ImportValue.Parameter.REGEX, regexValue, "RegEx field.");
      regexAction.setSelected(true);
      regexValue.setEnabled(true);
    }
    return err;
  }

  /**
  *  Load values into existing ImportValue object.
  *
  *  @param ImportVlue which will have its parameters set
  */
  void unloadValidatorFields(ImportValue impVal) {
    // Only the selected option's parameters are written, and nothing is set when noAction is
    // selected; MIN and MAX are written even when their text is empty.
    if (integerAction.isSelected()) {
      impVal.setParameter(ImportValue.Parameter.INTEGER);
      impVal.setParameter(ImportValue.Parameter.MIN, iLowValue.getText());
      impVal.setParameter(ImportValue.Parameter.MAX, iHighValue.getText());
    } else if (numberAction.isSelected()) {
      impVal.setParameter(ImportValue.Parameter.NUMBER);
      impVal.setParameter(ImportValue.Parameter.MIN, nLowValue.getText());
      impVal.setParameter(ImportValue.Parameter.MAX, nHighValue.getText());
    } else if (regexAction.isSelected()) {
      impVal.setParameter(ImportValue.Parameter.REGEX, regexValue.getText());
    }
  }

  /**
   * Raw list of ActionListener objects, called by fireActionEvent in insertion order; duplicates
   * are kept, so a listener added twice is called twice.
   */
  ArrayList listeners = new ArrayList();
  /**
  *  Add an ActionListener which will be alerted when an action occurs in this panel.
  *  @param ActionListener to add.
  */
  public void addActionListener(ActionListener al) { listeners.add(al); }
  /**
  *  Remove an ActionListener.
  *  @param ActionListener to remove.
  */
  public void removeActionListener(ActionListener al) { listeners.remove(al); }
  private void fireActionEvent(int id, String cmd) {
    java.util.Iterator it = listeners.iterator();
    while (it.hasNext()) {
      ActionListener al = (ActionListener) it.next();
      // A fresh event is built for each listener.
      al.actionPerformed(new ActionEvent(this, id, cmd));
    }
  }

  /**
  * Perform tests.
  */
  public static void performValidators(String value, ImportValue impVal) throws DTSImportException {
    // Runs the integer, number and regex tests in that order on the same text; the first failure
    // throws and skips the rest. A test is skipped when its flag is off, or for regex when no
    // pattern is held.
    String res = value;
    if (impVal.doInteger)
      testInteger(res, impVal.iMin, impVal.iMax);
    if (impVal.doNumber)
      testNumber(res, impVal.nMin, impVal.nMax);
    if (impVal.validPat != null)
      testRegex(res, impVal.validPat, impVal.notRegex);
  }

  /**
  * Test if value is an integer within specified constraints.
  */
  private static void testInteger(String val, int min, int max) throws DTSImportException {
    try {
      // Both bounds are inclusive, and the upper bound is checked first. With min 1 and max 10,
      // "12" fails with "greater than 10", "0" fails with "less than 1", and text that is not an
      // int, such as "1.5", becomes "Invalid integer".
      int x = Integer.parseInt(val);
      if (x > max)
        throw new DTSImportException("Integer '" + x + "' is greater than " + max);
      if (x < min)
        throw new DTSImportException("Integer '" + x + "' is less than " + min);
      return;
    } catch (NumberFormatException nfex) {
      throw new DTSImportException("Invalid integer '" + val + "'");
    }
  }

  /**
  * Test if value is an number within specified constraints.
  */
  private static void testNumber(String val, double min, double max) throws DTSImportException {
    try {
      // Same order and inclusive bounds as testInteger, but on doubles, so "10.0" passes with max
      // 10.0 and "abc" becomes "Invalid number".
      double x = Double.parseDouble(val);
      if (x > max)
        throw new DTSImportException("Number '" + x + "' is greater than " + max);
      if (x < min)
        throw new DTSImportException("Number '" + x + "' is less than " + min);
      return;
    } catch (NumberFormatException nfex) {
      throw new DTSImportException("Invalid number '" + val + "'");
    }
  }

  /**
  * Test against specified regular expression.
  */
  public static void testRegex(String val, Pattern pat, boolean notRegex) throws DTSImportException {
    // XOR with notRegex inverts the test: the value passes when it matches and notRegex is false,
    // or when it does not match and notRegex is true. Example: pattern \d+ on "42" passes normally
    // but throws when notRegex is true. matches() requires the whole value to match, not a
    // substring.
    if (pat.matcher(val).matches() ^ notRegex)
      return;
    throw new DTSImportException("RegEx test does not accept '" + val + "'");
  }
}
