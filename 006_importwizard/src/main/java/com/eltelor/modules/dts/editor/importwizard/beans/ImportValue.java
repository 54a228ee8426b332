/*
 * Keeps one import field's options as a map from short parameter codes to text, and turns that map
 * into typed settings. parseParameters fills the map from a string such as /F=3/T/L="abc", and
 * serialize writes the map back in that syntax. The load*Field methods copy single entries into
 * Swing controls; each returns newline-prefixed error text, or empty text when there is no
 * problem. compile reads the map into the public fields and must run after the map is filled; it
 * starts with clear, so fields not given by the map fall back to defaults.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

import com.eltelor.modules.dts.editor.importwizard.dtsimport.DTSImportException;

import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

public class ImportValue {
	
	private static final boolean debug = false;

	/**
	 * Codes must be letters only, because parseParameters ends a name at the first non-letter.
	 * They are matched without regard to case and stored in the map in upper case.
	 */
	public static enum Parameter {
		ADD("A"),
		BLANK("B"),
		CONTROL("C"),
		DELETE("D"),
		DEL_INSTANCE("DI"),
		DEL_PERM("DP"),
		CREATE("CR"),
		ENCODE("E"),
		FIELD("F"),
		MIN("G"),
		MAX("H"),
		INTEGER("I"),
		ACTION("J"),
		UPDATE("K"),
		LOWER("L"),
		MULTIPLE("M"),
		NUMBER("N"),
		NOT("NT"),
		CODEID("O"),
		PREFERRED("P"),
		QUOTE("Q"),
		REQUIRED("R"),
		SENTENCE("S"),
		TRIM("T"),
		UPPER("U"),
		LITERAL("V"),
		WORD("W"),
		REGEX("X"),
		MATCH("Y"),
		REPLACE("Z");
		
		private String code;  // one or more letters
		Parameter(String code) {
			this.code = code;
		}
		public String getCode() {
			return this.code;
		}
	}

	/**
	 * Checks the text against every code in turn; an empty string matches none, which lets
	 * parseParameters report a missing name.
	 */
	private static boolean isCodeWord(String code) {
		for(Parameter parm : Parameter.values()) {
			if (parm.getCode().equalsIgnoreCase(code)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keys are parameter codes. An empty value marks a flag given with no '=' part; any other
	 * value is the raw text after '='.
	 */
	HashMap<String,String> parmMap;

	/**
	 * Zero-based column index that compile derives from the one-based FIELD value; it is -1 when
	 * FIELD is absent.
	 */
	public int fieldn;
	
	public boolean add;
	public boolean delete;
	public boolean pdelete;
	public boolean blank;
	public boolean required;
	public boolean preferred;
	public boolean create;
	public boolean update;
	public String  encode;
	public String multiple;
	public String literal;
	public boolean doUpper;
	public boolean doLower;
	public boolean doWord;
	public boolean doSentence;
	public boolean doWhite;
	public boolean doControl;
	public boolean doQuote;
	public Pattern validPat;
	public boolean doInteger;
	public int iMin;
	public int iMax;
	public boolean doNumber;
	public double nMin;
	public double nMax;
	public Pattern matchPat;
	public String replace;
	public String action;
	public boolean notRegex ;
	
	/**
	 * Resets every typed field to zero, false, null or empty text and leaves the parameter map
	 * untouched; compile calls it first so nothing from an earlier compile survives.
	 */
	public void clear() {
		fieldn = 0;
		create = false;
		update = false;		
		preferred = false;
		required = false;
		blank = false;
		pdelete = false;
		delete = false;
		add = false;
		literal = null;
		multiple = null;
		encode = null;
		doSentence = false;
		doWord = false;
		doLower = false;
		doUpper = false;
		doNumber = false;
		doInteger = false;
		doQuote = false;
		doControl = false;
		doWhite = false;
		iMax = 0;
		iMin = 0;
		nMax = 0;
		nMin = 0;
		matchPat = null;
		validPat = null;
		replace = "";
		action = "";
		notRegex = false;						
	}
	
	public ImportValue() {
		clear();  // fills members with defaults
		parmMap = new HashMap<String,String>();  // clear parm strings
	}
	
	/**
	 * A flag is true when its code is present. A bad integer, number or regex throws
	 * DTSImportException, leaving the fields assigned so far set and the rest at clear's values.
	 */
	public void compile() throws DTSImportException {
		clear();
		fieldn = getIntegerValue(Parameter.FIELD, 0) -1; // 1-based UI, 0-based access
		blank = getBooleanValue(Parameter.BLANK);
		required = getBooleanValue(Parameter.REQUIRED);
		add = getBooleanValue(Parameter.ADD);
		delete = getBooleanValue(Parameter.DELETE);
		// Either delete code, DP or DI, sets the same pdelete flag.
		pdelete = getBooleanValue(Parameter.DEL_PERM) || getBooleanValue(Parameter.DEL_INSTANCE);
		encode = getStringValue(Parameter.ENCODE, null);
		multiple = getStringValue(Parameter.MULTIPLE, null);
		literal = getStringValue(ImportValue.Parameter.LITERAL, null);
		create =  getBooleanValue(Parameter.CREATE);
		update =  getBooleanValue(Parameter.UPDATE);		
		preferred =  getBooleanValue(Parameter.PREFERRED);
		doUpper = getBooleanValue(Parameter.UPPER);
		doLower = getBooleanValue(Parameter.LOWER);
		doWord = getBooleanValue(Parameter.WORD);
		doSentence = getBooleanValue(Parameter.SENTENCE);
		doWhite = getBooleanValue(Parameter.TRIM);
		doControl = getBooleanValue(Parameter.CONTROL);
		doQuote = getBooleanValue(Parameter.QUOTE);
		doInteger = getBooleanValue(Parameter.INTEGER);
		// MIN and MAX are read as ints only when INTEGER is set; otherwise iMin and iMax stay 0.
		// For example, /I/G=5 gives iMin 5 and iMax Integer.MAX_VALUE.
		if (doInteger) {
			iMin = getIntegerValue(Parameter.MIN, Integer.MIN_VALUE);
			iMax = getIntegerValue(Parameter.MAX, Integer.MAX_VALUE);
		}
		// NUMBER reads the same MIN and MAX codes again as doubles, so /I/N/G=2.5 throws on the
		// integer read before it gets here.
		doNumber = getBooleanValue(Parameter.NUMBER);
		if (doNumber) {
			nMin = getNumberValue(Parameter.MIN, -Double.MAX_VALUE);
			nMax = getNumberValue(Parameter.MAX, Double.MAX_VALUE);
		}
		// An absent REGEX or MATCH code leaves its pattern null.
		validPat = getRegExPattern(Parameter.REGEX);
		matchPat = getRegExPattern(Parameter.MATCH);
		replace = getStringValue(Parameter.REPLACE, "");			
		action = getStringValue(Parameter.ACTION, "");					
		notRegex = getBooleanValue(Parameter.NOT);					
	}
		
	/**
	 * Returns the live map, so changes made through it reach serialize and the next compile.
	 */
	public HashMap<String,String> getParameterMap() {
		return parmMap;
	}

	public String getParameter(Parameter parm) {
		return parmMap.get(parm.getCode());
	}

	/**
	 * Stores an empty value, which getBooleanValue reports as true.
	 */
	public void setParameter(Parameter parm) {
		setParameter(parm, "");
	}
	
	public void setParameter(Parameter parm, String val) {
		parmMap.put(parm.getCode(), val);
	}
	
	/**
	 * Adds each /NAME, /NAME=value or /NAME="text" entry to the map, keeping existing entries; a
	 * repeated code overwrites the earlier value. Problems come back as newline-prefixed messages
	 * with one-based positions. A bad prefix or name skips to the next '/', so the rest still
	 * parses. Example: /F//N=354 stores F as "" and N as "354" and reports a missing name at
	 * position 4.
	 */
	public String parseParameters(String parms) {

		int start = 0, ptr = 0;
		String err = "";	
		try {
			while (ptr < parms.length()) {
				
				// Skip over invalid characters
				
				if (parms.charAt(ptr++) != '/') {
					err += "\nInvalid parameter prefix at position "+ptr+".";
					ptr--;
					do {
						ptr++;
					} while (ptr < parms.length() && parms.charAt(ptr) != '/');
					continue;
				}
	
				// Validate name
	
				start = ptr--;
				do {
					ptr++;
				} while (ptr < parms.length() && Character.isLetter(parms.charAt(ptr)));
				
				// An empty code means '/' was followed by a non-letter, as in '//'.
				String code = parms.substring(start, ptr);
				if (!isCodeWord(code)) {
					if (code.equals("")) {
						err += "\nMissing parameter name at position "+(start+1)+".";						
					} else {
						err += "\nInvalid parameter name '"+code+"' at position "+(start+1)+".";
					}
					// Eat to next prefix or EOS
					ptr--;
					do {
						ptr++;
					} while (ptr < parms.length() && parms.charAt(ptr) != '/');				
					
					continue;
				}
	
				// Validate equal sign
	
				if (ptr < parms.length() && parms.charAt(ptr) == '=') {
					ptr++;
				} else {
					// No value expected
					parmMap.put(code.toUpperCase(),"");
					continue;
				}
	
				// Validate value
	
				if (parms.charAt(ptr) == '\"') {
					// Expect string value
					start = ptr + 1;
					// Scans to the closing quote; the text between the quotes becomes the value,
					// so it cannot itself hold a quote.
					do {
						ptr++;
					} while (ptr < parms.length()
							&& parms.charAt(ptr) != '\"');
					// With no closing quote ptr is at the end, so the loop stops and this
					// parameter is not stored.
					if (ptr >= parms.length()) {
						err += "\nMissing terminating quote for parameter '"+code+"'.";
						continue;
					}
					// The post-increment moves past the closing quote.
					parmMap.put(code.toUpperCase(), parms.substring(start, ptr++));
				} else {
					// Expect numeric value
					start = ptr;
					// An unquoted value runs to the next '/' and is stored as is, with no numeric
					// check; a value containing '/' has to be quoted.
					do {
						ptr++;
					} while (ptr < parms.length() && parms.charAt(ptr) != '/');
					String num = parms.substring(start, ptr);
					parmMap.put(code.toUpperCase(), num);
				}
			}
		} catch (Exception e) {
			// Any exception ends parsing with a generic message; entries stored before it stay in
			// the map.
			e.printStackTrace();
			err += "\nUnkown error parsing parameter string.";
		}
		return err;
	}

	/**
	 * Writes each entry as /CODE for an empty value, /CODE=value when the value parses as a
	 * double, or /CODE="value" otherwise. HashMap order is unspecified, so entries need not come
	 * out in parse order. Example: F="", N="354" gives /F and /N=354 in some order.
	 */
	public String serialize() {
		String parms = "";
		for (String code : parmMap.keySet()) {	
			String val = parmMap.get(code);
			parms += "/"+ code;
			if (val.equals("")) { 
				continue;
			} else if (isNumber(val)) {
				parms += "="+ val;
			} else {
				parms += "=\""+ val+ "\"";
			}				
		}
		return parms;
	}

	
	/* 
	 *  Boolean Access Fuctions
	 */
	
	public String loadBooleanField(ImportValue.Parameter parm, AbstractButton button, String label) {
		String err="";
		String value = parmMap.get(parm.getCode());
		if (value != null && !value.equals("")) {
			err = "\nImproper boolean value for "+label;
		}		
		button.setSelected(value != null);		
		return err;
	}
	
	public boolean getBooleanValue(ImportValue.Parameter parm) {
		// A parameter that is present counts as true, whatever its value
		if (parmMap.get(parm.getCode()) != null) 
			return true;
		else
			return false;
	}
			
	/* 
	 * String Access Fuctions
	 */
	
	public String loadStringField(ImportValue.Parameter parm, JTextField field, String label) {
		String err="";
		String value = parmMap.get(parm.getCode());
		if (value == null) {
			err = "\nMissing value for "+label;
			value ="";
		}
		field.setText(value);
		return err;
	}
	
	public String getStringValue(ImportValue.Parameter parm, String def)  {
		String value = parmMap.get(parm.getCode());
		return value == null ? def : value;
	}
	
	/* 
	 * Int Access Functions
	 */
	
	public String loadIntegerField(ImportValue.Parameter parm, boolean required,JTextField field, String label) {
		String err="";
		String value = parmMap.get(parm.getCode());
		if (value == null) {
			err = "\nMissing integer value for "+label;
			value ="";
		} else if (required && value.equals("")) {
			err = "\nValue is required for "+label;			
		} else if (!value.equals("") && !isInteger(value)) {
			err = "\nImproper integer value for "+label;
		}		
		field.setText(value);		
		return err;
	}
	
	/**
	 * A missing or empty value gives def. Text Integer.parseInt rejects, such as "4.5" or a number
	 * outside int range, becomes a DTSImportException.
	 */
	public int getIntegerValue(ImportValue.Parameter parm, int def) throws DTSImportException {
		try {
			String value = parmMap.get(parm.getCode());
			if (value == null || value.equals(""))
				return def;
			else
				return Integer.parseInt(value);
		} catch (Exception e) {
			throw new DTSImportException("Improper integer value");
		}		
	}

	public boolean isInteger(String val) {
		try {
			Integer.parseInt(val);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/* 
	 * Number (i.e. Double) Access Functions
	 */
	
	public String loadNumberField(ImportValue.Parameter parm, boolean required,JTextField field, String label) {
		String err="";
		String value = parmMap.get(parm.getCode());
		if (value == null) {
			err = "\nMissing number value for "+label;
			value ="";
		} else if (required && value.equals("")) {
			err = "\nValue is required for "+label;			
		} else if (!value.equals("") && !isNumber(value)) {
			err = "\nImproper number value for "+label;
		}		
		field.setText(value);		
		return err;
	}
	
	/**
	 * A missing or empty value gives def; unparseable text becomes a DTSImportException.
	 */
	public double getNumberValue(ImportValue.Parameter parm, double def) throws DTSImportException {
		try {
			String value = parmMap.get(parm.getCode());
			if (value == null || value.equals("")) 
				return def;
			else
				return  Double.parseDouble(value);
		} catch (Exception e) {
			throw new DTSImportException("Improper number value");
		}
	}

	public boolean isNumber(String val) {
		try {
			Double.parseDouble(val);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * Pattern Access Functions
	 */
	
	public String loadRegexField(ImportValue.Parameter parm, JTextField field, String label) {
		String err="";
		String value = parmMap.get(parm.getCode());
		if (value == null) {
			err = "\nMissing RegEx value for "+label;
			value ="";
		} else if (!isRegEx(value)) {
			err = "\nImproper RegEx value for "+label;
		}		
		field.setText(value);		
		return err;
	}
	
	/**
	 * Returns null only when the code is absent; any present value is compiled, and a syntax error
	 * becomes DTSImportException.
	 */
	public Pattern getRegExPattern(ImportValue.Parameter parm) throws DTSImportException {
		try {
			String value = parmMap.get(parm.getCode());
			if (value == null)
				return null;
			else
				return  Pattern.compile(value);
		} catch (PatternSyntaxException e) {
			throw new DTSImportException("Improper RegEx value");
		}
	}

	public boolean isRegEx(String val) {
		try {
			Pattern.compile(val);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sample inputs covering bare flags, empty and unknown names, quoted and unquoted values, a
	 * stray character after a quote, lower-case codes and an unterminated quote.
	 */
	private static String[] parms ={
			"/F//N=354/L=\"akjhkh\"z/K=-4.67",
			"/DI/CR/F=4/aa/",
			"/f/o/Q=88/L=\"hgghghg/g",
	};
	
	/**
	 * Parses each sample and prints the errors, the resulting map and its serialize output.
	 */
	public static void main(String[] args) {
		for (String parm: parms) {
			try {			
				System.out.println("Input: '"+parm+"'");
				ImportValue iv = new ImportValue();
				String err = iv.parseParameters(parm);
				System.out.println("Parse error: "+err);
				HashMap<String, String> map = iv.getParameterMap();
				for (String key : map.keySet()) {		
					System.out.println(key + ":" + map.get(key));
				}
				System.out.println("Serialize: '"+iv.serialize()+"'");
				System.out.println();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
