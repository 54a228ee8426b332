package com.eltelor.modules.dts.editor.tql.parser;

import java.awt.Point;

/**
 * One token of a TQL script, as produced by the TQLTokenizer: its type, raw source text
 * (delimiters included), value, position in the script, location (column x, line y) and the
 * error text the tokenizer found in it ("" when none).
 */
public class TQLToken {

	/**
	 * Token types.
	 */
	public enum TokenType {
		WHITESPACE,
		COMMENT,
		WORD,
		USER_VAR,
		SYSTEM_VAR,
		LITERAL,
		ELEMENT,
		PARAMETER,
		BINARY_OP,
		UNARY_OP,
		PTR_OP,
		LOGICAL_OP,
		QUALIFIER_OP,
		PUNCTUATION,
		END
	}

	private TokenType type = null;
	private String source = "";
	private String value = "";
	/**
	 * An empty string means the token has no error; toString appends the error only when it is
	 * non-empty.
	 */
	private String error = "";
	private int position = 0;
	/**
	 * x is the column and y the line, both zero-based; the commander adds 1 to each when
	 * reporting.
	 */
	private Point location = new Point(0, 0);

	public TQLToken() {
	}

	public TokenType getType() {
		return type;
	}

	public void setType(TokenType type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	/**
	 * The location is printed as line:column, with y before x. A token whose type was never set
	 * prints "null".
	 */
	public String toString() {
		return type + " '" + value + "' at " + location.y + ":" + location.x
			+ (error.length() > 0 ? " (" + error + ")" : "");
	}
}
