/*
 * Edits and applies the per-value filter options of an import: check boxes for trimming, quote
 * removal, control-character removal and regex replacement, plus a radio group choosing one case
 * conversion. loadFilterFields copies options from an ImportValue into the controls, and
 * unloadFilterFields writes the selected ones back. validateValues and hasFilters judge the
 * current choices. The static performFilters applies the options held by a compiled ImportValue to
 * one string, and main runs a console loop that parses a filter string and passes sample inputs
 * through the filters and validators.
 */
package com.eltelor.modules.dts.editor.importwizard.panels;

import com.eltelor.modules.dts.editor.importwizard.beans.ImportValue;
import com.eltelor.modules.dts.editor.importwizard.dtsimport.DTSImportException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Every control registers this panel as its listener, so each click, or Enter in a text field, is
 * forwarded to the panel's own listeners through actionPerformed.
 */
public class ParameterFilters extends JPanel implements ActionListener {
    JCheckBox trimAction;
    JCheckBox quoteAction;
    JCheckBox ctrlAction;
    JCheckBox regexAction;
    JRadioButton upperCase;
    JRadioButton lowerCase;
    JRadioButton wordCase;
    JRadioButton sentenceCase;
    /**
     * It is never added to the layout. Because a ButtonGroup keeps at most one button selected,
     * selecting it deselects the four visible case buttons, and hasFilters reads it as no case
     * conversion.
     */
    JRadioButton noCase; // dummy, invisible
    JTextField regexValue;
    JTextField replaceValue;

    public ParameterFilters() {
	super(new GridBagLayout());
	setBorder(new TitledBorder(" Filters "));
	setAlignmentX(LEFT_ALIGNMENT); // horizontal
	GridBagConstraints gc = new GridBagConstraints();
	gc.anchor = GridBagConstraints.WEST;
	gc.fill = GridBagConstraints.BOTH;
	// The three full-line check boxes span columns 0 to 3. The regex row uses one column each for
	// box, pattern, label and replacement, and the case buttons sit in column 4 of rows 0 to 3.
	gc.gridwidth = 4;
	gc.gridheight = 1;
	gc.gridx = 0;
	gc.gridy = 0;
	gc.weightx = 0;
	gc.insets = new Insets(2,5,2,2);
	trimAction = new JCheckBox("<html><u>T</u>rim leading and trailing whitespace.</html>");
	trimAction.addActionListener(this);
	add(trimAction,gc);
	quoteAction = new JCheckBox("<html>Remove enclosing and doubled <u>Q</u>uote marks.</html>");
	quoteAction.addActionListener(this);
	gc.gridy++;
	add(quoteAction,gc);
	ctrlAction = new JCheckBox("<html>Remove <u>C</u>ontrol characters (except new line).</html>");
	ctrlAction.addActionListener(this);
	gc.gridy++;
	add(ctrlAction,gc);
	gc.gridy++;
	gc.gridwidth = 1;
	regexAction = new JCheckBox("<html>Rege<u>x</u>:</html>");
	regexAction.addActionListener(this);
	add(regexAction,gc);
	gc.gridx++;
	gc.weightx = 0.5;
	regexValue = new JTextField();
	regexValue.addActionListener(this);
	add(regexValue,gc);
	gc.gridx++;
	gc.weightx = 0.0;
	add(new JLabel("with",JLabel.RIGHT),gc);
	gc.gridx++;
	gc.weightx = 0.5;
	replaceValue = new JTextField();
	replaceValue.addActionListener(this);
	add(replaceValue,gc);
	upperCase = new JRadioButton("<html>Set case to <u>U</u>PPER.</html>");
	upperCase.addActionListener(this);
	lowerCase = new JRadioButton("<html>Set case to <u>l</u>ower.</html>");
	lowerCase.addActionListener(this);
	wordCase = new JRadioButton("<html>Set case to <u>W</u>ord.</html>");
	wordCase.addActionListener(this);
	sentenceCase = new JRadioButton("<html>Set case to <u>S</u>entence.</html>");
	sentenceCase.addActionListener(this);
	noCase = new JRadioButton("dummy",true);
	ButtonGroup group = new ButtonGroup();
	group.add(upperCase);
	group.add(lowerCase);
	group.add(wordCase);
	group.add(sentenceCase);
	group.add(noCase); // does not need to be in layout
	// last 4 are radio buttons.
	gc.gridx = 4;
	gc.gridy = 0;
	gc.gridwidth = 1;
	add(upperCase,gc);
	gc.gridy++;
	add(lowerCase,gc);
	gc.gridy++;
	add(wordCase,gc);
	gc.gridy++;
	add(sentenceCase,gc);
    }

    /**
     * Disabling also resets every option: the case falls back to noCase, the check boxes are
     * cleared, and the regex fields are emptied and disabled, so hasFilters then returns false.
     * Enabling does not touch the two text fields.
     */
    public void setEnabled(boolean b) {
	super.setEnabled(b);
	trimAction.setEnabled(b);
	quoteAction.setEnabled(b);
	ctrlAction.setEnabled(b);
	regexAction.setEnabled(b);
	upperCase.setEnabled(b);
	lowerCase.setEnabled(b);
	wordCase.setEnabled(b);
	sentenceCase.setEnabled(b);
	if (!b) {
	    // uncheck all parameters
	    noCase.setSelected(true);
	    trimAction.setSelected(b);
	    quoteAction.setSelected(b);
	    ctrlAction.setSelected(b);
	    regexAction.setSelected(b);
	    clearFields();
	}
    }

    /**
     * Returns false only when no case is chosen and all four check boxes are clear; the text
     * fields are not consulted.
     */
    public boolean hasFilters() {
	if (noCase.isSelected() && !trimAction.isSelected() &&
	    !quoteAction.isSelected() && !ctrlAction.isSelected() &&
	    !regexAction.isSelected())
	    return false;
	else
	    return true;
    }

    /**
     * Returns null when the choices are usable, otherwise a message for the user. Only the regex
     * option is checked: an empty pattern is rejected, and the text is compiled just to see
     * whether it parses.
     */
    public String validateValues() {
	if (regexAction.isSelected()) {
	    if (regexValue.getText().equals(""))
		return "RegEx value cannot be empty.";
	    try {
		Pattern.compile(regexValue.getText());
	    }
	    catch (PatternSyntaxException e) {
		return "Invalid RegEx value.";
	    }
	}
	return null;
    }

    /**
     * Toggling the regex box either way empties both text fields and leaves them enabled. Events
     * from every control are then re-sent to this panel's listeners with id 0 and the source's
     * toString as command.
     */
    public void actionPerformed(ActionEvent ae) {
	Object src = ae.getSource();
	if (src.equals(regexAction)) {
	    clearFields();
	    regexValue.setEnabled(true); // clearFields disables it
	    replaceValue.setEnabled(true); //  clearFields disables it
	}
	fireActionEvent(0,src.toString());
    }

    private void clearFields() {
	regexValue.setText("");
	replaceValue.setText("");
	regexValue.setEnabled(false);
	replaceValue.setEnabled(false);
    }

    String loadFilterFields(ImportValue impVal) {
	String err = "";
	// Deselecting the four case buttons first means the loads below start from no case. Each load
	// call's returned string is appended to err, and the caller gets the concatenation.
	noCase.setSelected(true); // dummy button, unchecks others
	err += impVal.loadBooleanField(ImportValue.Parameter.TRIM,trimAction,"Trim option.");
	err += impVal.loadBooleanField(ImportValue.Parameter.QUOTE,quoteAction,"Quote option.");
	err += impVal.loadBooleanField(ImportValue.Parameter.CONTROL,ctrlAction,"Control option.");
	err += impVal.loadBooleanField(ImportValue.Parameter.UPPER,upperCase,"Upper option.");
	err += impVal.loadBooleanField(ImportValue.Parameter.LOWER,lowerCase,"Lower option.");
	err += impVal.loadBooleanField(ImportValue.Parameter.WORD,wordCase,"Word option.");
	err += impVal.loadBooleanField(ImportValue.Parameter.SENTENCE,sentenceCase,"Sentence option.");
	// A MATCH parameter alone decides the regex box; REPLACE is read only then.
	if (impVal.getParameter(ImportValue.Parameter.MATCH) != null) {
		err += impVal.loadRegexField(ImportValue.Parameter.MATCH, regexValue, "RegEx field.");
		regexAction.setSelected(true);
		err += impVal.loadStringField(ImportValue.Parameter.REPLACE,replaceValue,"Replace field");
		regexValue.setEnabled(true);
		replaceValue.setEnabled(true);
	}
	else {
		regexAction.setSelected(false);
		regexValue.setText("");
		replaceValue.setText("");
		regexValue.setEnabled(false);
		replaceValue.setEnabled(false);
	}
	return err;
    }
	
	/**
	 * This method only adds parameters and removes none for unchecked options. MATCH and REPLACE
	 * are written as a pair, with the raw field text, only when the regex box is checked.
	 */
	void unloadFilterFields(ImportValue impVal) {
		if ( trimAction.isSelected() )
			impVal.setParameter(ImportValue.Parameter.TRIM);
		if ( quoteAction.isSelected() )
			impVal.setParameter(ImportValue.Parameter.QUOTE);
		if ( ctrlAction.isSelected() )
			impVal.setParameter(ImportValue.Parameter.CONTROL);
		if ( regexAction.isSelected() ) {
			impVal.setParameter(ImportValue.Parameter.MATCH, regexValue.getText());
			impVal.setParameter(ImportValue.Parameter.REPLACE, replaceValue.getText() );
		}
		if ( upperCase.isSelected() )
			impVal.setParameter(ImportValue.Parameter.UPPER);
		if ( lowerCase.isSelected() )
			impVal.setParameter(ImportValue.Parameter.LOWER);
		if ( wordCase.isSelected() )
			impVal.setParameter(ImportValue.Parameter.WORD);
		if ( sentenceCase.isSelected() )
			impVal.setParameter(ImportValue.Parameter.SENTENCE);
	}

    // takes input line, performs filters, returns filtered line (same line if no filters)
    public static String performFilters(String value, ImportValue impVal) throws DTSImportException {
	// The order is fixed. Trimming comes first, so quotes behind spaces become enclosing quotes.
	// The regex runs before case, so replaced text is case-converted too, and if both UPPER and
	// LOWER are set, the later lowercase wins. With trim and quote set, two spaces, "Ab", two
	// spaces becomes "Ab" and then Ab.
	String res = value;
	if (impVal.doWhite)
	    res = res.trim();
	if (impVal.doQuote)
	    res = trimQuotes(res);
	if (impVal.doControl)
	    res = trimCtrl(res);
	if (impVal.matchPat != null)
	    res = regexTransform(res, impVal.matchPat, impVal.replace);
	if (impVal.doUpper)
	    res = res.toUpperCase();
	if (impVal.doLower)
	    res = res.toLowerCase();
	if (impVal.doWord)
	    res = toWordCase(res);
	if (impVal.doSentence)
	    res = toSentenceCase(res);
	return res;
    }

    /**
     * Strips one pair of enclosing quotes, collapses each doubled quote to one (each pass shortens
     * the string, so the loop ends), then strips a pair the collapse exposed. Three quotes on each
     * side of x become two, then one, then x. A lone quote survives the length check.
     */
    private static String trimQuotes(String val) {
	int i;
	// remove enclosing quote marks, if any
	if (val.length() > 1 && val.charAt(0) == '"') {
	    if (val.charAt(val.length()-1) == '"')
		val = val.substring(1,val.length()-1);
	}
	// remove doubled quotes, if any
	while ((i = val.indexOf("\"\"")) >= 0)
	    val = val.substring(0,i+1) + val.substring(i+2);
	// if any enclosing doubles are revealed, remove them
	if (val.length() > 1 && val.charAt(0) == '"') {
	    if (val.charAt(val.length() - 1) == '"')
		val = val.substring(1,val.length()-1);
	}
	return val;
    }

    /**
     * Drops each character for which Character.isISOControl is true (U+0000 to U+001F and U+007F
     * to U+009F) and keeps the rest in order.
     */
    private static String trimCtrl(String val) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < val.length(); i++)
	    if (!Character.isISOControl(val.charAt(i)))
		sb.append(val.charAt(i));
	return sb.toString();
    }

    /**
     * Lowercases everything, then uppercases the first non-whitespace character of the string and
     * after each whitespace run; punctuation starts no word, so hELLO  jean-LUC becomes Hello
     * Jean-luc.
     */
    private static String toWordCase(String val) {
		boolean up = true;
		char c;
		String res = val.toLowerCase();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < res.length(); i++) {
		c = res.charAt(i);
		if (Character.isWhitespace(c))
		    up = true;
		else if (up) {
		    c = Character.toUpperCase(c);
		    up = false;
		}
		sb.append(c);
		}
		return sb.toString();
    }

    /**
     * Uppercases only the first non-whitespace character of the lowercased text, keeping leading
     * whitespace: two spaces then hELLO World becomes two spaces then Hello world. Empty or
     * all-whitespace input comes back lowercased.
     */
    private static String toSentenceCase(String val) {
		String res = val.toLowerCase();
		int i;
		for (i = 0; i < res.length(); i++)
		if (!Character.isWhitespace(res.charAt(i)))
		    break;
		if (i < res.length())
		return res.substring(0,i) + res.substring(i,i+1).toUpperCase() + 
		       res.substring(i+1,val.length());
		else return res;
    }

    /**
     * In Matcher.replaceAll, $ and backslash in the replacement are group references and escapes,
     * so pattern (\d+)-(\d+) with replacement $2-$1 turns 12-34 into 34-12.
     */
    private static String regexTransform(String val, Pattern match, String replace) {
    Matcher mat = match.matcher(val);
	return mat.replaceAll(replace);
    }

    /* ********************* listener management methods ************************** */

    ArrayList listeners = new ArrayList();

    /**
     * Listeners are called in registration order; adding one twice makes it called twice.
     */
    public void addActionListener(ActionListener al) {
	listeners.add(al);
    }
    public void removeActionListener(ActionListener al) {
	listeners.remove(al);
    }
    /**
     * Each listener gets a new ActionEvent whose source is this panel, not the original control.
     */
    private void fireActionEvent(int id, String cmd) {
	Iterator it = listeners.iterator();
	ActionListener al;
	while (it.hasNext()) {
	    al = (ActionListener)(it.next());
	    al.actionPerformed(new ActionEvent(this,id,cmd));
	}
    }

    /* ************************* main method for test ************************** */

	public static void main(String[] args) {
    // An empty line ends the current loop. A DTSImportException only prints its message and the
    // next input is read, while any other exception ends the test with a stack trace.
    String filter, input;
    ImportValue impVal;
    try {
    filters: while (true) {
	if ((filter = myString("Filter: ")).equals(""))
	   break;
        impVal = new ImportValue();
	System.out.println(impVal.parseParameters(filter));
        HashMap map = impVal.getParameterMap();
        for (Object o : map.keySet()) {
            String code = (String)o;
            System.out.println(code + ":" + (String)map.get(code));
        }
	impVal.compile();
    inputs: while (true) {
	try {
	    if ((input = myString("Input string: ")).equals(""))
	       break;
	    System.out.println(input + " (" + input.length() + ")");
	    input = performFilters(input,impVal);
	    System.out.println(input + " (" + input.length() + ")");
	    ParameterValidators.performValidators(input,impVal);
	} catch (DTSImportException e_io) {
	    System.out.println("Error: " + e_io.getMessage());
	}
    } // end inputs
    } // end filters
	} catch (Exception e) {e.printStackTrace();}

	}
    
    /**
     * A read failure returns an empty string, which the loops in main treat as end of input.
     */
    private static String myString(String prompt) {
    char buf[] = new char[80];
    String text;
    try {
    System.out.print(prompt);
    Reader reader = new InputStreamReader(System.in);
    reader.read(buf,0,80);
    }
    catch (Exception e) {
	System.out.println("Error: " + e);
	return "";
    }
    text = new String(buf);
    // The console reader returns at most 80 chars; the line is cut at its '\r', or at its '\n'
    // where there is no CR (Linux). Without either, it is cut at the first unfilled slot or at the
    // buffer end.
    int end = text.indexOf('\r') >= 0 ? text.indexOf('\r') : text.indexOf('\n');
    if (end < 0) end = text.indexOf((char)0);
    if (end < 0) end = text.length();
    return text.substring(0,end);
    }
        
}
