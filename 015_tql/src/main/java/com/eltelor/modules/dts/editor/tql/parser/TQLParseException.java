package com.eltelor.modules.dts.editor.tql.parser;

/**
 * Thrown when various parse errors occur.  Holds the starting and ending tokens
 * of the TQL statement text that caused the error.
 */
@SuppressWarnings("serial")
public class TQLParseException extends Exception {
	//========================================================================
	// Private Data

	// The token positions that bound the parse error.
	TQLToken startToken,endToken;

	//========================================================================================
	/**
	 * Class constructor.
	 *
	 * @param problemToken the TQLToken object responsible for the problem; its error
	 *                     text becomes the message.
	 */
	//------------------------------------------------------------------------------------------
	public TQLParseException (TQLToken problemToken) {
		// Uses the token's own error text as the message and spans just that token.
		this (problemToken.getError(), problemToken, problemToken);
	}

	//----------------------------------------------------------------------
	/**
	 * Class constructor using the error text of the start token.
	 */
	public TQLParseException(TQLToken startToken, TQLToken endToken) {
		// The message comes from the start token only, even when the span covers more tokens.
		this(startToken.getError(), startToken, endToken);
	}

	//----------------------------------------------------------------------
	/**
	 * Class constructor for a single problem token.
	 */
	public TQLParseException(String message, TQLToken startToken) {
		this(message, startToken, startToken);
	}

	//----------------------------------------------------------------------
	/**
	 * Class constructor.
	 */
	public TQLParseException(String message, TQLToken startToken, TQLToken endToken) {
		super(message);
		this.startToken = startToken;
		this.endToken   = endToken;
	}

	//========================================================================================
	/**
	 * Get the first token of the syntactic element that caused the parse error.
	 *
	 * @return The problematic token, or null.
	 */
	//------------------------------------------------------------------------------------------
	public TQLToken getStartToken () {
		return startToken;
	}

	//========================================================================================
	/**
	 * Get the last token of the syntactic element that caused the parse error.
	 *
	 * @return The last token of the problem element, or null.
	 */
	//------------------------------------------------------------------------------------------
	public TQLToken getEndToken () {
		return endToken;
	}
}
