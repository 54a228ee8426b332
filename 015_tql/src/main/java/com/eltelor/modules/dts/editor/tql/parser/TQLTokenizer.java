package com.eltelor.modules.dts.editor.tql.parser;

import java.awt.Point;
import java.util.ArrayList;

/**
 * Tokenizer for the TQL editor.  It breaks the TQL script text into a series of 
 * tokens suitable for syntax parsing.
 */
public class TQLTokenizer {

	/**
	 * Prefix for an attribute reference.
	 */
	public static final char ATTR_PREFIX = '^';
	public static final String ATTR_REGEX = "\\^";

	/**
	 * Prefix for a user-defined variable.
	 */
	public static final char USER_PREFIX = '%';

	/**
	 * Prefix for a system variable.
	 */
	public static final char SYSTEM_PREFIX = '$';

	/**
	 * Ambient debug flag.
	 */
	private static final boolean debug = false;


	//========================================================================================
	/**
	 * Break the TQL script text into tokens.
	 *
	 * @param script the TQL script text.
	 * @param forEditor true if they are to be used in the editor, false for the parser.
	 *
	 * @return an array of text tokens.
	 */
	//------------------------------------------------------------------------------------------
	public TQLToken[] tokenize (String script, boolean forEditor) {

		// Resets position, location and the current character, so one tokenizer can be reused for
		// several scripts but not across threads.
		initReadChar(script);
		ArrayList<TQLToken> tokens = new ArrayList<TQLToken>();
		TQLToken tok;

		// An empty script yields an empty array, with no END token.
		if (script.length() > 0) {
			do {
				tok = getNextToken();
				// The parser sees a bad token as punctuation so it fails on syntax, while the
				// editor keeps the error for display.
				if (!forEditor && tok.getError().length() > 0) {
					//
					// For the parser, erroneous tokens are treated as punctuation.
					//
					tok.setType(TQLToken.TokenType.PUNCTUATION);
				}
				if (forEditor || !(tok.getType() == TQLToken.TokenType.WHITESPACE || tok.getType() == TQLToken.TokenType.COMMENT)) {
					//
					// Whitespace and comment tokens are kept only for the editor.
					//
					tokens.add(tok);
				}
			}
			while (tok.getType() != TQLToken.TokenType.END);
		}

		// Convert to an array and return.
		return ( tokens.toArray (new TQLToken[0]));
	}

	//========================================================================================
	/**
	 * Is this a user-defined variable.
	 * @param var variable name
	 * @return true if user-defined, false otherwise.
	 */
	public static boolean isUserVariable(String var) {
		if (var.charAt(0) == USER_PREFIX) {
			return true;
		}
		else {
			return false;
		}
	}

	//========================================================================================
	/**
	 * Is this a system variable.
	 * @param var variable name
	 * @return true if system defined, false otherwise.
	 */
	public static boolean isSystemVariable(String var) {
		if (var.charAt(0) == SYSTEM_PREFIX) {
			return true;
		}
		else {
			return false;
		}
	}

	//========================================================================================
	/**
	 * Escape an attribute literal.  This will precede any attribute string literal delimiter 
	 * with an escape character. 
	 * @param literal A string literal for attribute value search where ^ characters have not 
	 *                already been escaped .
	 * @return The input string with all ^ characters preceded with an escape character (\).
	 */
	public static String escapeAttributeLiteral(String literal) {
		// The regex escapes '^' and the replacement "\\\\^" yields a literal backslash before each
		// one, e.g. a^b becomes a\^b.
		return literal.replaceAll(ATTR_REGEX, "\\\\" + ATTR_PREFIX);
	}




	//========================================================================================
	/**
	 * Get the next token from the input stream.  Return END if at end of input.
	 *
	 * @return the next text token.
	 */
	//------------------------------------------------------------------------------------------
	public TQLToken getNextToken () {
		TQLToken tok = new TQLToken();
		// Each handler leaves the reader on the first character after its token, so this is the
		// start of the next token.
		int ix = getCurrentChar();

		// scriptPos has already moved past the current character, hence the minus one.
		tok.setPosition(scriptPos-1);
		tok.setLocation(new  Point(getCharLocationX(), getCharLocationY()));
		if (ix < 0) {
			tok.setSource("");
			tok.setValue("end of query");
			tok.setType(TQLToken.TokenType.END);
		}
		else {
			if (Character.isWhitespace((char) ix)) {
				doWhitespace (ix, tok);
			} 
			else if (ix == ATTR_PREFIX || ix == '\"' || ix == '\'') {
				doLiteral (ix, tok);
			} 
			else if (ix == USER_PREFIX) {
				doWord (ix, tok, TQLToken.TokenType.USER_VAR);
			}
			else if (ix == SYSTEM_PREFIX) {
				doWord (ix, tok, TQLToken.TokenType.SYSTEM_VAR);
			}
			else if (Character.isDigit((char) ix)) {
				doNumber((char) ix, tok);
			} 
			else if (ix == '.') {
				// Peeks one character to tell ".5" (a number) from a qualifier dot; stepBack
				// undoes the read.
				ix = getNextChar();
				stepBack();
				if (Character.isDigit((char) ix)) {
					doNumber('.', tok);
				}
				else {
					doPunctuation('.', tok);
				}
			} 
			else if (Character.isLetter((char) ix)) {
				doWord (ix, tok, TQLToken.TokenType.WORD);
			} 
			else {
				doPunctuation(ix, tok);
			}
		}
		return tok;
	}

	//========================================================================================
	/**
	 * Handle a whitespace (blanks, tabs) token.
	 *
	 * @param ix the first character of the token.
	 * @param tok the token to set.
	 */
	//------------------------------------------------------------------------------------------
	private void doWhitespace (int ix, TQLToken tok) {
		StringBuffer text = new StringBuffer ();

		do {
			//
			// Put token non-newline whitespace into token string.
			//
			text.append ((char) ix);
			// A newline ends the whitespace token, so each line break closes its own token and
			// later whitespace starts a new one.
			if (ix == 0x0a) {
				//
				// Bind newline whitespace with the token, then break.
				//
				ix = getNextChar();
				break;
			}
			ix = getNextChar();
			if (ix < 0) {
				//
				// Encountered end of input. 
				//
				break;
			}
		} while (Character.isWhitespace((char) ix));

		tok.setSource(text.toString());
		tok.setValue(text.toString());
		tok.setType(TQLToken.TokenType.WHITESPACE);
	}

	//========================================================================================
	/**
	 * Handle a literal string token.
	 *
	 * @param ix the first character of the token.
	 * @param tok the token to set.
	 */
	//------------------------------------------------------------------------------------------
	private void doLiteral (int ix, TQLToken tok) {
		int end = ix;
		// A '^' delimiter makes an attribute element; a quote makes a string literal.
		boolean strlit = end != ATTR_PREFIX;
		StringBuffer text = new StringBuffer ();
		StringBuffer value = new StringBuffer ();

		text.append((char) end);

		while ((ix = getNextChar()) >= 0) {
			text.append((char) ix);
			if (ix == '\\') {
				ix = getNextChar();
				text.append((char) ix);
				if (ix < 0) break;

				// Escaped quote and backslash keep their character; \t becomes a tab; \^ is
				// allowed; any other escape marks the token but still stores the character.
				if (ix == '\'' || ix == '\"' || ix == '\\') {
					// Escaped quote or backslash is taken as is.
				}
				else if (ix == 't') {
					ix = 0x0009;
				}
				else if (ix != ATTR_PREFIX) {
					tok.setError("Improper literal escape character.");
				}
			} else if (ix == end) {
				break;
			}
			value.append((char) ix);
		}

		// Skip delimiter
		getNextChar();

		tok.setSource (text.toString());
		tok.setValue (value.toString());
		tok.setType (strlit ? TQLToken.TokenType.LITERAL : TQLToken.TokenType.ELEMENT);
		// ix is negative only if input ran out before the closing delimiter.
		if (ix < 0) {
			tok.setError("Unterminated " + (strlit ? "literal." : "attribute."));
		}
	}

	//========================================================================================
	/**
	 * Handle a numeric token.
	 *
	 * @param ix the first character of the token.
	 * @param tok the token to set.
	 */
	//------------------------------------------------------------------------------------------
	private void doNumber (int ix, TQLToken tok) {
		StringBuffer text = new StringBuffer ();
		// At most one decimal point is taken, so "1.2.3" reads as "1.2" followed by ".3".
		boolean decimalPoint = (ix == '.');

		do {
			text.append ((char) ix);
			ix = getNextChar();
			if (Character.isDigit ((char) ix)) {
				;
			} else if (!decimalPoint && ix == '.') {
				decimalPoint = true;
			} else {
				break;
			}
		}
		while (true);

		tok.setSource (text.toString());
		tok.setValue (text.toString());
		tok.setType (TQLToken.TokenType.LITERAL);
	}

	//========================================================================================
	/**
	 * Handle a word token.
	 *
	 * @param ix the first character of the token.
	 * @param tok the token to set.
	 * @param type the token type.
	 */
	//------------------------------------------------------------------------------------------
	private void doWord (int ix, TQLToken tok, TQLToken.TokenType type) {
		StringBuffer text = new StringBuffer ();

		while (true) {
			text.append ((char) ix);

			ix = getNextChar();
			if (ix < 0) {
				break;
			}

			// Words continue through letters, digits and underscores; the prefix character of a
			// variable is kept in the text.
			if (ix != '_' && !Character.isLetterOrDigit ((char) ix)) {
				break;
			}
		}

		tok.setSource (text.toString());
		tok.setValue (text.toString());
		tok.setType (type);
	}

	String [] ops2 = { "<>", ">=", "<="};
	String [] ops1 = {"=", ">", "<"};

	//========================================================================================
	/**
	 * Handle a punctuation token including dual-character operators.
	 *
	 * @param charCode the first character of the token.
	 * @param tok the token to set.
	 */
	//------------------------------------------------------------------------------------------
	private void doPunctuation (int charCode, TQLToken tok) {
		StringBuffer text = new StringBuffer();

		text.append((char) charCode);

		charCode = getNextChar();
		if (charCode >= 0) {
			text.append((char) charCode);
			// Two-character operators are tried first, so "<=" is not split into "<" and "=".
			for (int i=0; i<ops2.length; i++) {
				if (ops2[i].contentEquals(text)) {
					getNextChar();
					tok.setSource(text.toString());
					tok.setValue(text.toString());
					tok.setType(TQLToken.TokenType.BINARY_OP);
					return;
				}
			}
			if ("->".contentEquals(text)) {
				getNextChar();
				tok.setSource(text.toString());
				tok.setValue(text.toString());
				tok.setType(TQLToken.TokenType.PTR_OP);
				return;
			}
			if ("--".contentEquals(text)) {
				doLineComment(tok);
				return;
			}
			if ("/*".contentEquals(text)) {
				doBlockComment(tok);
				return;
			}
			// No pair matched, so the second character is left as the current one for the next
			// token.
			text.setLength(1);	// Truncate to the first character.
		}
		for (int i=0; i<ops1.length; i++) {
			if (ops1[i].contentEquals(text)) {
				tok.setSource(text.toString());
				tok.setValue(text.toString());
				tok.setType(TQLToken.TokenType.BINARY_OP);
				return;
			}
		}

		if ("&".contentEquals(text) || "|".contentEquals(text)) {
			tok.setSource(text.toString());
			tok.setValue(text.toString());
			tok.setType(TQLToken.TokenType.LOGICAL_OP);
			return;
		}

		if (".".contentEquals(text)) {
			tok.setSource(text.toString());
			tok.setValue(text.toString());
			tok.setType(TQLToken.TokenType.QUALIFIER_OP);
			return;
		}

		if ("@".contentEquals(text)) {
			StringBuffer name = new StringBuffer ();
			// The character after '@' has already been read.
			for (; charCode >= 0 && charCode != '@'; charCode = getNextChar()) {
				name.append((char) charCode);
				text.append((char) charCode);
			}
			// Skip delimiter.
			getNextChar();
			if (charCode < 0) {
				tok.setError("Unterminated parameter.");
			}
			else {
				text.append((char) charCode);
			}

			tok.setSource(text.toString());
			String value = name.toString();
			tok.setValue(value);
			tok.setType(TQLToken.TokenType.PARAMETER);

			// A name of one digit is rejected as well as an empty one.
			if ((value.length() == 0) ||
				(value.length() == 1 && Character.isDigit(value.charAt(0)))) {
				tok.setError("Empty parameter name.");
			}
			return;
		}

		//
		// Punctuation.
		//
		tok.setSource (text.toString());
		tok.setValue (text.toString());
		tok.setType (TQLToken.TokenType.PUNCTUATION);
	}

	//========================================================================================
	/**
	 * Handle a comment line token ( -- comment).
	 *
	 * @param tok the token being created.
	 */
	private void doLineComment (TQLToken tok) {
		StringBuffer text = new StringBuffer ();
		int c;

		do {
			// Reads through the newline, which stays in the comment text.
			c = getNextChar(true);
			if (c < 0) {
				break;
			}
			text.append((char) c);
		}
		while (c != 0x000A);
		// Make sure we're past the newline.
		getNextChar();
		tok.setSource ("--" + text.toString());
		tok.setValue (text.toString());
		tok.setType (TQLToken.TokenType.COMMENT);
	}

	//========================================================================================
	/**
	 * Handle a comment block token ( /* comment * / ).
	 *
	 * @param tok the token being created.
	 */
	private void doBlockComment (TQLToken tok) {
		boolean star = false;
		StringBuffer text = new StringBuffer ();
		int c;

		tok.setType (TQLToken.TokenType.COMMENT);
		do {
			c = getNextChar();
			if (c < 0) {
				tok.setSource ("/*" + text.toString());
				tok.setValue ("/*" + text.toString());
				tok.setError("Unterminated block comment.");
				return;
			}
			if (star) {
				if (c == '/') {
					// Skip '/'
					getNextChar();
					tok.setSource ("/*" + text.toString() + "*/");
					tok.setValue ("/*" + text.toString() + "*/");
					return;
				}
				text.append ( '*' );
				//   At this point we could have c == '*', so fall through.
			}
			if (c == '*') {
				star = true;
			}
			else {
				text.append ( (char) c );
				star = false;
			}
		} while (true);

	}



	//========================================================================================
	//========================================================================================
	// Private data and methods
	//========================================================================================

	private String script; 	// The TQL script text.

	private int scriptPos;

	//========================================================================================
	/**
	 * Initialize the source for tokens.
	 *
	 * @param text the source of the text data stream.
	 */
	//------------------------------------------------------------------------------------------
	private void initReadChar (String text) {
		script = text;
		scriptPos = 0;
		location.setLocation (-1, 0);
		// -2 means nothing read yet; -1 means end of input.
		thisChar = -2;
	}

	private int thisChar;
	private Point location = new Point();

	//========================================================================================
	/**
	 * Return the current character from the input stream.
	 *
	 * @return the character.
	 */
	//------------------------------------------------------------------------------------------
	private int getCurrentChar () {
		if (thisChar < 0) {
			return (getNextChar());
		}
		return thisChar;
	}

	//========================================================================================
	/**
	 * Return the current input stream line number of accepted character.
	 *
	 * @return the line number - 1
	 */
	//------------------------------------------------------------------------------------------
	private int getCharLocationY () {
		return (location.y);
	}

	//========================================================================================
	/**
	 * Return the current input stream column number of accepted character.
	 *
	 * @return the line column - 1
	 */
	//------------------------------------------------------------------------------------------
	private int getCharLocationX () {
		return (location.x);
	}


	//========================================================================================
	/**
	 * Get the next character from the input stream.
	 *
	 * @return the character.
	 */
	//------------------------------------------------------------------------------------------
	private int getNextChar () {
		return getNextChar(false);
	}

	//========================================================================================
	/**
	 * Step the scan back one character.
	 */
	//------------------------------------------------------------------------------------------
	private void stepBack () {
		// At end of input there is nothing to step back to, so the position stays.
		if (thisChar < 0) {
			return;
		}
		thisChar = script.charAt(--scriptPos);
		if (thisChar == 0x000A) {
			location.y--;
		}
		location.x--;
	}

	//========================================================================================
	/**
	 * Get the next character from the input stream, skipping control characters
	 * other than newline, carriage return and tab.
	 *
	 * @param newline unused.
	 * @return the character, or -1 at end of input.
	 */
	//------------------------------------------------------------------------------------------
	private int getNextChar (boolean newline) {
		int c;

		do {
			if (scriptPos >= script.length()) {
				// Moves the column past the last character once only, so repeated reads at the end
				// keep the same location.
				if (thisChar != -1) {
					location.x++;
				}
				thisChar = -1;
				return -1;
			}
			c = script.charAt(scriptPos++);
			if (c == 0x000A ) {
				//
				// Unix newline char.  Always return, adjust location.
				//
				location.y++;
				location.x = -1;
				break;
			}
			// A carriage return resets the column but not the line, so "\r\n" counts as one line.
			if (c == 0x000D ) {
				//
				// Macintosh (MAC) newline char.  Always return, adjust location.
				//
				location.x = -1;
				break;
			}
			if (c == 0x0009) {
				//
				// Tab char.  Always return, adjust location.
				// Tabs are handled like a single space for location purposes.
				//
				location.x++;
				break;
			}
			// Other control characters are skipped and do not move the location.
			if (!Character.isISOControl((char) c)) {
				location.x++;
				break;
			}
			//
			// Ignore other control characters.
			//
		} while (true);

		thisChar = c;
		return c;
	}
}
