/*
 * A styled Swing text pane for TQL statements that recolors its text by re-tokenizing it after a
 * pause in typing, auto-closes bracket and quote pairs, auto-indents on Enter, and accepts dropped
 * concepts or strings. A document listener reacts to each edit, defers any follow-up insertion or
 * removal to the event thread, and restarts a one-second timer. When the timer fires,
 * actionPerformed calls load, which empties the document and reinserts every token with the
 * attribute set that styleMap holds for its kind. While load runs, isLoading makes the listener
 * ignore the events it causes. The isValid flag caches the comment and literal state that
 * validateState computes; edits, left clicks and arrow keys clear it. bsChar carries the character
 * erased by Backspace from keyPressed to removeUpdate. styleMap is filled only by configPane,
 * which setText calls before load.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.beans.dts.plugin.transferable.DTSDataFlavor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.parser.TQLKeyword;
import com.eltelor.modules.dts.editor.tql.parser.TQLParseException;
import com.eltelor.modules.dts.editor.tql.parser.TQLToken;
import com.eltelor.modules.dts.editor.tql.parser.TQLTokenizer;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TabSet;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Editor for TQL statements.  This includes the capability of intercepting
 * dropped concepts.  It also has an autocomplete capability,
 * where {}, (), [], &lt;&gt;, etc entered will automatically have the closing bracket added.  When
 * 'Enter' is pressed after an open bracket, a line break and tabs for the indent
 * are added.  This "autoclose" and "autoindent" can be turned off.
 * <p>
 * A right-mouse-click on the pane pops up a menu where attributes, a language guide,
 * and a regex helper panel can be opened.
 **/
public class TQLEditorPane extends JTextPane implements ActionListener, KeyListener {
	private static final boolean debug = false;
	/**
	 * Milliseconds of quiet after the last edit before the text is re-tokenized and restyled; each
	 * handled edit restarts the countdown.
	 */
	private static final int TIMER_DELAY = 1000;
	/**
	 * Key under which each style's attribute set stores its Style constant, so getToolTipText can
	 * read back which style a character run was given.
	 */
	private static final String TYPE_ATTR = "type";
	/**
	 * One attribute set per Style, rebuilt by buildStyles; both load and the auto-close code take
	 * their attributes from here.
	 */
	private HashMap<Style, SimpleAttributeSet> styleMap = new HashMap<Style, SimpleAttributeSet>();
	private JPopupMenu popup;
	private JMenuItem chooserItem;
	private JMenuItem referenceItem;
	private JMenuItem regexItem;
	/**
	 * Supplies the user preferences read throughout: tooltips, colors, tab size, autoclose and
	 * autoindent.
	 */
	private TQLEditorPanel parent;
	/**
	 * Created lazily by openAttributeChooser and reused; setConnected(false) disposes it and
	 * resets it to null.
	 */
	private TQLAttributeChooser chooser = null;
	private TQLTokenizer tokenizer;
	private Timer timer;
	/**
	 * True while load rewrites the document, so the document listener skips the events that
	 * rewrite produces.
	 */
	private boolean isLoading;
	/**
	 * True when commentChar and literalChar describe the current edit offset; once it is false,
	 * the next getCommentType or getLiteralType call recomputes them.
	 */
	private boolean isValid;
	/**
	 * Character just before the caret when Backspace was pressed, or 0; removeUpdate uses it to
	 * delete a matching closer.
	 */
	private char bsChar = 0;
	/**
	 * Cached by validateState: '-' inside a "--" comment, '/' inside a block comment, 0 otherwise.
	 */
	private char commentChar = 0;
	/**
	 * Cached by validateState: the open quote character at the edit offset, or 0 outside a
	 * literal.
	 */
	private char literalChar = 0;

	/**
	 * Constructor.
	 * @param panel Panel which will hold this editor
	 */
	public TQLEditorPane(TQLEditorPanel panel) {
		super();
		parent = panel;
		// Keeps keyword tooltips on screen for ten seconds.
		ToolTipManager.sharedInstance().setDismissDelay(10000);
		// A non-null tooltip text registers the pane with ToolTipManager, which is what makes it
		// call getToolTipText(MouseEvent).
		setToolTipText("");
		// Installing the editor kit replaces the document, so the document listener below has to
		// be attached after this call or it would listen to a discarded document.
		setEditorKit(new VariableTabEditorKit());
		// Borrows the font a plain JTextArea gets from the current look and feel.
		JTextArea area = new JTextArea();
		Font font = area.getFont();
		setFont(font);
		getDocument().addDocumentListener(new TQLDocumentListener());
		setTransferHandler(new ConceptTransferHandler());
		setCaret(new TQLCaret());
		setCaretPosition(0);
		// Keeps the caret steady and visible until focus arrives; TQLCaret starts blinking only on
		// focus gain.
		getCaret().setBlinkRate(0);
		getCaret().setVisible(true);
		setMargin(new Insets(5,5,5,5));
		tokenizer = new TQLTokenizer();
		popup = new JPopupMenu();
		chooserItem = new JMenuItem("Open Attribute Chooser");
		popup.add(chooserItem);
		// The three menu items stay disabled until setConnected(true).
		chooserItem.setEnabled(false);
		chooserItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					openAttributeChooser();
				}
			}
		);
		referenceItem = new JMenuItem("Open Language Reference");
		popup.add(referenceItem);
		referenceItem.setEnabled(false);
		referenceItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					LanguageReferenceDialog.showDialog(SwingUtilities.getWindowAncestor(TQLEditorPane.this),TQLEditorPane.this);
				}
			}
		);
		regexItem = new JMenuItem("Open RegEx Helper");
		popup.add(regexItem);
		regexItem.setEnabled(false);
		regexItem.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					RegExHelper.showRegExHelper(SwingUtilities.getWindowAncestor(TQLEditorPane.this),TQLEditorPane.this);
				}
			}
		);
		addMouseListener(
			new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					if (isEnabled()) {
						// A right click opens the popup; a left click moves the caret, so the
						// cached comment and literal state goes stale.
						if ((me.getModifiers() & MouseEvent.BUTTON3_MASK) > 0)
							popup.show(TQLEditorPane.this,me.getX(),me.getY());
						else if ((me.getModifiers() & MouseEvent.BUTTON1_MASK) > 0)
							setValid(false);
					}
				}
			}
		);
		addKeyListener(this);
		// The pane is its own timer listener; the timer runs only after handleUpdate restarts it.
		timer = new Timer(TIMER_DELAY,this);
		timer.stop();
	}

	/**
	 * Clear the pane of text.
	 */
	public void clear() {
		// Empties the pane and puts the caret at the top.
		setText("",false,0);
	}

	public String getText() {
		String s = super.getText();
		// Drops carriage returns that the editor kit's writer may put at line ends, so each line
		// break matches the single character the document stores.
		return s.replace("\r","");	// remove carriage return
	}

	/**
	 * Set the text on the editor pane.
	 * @param s Text to set
	 * @param restore If true, restore position from before text cleared,
	 *   else set at top of pane
	 *@param adjust Adjustment for caret position
	 */
	public void setText(String s, boolean restore, int adjust) {
		// Styles and tab width are rebuilt from the current preferences first, so load inserts
		// tokens with up-to-date attributes.
		configPane();
		load(s,restore,adjust);
		setValid(false);
	}

	/**
	 * Get the <code>StyledDocument</code> for this pane.
	 * @return StyledDocument
	 */
	public StyledDocument getDocument() {
		// The cast holds because StyledEditorKit subclasses create styled documents.
		return (StyledDocument)super.getDocument();
	}

	/**
	 * Set whether this pane is attached to a DTS server.
	 * @param b If true, enable attribute chooser, TQL guide and regex helper
	 */
	public void setConnected(boolean b) {
		chooserItem.setEnabled(b);
		referenceItem.setEnabled(b);
		regexItem.setEnabled(b);
		// Disconnecting disposes the chooser, so the next open builds a fresh one.
		if (chooser != null & ! b) {
			chooser.dispose();
			chooser = null;
		}
	}

	/**
	 * Overridden to get the tooltip for the hovered-over item.
	 * @param me MouseEvent
	 * @return Tooltip text
	 */
	public String getToolTipText(MouseEvent me) {
		// Returns null when tooltips are switched off or the pointer is not over text.
		if (!parent.isShowTooltip()) return null;
		int pos = viewToModel(me.getPoint());
		if (pos == -1) return null;
		Element elem = getDocument().getCharacterElement(pos);
		AttributeSet attrs = elem.getAttributes();
		Style style = (Style)attrs.getAttribute(TYPE_ATTR);
		try {
			String tip = null;
			if (style != null) {
				// Only command, operator and TQL variable runs get tooltips; the run's text,
				// trimmed, is looked up as a keyword.
				switch (style) {
					case COMMAND:
					case OPERATOR:
					case TQLVARIABLE:
						tip = getDocument().getText(elem.getStartOffset(),elem.getEndOffset()-elem.getStartOffset()).trim();
						break;
				}
			}
			if (tip != null) {
				TQLKeyword kw = TQLKeyword.getKeyword(tip);
				// Text that is not a known keyword yields no tooltip.
				tip = (kw == null ? null : kw.getTooltip());
			}
			return tip;
		} catch (BadLocationException ble) {
			ble.printStackTrace();
			return null;
		}
	}

	/**
	 * Configures pane according to customization preferences.
	 */
	public void configPane() {
		// Pushes the panel's tab size into the editor kit, which turns it into a pixel width.
		buildStyles();
		((VariableTabEditorKit)getEditorKit()).setTabLength(parent.getTabSize());
	}

	/**
	 * Compute the width for a tab expressed as a number of "blank" spaces.
	 * @param size Number of blank spaces
	 * @return The width in pixels
	 */
	private int getTabSize(int size) {
		Graphics g = getGraphics();
		FontMetrics metrics = g.getFontMetrics();
		int width = metrics.charWidth(' ');
		System.out.println("space width="+width);
		return width;
	}

	/**
	 * Builds the styles for the attributes, based on the colors
	 * of the current user configuration.
	 */
	private void buildStyles() {
		// The panel's color string is a comma-separated list matched to Style values by
		// declaration order. For example, "#ff0000,#0000ff" makes ATTRIBUTE red, COMMAND blue and
		// every later style black. When colored queries are off, every style is black.
		boolean noColors = ! parent.isColorQuery();
		String colorStr = parent.getColors();
		String[] colors = colorStr.split(",");
		int idx = 0;
		for (Style style : Style.values()) {
			SimpleAttributeSet attr = new SimpleAttributeSet();
			String color = noColors || idx >= colors.length ? "#000000" : colors[idx];
			StyleConstants.setForeground(attr,getColor(color));
			// Tags the set with its Style so tooltips can recover it from a character run.
			attr.addAttribute(TYPE_ATTR,style);
			styleMap.put(style,attr);
			idx++;
		}
	}

	/**
	 * Get the color for a plain old hex-color string.
	 * @param cs Color string
	 * @return Color
	 */
	static Color getColor(String cs) {
		// Color.decode parses strings such as "#00ff00"; any exception, such as from a malformed
		// entry, falls back to black.
		try {
			return Color.decode(cs);
		} catch (Exception e) {
			return Color.black;
		}
	}

	/**
	 * Opens the attribute chooser window.
	 */
	public void openAttributeChooser() {
		if (chooser == null) {
			Window w = SwingUtilities.getWindowAncestor(this);
			// The chooser is owned by whichever Frame or Dialog contains the pane.
			if (w instanceof Frame) chooser = new TQLAttributeChooser((Frame)w,this);
			else if (w instanceof Dialog) chooser = new TQLAttributeChooser((Dialog)w,this);
			chooser.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						// The attribute text sent as the action command replaces the current
						// selection, and focus returns to the editor.
						replaceSelection(ae.getActionCommand());
						requestFocus();
					}
				}
			);
		}
		chooser.setVisible(true);
	}

	/**
	 * Set the caret position to the starting position of a token.
	 * @param token TQLToken to set caret at
	 */
	public void setCaretAtToken(TQLToken token) {
		setCaretPosition(getTokenPosition(token));
	}

	/**
	 * Select a token.
	 * @param token TQLToken to select
	 */
	public void selectToken(TQLToken token) {
		selectTokens(token,token);
	}

	/**
	 * Select the tokens in a range.
	 * @param startToken Beginning TQLToken
	 * @param endToken Ending TQLToken
	 */
	public void selectTokens(TQLToken startToken, TQLToken endToken) {
		// Token locations are converted to document offsets: line start plus column.
		int start = getTokenPosition(startToken);
		int end = getTokenPosition(endToken)+getTokenLength(endToken);
		// An END token has length 0, and the end offset is stepped back one more character.
		if (endToken.getType() == TQLToken.TokenType.END) end--;
		// Carriage returns in the token source have no counterpart in the document, so each one
		// shortens the selection by one.
		end -= count(endToken.getSource(),'\r');
		requestFocus();
		// Setting the end first and then moving to the start selects the span with the caret left
		// at its start.
		setCaretPosition(end);
		moveCaretPosition(start);
	}

	private int count(String s, char c) {
		int cnt = 0;
		for (int idx=0; idx<s.length(); idx++)
			if (s.charAt(idx) == c) cnt++;
		return cnt;
	}

	private void xscrollToTop() {
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					setCaretPosition(0);
					scrollRectToVisible(new Rectangle(0,0,10,1));
					requestFocus();
				}
			}
		);
	}

	private int getTokenPosition(TQLToken token) {
		// The location's y is a zero-based line index and its x a column within that line; an
		// invalid line maps to offset 0.
		int line = token.getLocation().y;
		try {
			return getLineStartOffset(line) + token.getLocation().x;
		} catch (BadLocationException ble) {
			ble.printStackTrace();
			return 0;
		}
	}

	private int getLineStartOffset(int linen) throws BadLocationException {
		// Each child of the default root element is one paragraph, that is, one line.
		Element map = getDocument().getDefaultRootElement();
		if (linen < 0)
			throw new BadLocationException("Negative line number",-1);
		if (linen >= map.getElementCount())
			throw new BadLocationException("No such line number",getDocument().getLength()+1);
		Element elem = map.getElement(linen);
		return elem.getStartOffset();
	}

	private int getTokenLength(TQLToken token) {
		// END tokens take no room in the document.
		if (token.getType() == TQLToken.TokenType.END) return 0;
		return token.getSource().length();
	}

	private void printDocument() {
		Element map = getDocument().getDefaultRootElement();
		printElement(map,0);
	}

	/**
	 * Prints the element tree with two spaces of indent per depth level, plus the text of content
	 * elements.
	 */
	private void printElement(Element elem, int depth) {
		try {
			int start = elem.getStartOffset();
			int end = elem.getEndOffset();
			String s = convertString(elem.getName().equals("content") ? elem.getDocument().getText(start,end-start) : "");
			System.out.println("                    ".substring(0,depth*2)+"name="+elem.getName()+" start="+elem.getStartOffset()+" end="+elem.getEndOffset()+" size="+elem.getElementCount()+" |"+s+"|");
			for (int sub=0; sub<elem.getElementCount(); sub++) {
				printElement(elem.getElement(sub),depth+1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String convertString(String s) {
		// Escapes line breaks so element text prints on one line.
		return s.replace("\r","\\r").replace("\n","\\n");
	}

	/**
	 * Clears existing errors from the display.
	 */
	public void clearErrors() {
	}

	/**
	 * Show error in pane.
	 * @param pe The TQLParseException that should have occurred
	 */
	public void showError(TQLParseException pe) {
		// Selects the whole span from the exception's start token to its end token.
		selectTokens(pe.getStartToken(),pe.getEndToken());
	}

	/**
	 * Called for this KeyListener interface.
	 * @param e KeyEvent
	 */
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Called for this KeyListener interface.
	 * @param e KeyEvent
	 */
	public void keyPressed(KeyEvent e) {
		// Runs before the document changes, so the character about to be erased can still be read;
		// at offset 0 the read fails and bsChar becomes 0.
		int c = e.getKeyCode();
		if (c == 8) { // BackSpace
			try {
				int pos = getCaretPosition()-1;
				bsChar = getDocument().getText(pos,1).charAt(0);
			} catch (BadLocationException ble) {
				bsChar = 0;
			}
		}
		else {
			bsChar = 0;
			// Key codes 37 to 40 are the arrow keys and 224 to 227 the keypad arrows; moving the
			// caret makes the cached state stale.
			if (c == 225 || c == 224 || c == 226 || c == 227 // keypad arrows
				 || c == 40 || c == 38 || c == 37 || c == 39) // arrows
				setValid(false);
		}
	}

	/**
	 * Called for this KeyListener interface.
	 * @param e KeyEvent
	 */
	public void keyReleased(KeyEvent e) {
	}

	private void setValid(boolean b) {
		isValid = b;
	}

	private char getCommentType(DocumentEvent de) {
		// Returns '-' for "--", "/" for "/*".
		if (! isValid) validateState(de);
		return commentChar;
	}

	private char getLiteralType(DocumentEvent de) {
		// Returns literal character.
		if (! isValid) validateState(de);
		return literalChar;
	}

	private void validateState(DocumentEvent de) {
		try {
			commentChar = 0;
			literalChar = 0;
			StyledDocument doc = getDocument();
			int pos = de.getOffset();
			String txt = doc.getText(0,pos);
			Element elem = doc.getCharacterElement(pos);
			elem = elem.getParentElement();
			if (txt.substring(elem.getStartOffset()).contains("--")) {
				commentChar = '-';
				setValid(true);
				return;
			}
			// Check for "/*".
			for (int p=pos-1; p>=1; p--) {
				if (txt.charAt(p) == '/' && txt.charAt(p-1) == '*') // comment end
					break;
				if (txt.charAt(p) == '*' && txt.charAt(p-1) == '/') { // comment start
					commentChar = '/';
					setValid(true);
					return;
				}
			}
			// Check for literal character.
			for (int p=0; p<pos; p++) {
				char c = txt.charAt(p);
				if (literalChar == 0 && (c == '"' || c == '\'')) {
					literalChar = c;
				}
				else if (c == literalChar && (p==0 || txt.charAt(p-1) != '\\')) {
					literalChar = 0;
				}
			}
			setValid(true);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure both characters stay 0 and the cache stays invalid, so the next query
			// scans again.
			setValid(false);
		}
	}

	/**
	 * Called by the Timer setup to reload and restyle the text.
	 * @param ae ActionEvent
	 */
	public void actionPerformed(ActionEvent ae) {
		// Stopping makes the timer one-shot; each burst of edits gives one reload that keeps the
		// caret and scroll position.
		timer.stop();
		load(getText(),true,0);
	}

	private void load(String s, boolean restore, int adjust) {
		isLoading = true;
		final int final_pos;
		// The caret offset is shifted by adjust and clamped at 0; for example, a caret at 10 with
		// adjust 3 targets 13.
		int pos = getCaret().getDot() + adjust;
		if (pos < 0) pos = 0;
		// Requires the pane to sit directly inside a JViewport, such as a scroll pane's view.
		Point vpos = ((JViewport)getParent()).getViewPosition();
		StyledDocument doc = getDocument();
		// Clearing fires removal events, which the listener ignores because isLoading is set.
		super.setText("");
		TQLToken[] tokens = tokenizer.tokenize(s,true);
		try {
			for (TQLToken token : tokens) {
				// Zero-length tokens, including END, add nothing to the document.
				if (getTokenLength(token) == 0) continue;
				if (token.getType() == null)
					System.out.println("token="+token);
				SimpleAttributeSet attr;
				switch (token.getType()) {
					case BINARY_OP:
					case UNARY_OP:
					case PTR_OP:
					case LOGICAL_OP:
					case QUALIFIER_OP:
						attr = styleMap.get(Style.OPERATOR);
						break;
					case COMMENT:
						attr = styleMap.get(Style.COMMENT);
						break;
					case LITERAL:
						attr = styleMap.get(Style.LITERAL);
						break;
					case SYSTEM_VAR:
						attr = styleMap.get(Style.TQLVARIABLE);
						break;
					case USER_VAR:
						attr = styleMap.get(Style.USERVARIABLE);
						break;
					case WORD:
						// Keyword flags are tested in priority order: command bits beat operator,
						// which beats variable or modifier; a word with none of these is styled as
						// an attribute.
						int type = TQLKeyword.getType(token.getValue());
						if ((type & (TQLKeyword.COMMAND | TQLKeyword.COMMAND1)) > 0)
							attr = styleMap.get(Style.COMMAND);
						else if ((type & TQLKeyword.OPERATOR) > 0)
							attr = styleMap.get(Style.OPERATOR);
						else if ((type & TQLKeyword.VARIABLE) > 0 || (type & TQLKeyword.MODIFIER) > 0)
							attr = styleMap.get(Style.TQLVARIABLE);
						else
							attr = styleMap.get(Style.ATTRIBUTE);
						break;
					case ELEMENT:
						attr = styleMap.get(Style.ATTRIBUTE);
						break;
					case PARAMETER:
						attr = styleMap.get(Style.PARAMETER);
						break;
					case PUNCTUATION:
						int ptype = TQLKeyword.getType(token.getValue());
						// Punctuation registered as an operator keyword is colored as an operator.
						if ((ptype & TQLKeyword.OPERATOR) > 0)
							attr = styleMap.get(Style.OPERATOR);
						else
							attr = styleMap.get(Style.PUNCTUATION);
						break;
					default:
						attr = styleMap.get(Style.PUNCTUATION);
						break;
				}
				// Appending at the end keeps the tokens in source order.
				doc.insertString(doc.getLength(),token.getSource(),attr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The new text may be shorter than the old, so the target offset is clamped to the new
		// length; for example, 13 becomes 8 in an 8-character document.
		if (pos > doc.getLength())
			pos = doc.getLength();
		final_pos = pos;
		isLoading = false;
		// Caret and scroll position are restored on a later event-thread turn; without restore,
		// the pane goes to the top.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					if (restore) {
						setCaretPosition(final_pos);
						((JViewport)getParent()).setViewPosition(vpos);
						requestFocus();
					}
					else {
						setCaretPosition(0);
						scrollRectToVisible(new Rectangle(0,0,10,1));
						requestFocus();
					}
				}
			}
		);
	}

	/**
	 * Subclassed to handle dropped concepts and strings.
	 */
	class ConceptTransferHandler extends TransferHandler {
		DataFlavor conceptFlavor = DTSDataFlavor.conceptFlavor;
		DataFlavor stringFlavor = DataFlavor.stringFlavor;

		/**
		 * Imports a <code>Transferable</code> into the component.
		 */
		public boolean importData(JComponent c, Transferable t) {
			try {
				if (hasConceptFlavor(t.getTransferDataFlavors())) {
					DTSConcept con = (DTSConcept)t.getTransferData(conceptFlavor);
					importString("\""+QualifiedObject.getNameForObject(con)+"\"");
					return true;
				}
				else if (hasStringFlavor(t.getTransferDataFlavors())) {
					importString((String)t.getTransferData(stringFlavor));
					return true;
				}
				else
					return false;
			} catch (UnsupportedFlavorException ufe) {
			} catch (IOException ioe) {
			}
			return false;
		}

		private void importString(String str) {
			replaceSelection(str);
			requestFocus();
		}

		/**
		 * Linear scan comparing each offered flavor by equals.
		 */
		protected boolean hasConceptFlavor(DataFlavor[] flavors) {
			for (int i=0; i<flavors.length; i++) {
				if (conceptFlavor.equals(flavors[i]))
					return true;
			}
			return false;
		}

		protected boolean hasStringFlavor(DataFlavor[] flavors) {
			for (int i=0; i<flavors.length; i++) {
				if (stringFlavor.equals(flavors[i]))
					return true;
			}
			return false;
		}

		/**
		 * Rejects an import if the component can not import the flavor.
		 */
		public boolean canImport(JComponent c, DataFlavor[] flavors) {
			// Accepts a transfer only if it offers a concept or a string.
			if (hasConceptFlavor(flavors) || hasStringFlavor(flavors)) {
				return true;
			}
			else
			 	return false;
		}

		/**
		 * Move or copy the TQL text to the system clipboard.
		 */
		public void exportToClipboard(JComponent comp, Clipboard clipboard,
				int action) {
			// Copies only the plain selected text, without styles; a MOVE action, such as a cut,
			// then removes the selection.
			int start = getSelectionStart();
			int end = getSelectionEnd();
			if (start != end) {
				try {
					Document doc = getDocument();
					String data = doc.getText(start, end - start);
					StringSelection contents = new StringSelection(data);
					clipboard.setContents(contents, null);
					if (action == TransferHandler.MOVE) {
						doc.remove(start, end - start);
					}
				} catch (BadLocationException ble) {}
		   }
		}
	}

	/**
	 * Editor styles for colors.
	 */
	enum Style {
		ATTRIBUTE("Attribute Name"),
		COMMAND("Command Keyword"),
		COMMENT("Comment"),
		LITERAL("Literal"),
		OPERATOR("Operator"),
		PARAMETER("TQL Parameter"),
		PUNCTUATION("Punctuation"),
		TQLVARIABLE("TQL Variable"),
		USERVARIABLE("User Variable");

		String name;

		Style(String name) {
			this.name = name;
		}

		/**
		 * Get printable name of style.
		 * @return Style name
		 */
		String getName() {
			return name;
		}
	}

	/**
	 * The caret class for the TQL editor.  Changes the rate that the
	 * cursor blinks.
	 */
	public class TQLCaret extends DefaultCaret {
		private static final int RATE = 500;

		TQLCaret() {
			setBlinkRate(RATE);
		}

		/**
		 * Track the focus.
		 * @param fe FocusEvent
		 */
		public void focusGained(FocusEvent fe) {
			// Restores blinking and selection display that focusLost and the constructor turned
			// off.
			setBlinkRate(RATE);
			setSelectionVisible(true);
			super.focusGained(fe);
		}

		/**
		 * Track the focus.
		 * @param fe FocusEvent
		 */
		public void focusLost(FocusEvent fe) {
			// The superclass hides the caret on focus loss, so the steady, visible caret is set up
			// after that call.
			super.focusLost(fe);
			setBlinkRate(0);
			setVisible(true);
		}
	}

	/**
	 * Implements auto-close, auto-indent and Backspace pairing. A document cannot be changed from
	 * inside its own notification, so every follow-up edit is deferred with invokeLater.
	 * ignoreInsert and ignoreRemove keep the listener from reacting to its own edits.
	 */
	class TQLDocumentListener implements DocumentListener {
		boolean ignoreInsert = false;

		/**
		 * Listen for new insertions to auto-close brackets and quotes
		 * and to auto-indent.
		 * @param de DocumentEvent
		 */
		public void insertUpdate(DocumentEvent de) {
			// Deferred insertions and reloads return here before handleUpdate, so they neither
			// trigger auto-close nor restart the timer.
			if (isLoading || ignoreInsert) return;
			try {
				// Multi-character inserts, such as pastes and drops, only invalidate the cached
				// state.
				if (de.getLength() != 1) {
					setValid(false);
				}
				else {
					char ch = getCurrentCharacter(de);
					if (!parent.isAutoClose())
						setValid(false);
					else if ("\"'^(){}[]<>*".contains(Character.toString(ch)) && getCommentType(de) == 0) {
						char quote = getLiteralType(de);
						if (ch == '\'' || ch == '"') {
							// Due to the insertion (autoclose), we may have two quotes
							// next to one another.  If so, and they are the pair, let's
							// remove one.
							if (quote == ch && getNextCharacter(de) == ch && getPreviousCharacter(de) != '\\') {
								removeCharacter(de.getOffset()+1, de);
							}
							else if (quote == 0) {
								// A closing quote is added only when no literal is open, so the
								// other quote kind inside a literal stays single.
								insertEndingCharacter(ch,styleMap.get(Style.LITERAL),de);
							}
						}
						else if (quote == 0) {
							String s = Character.toString(ch);
							// Typing a closer that is already next removes the duplicate; '^'
							// appears in both lists because it pairs with itself.
							if ("^)]}>".contains(s) && getNextCharacter(de) == ch) {
								removeCharacter(de.getOffset()+1, de);
							}
							// Only add the closing bracket when the brackets around
							// the insertion point are not already unbalanced.
							else if (ch == '(' && shouldStartDoublet(ch,de.getOffset())) {
								insertEndingCharacter(')',styleMap.get(Style.PUNCTUATION),de);
							}
							else if ("^[{<".contains(s) && shouldStartDoublet(ch,de.getOffset())) {
								// Maps the opener to its closer by position, so '[' gets ']'.
								char c = getEndCharacter(ch);
								insertEndingCharacter(c,styleMap.get(Style.ATTRIBUTE),de);
							}
						}
					}
					if (ch == '\n' && parent.isAutoIndent()) {
						final int pos = de.getOffset();
						// The indent depth is the number of unclosed '{' before the newline, plus
						// one when the text ends mid-statement. For example, "select x" then Enter
						// gives parity 0 plus 1 for the pending word, so one tab.
						int depth = getDoubletParity('{',pos,true);
						// These values are read now, while the event still describes the document
						// as it was at the insert.
						char prev = getPreviousCharacter(de);
						final char next = getNextCharacter(de);
						final char litType = getLiteralType(de);
						final char comType = getCommentType(de);
						StringBuffer sb = new StringBuffer();
						for (int n=0; n<depth; n++)
							sb.append("\t");
						final String tabs = sb.toString();
						SwingUtilities.invokeLater(
							new Runnable() {
								public void run() {
									int p = pos;
									int fix = 0;
									ignoreInsert = true;
									String preText = "";
									String postText = "";
									SimpleAttributeSet style = styleMap.get(Style.PUNCTUATION);
									try {
										if (litType != 0) {
											// Enter inside a literal closes it with the quote and
											// '&' before the break, then reopens it after the
											// indent; for example, "ab|cd" becomes "ab"& on one
											// line and "cd" on the next.
											preText = Character.toString(litType)+"&";
											postText = tabs + Character.toString(litType);
											style = styleMap.get(Style.LITERAL);
										}
										// check for SQL comment...
										else if (comType == '-') {
											// When the break splits a "--" comment, the rest of
											// the line is prefixed with "--" to stay a comment; if
											// the next character is another newline, only the
											// indent is added.
											postText = tabs + (next == '\n' ? "" : "--");
											style = styleMap.get(Style.COMMENT);
										}
										// check for Java comment...
										else if (comType == '/') {
											// Inside a block comment, the new line starts with " *
											// " and no indent.
											postText = " * ";
											style = styleMap.get(Style.COMMENT);
										}
										else if (prev == '{' && next == '}') {
											// Enter between "{" and "}" opens an indented empty
											// line and pushes "}" onto the line after with one tab
											// less. With one tab, "\t\n" is inserted and the caret
											// lands after the tab.
											postText = tabs + "\n" + tabs.substring(1);
											fix = - tabs.length();
										}
										else {
											postText = tabs;
										}
										if (preText.length() != 0) {
											de.getDocument().insertString(p,preText,style);
											p += preText.length();
										}
										// Steps past the newline itself, so the indent lands at
										// the start of the new line.
										p++;
										if (postText.length() != 0) {
											de.getDocument().insertString(p,postText,style);
										}
										setCaretPosition(p+postText.length()+fix);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Reset outside the try, so a failed insertion cannot leave
									// inserts ignored.
									ignoreInsert = false;
								}
							}
						);
					}
					// Any single-character insert changes the text, so the cached state is stale.
					setValid(false);
				}
			} catch (Exception e) {
			}
			// Every insert the listener handles postpones restyling by restarting the timer.
			handleUpdate();
		}

		private boolean ignoreRemove = false;
		/**
		 * Listen for removals to remove the matching closing character.
		 * @param de DocumentEvent
		 */
		public void removeUpdate(DocumentEvent de) {
			if (isLoading || ignoreRemove) return;
			try {
				if (parent.isAutoClose() && getCommentType(de) == 0 && bsChar != 0 && getLiteralType(de) == 0) {
					char ch = getCurrentCharacter(de);
					if (("\"'^".contains(Character.toString(ch)) && bsChar == ch)
						|| (ch == ')' && bsChar == '(')
						|| (ch == ']' && bsChar == '[')
						|| (ch == '}' && bsChar == '{')
						|| (ch == '>' && bsChar == '<')) {
						removeCharacter(de.getOffset(), de);
					}
					// Cleared so that a later non-Backspace removal, such as a cut, is not paired.
					bsChar = 0;
				}
				setValid(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			handleUpdate();
		}

		/**
		 * Listen for attribute changes.
		 * @param de DocumentEvent
		 */
		public void changedUpdate(DocumentEvent de) {
			// Attribute-only changes outside a reload still schedule a restyle.
			if (isLoading) return;
			setValid(false);
			handleUpdate();
		}

		private void handleUpdate() {
			// Restart resets the countdown, so steady typing keeps postponing the reload.
			timer.restart();
		}

		private void insertEndingCharacter(char endc, SimpleAttributeSet attrs, DocumentEvent de) {
			insertEndingString(Character.toString(endc),attrs,de);
		}

		/**
		 * Puts the closer right after the typed character and leaves the caret between the two.
		 */
		private void insertEndingString(String ends, SimpleAttributeSet attrs, DocumentEvent de) {
			final int pos = de.getOffset();
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						ignoreInsert = true;
						try {
							de.getDocument().insertString(pos+1,ends,attrs);
							setCaretPosition(pos+1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						ignoreInsert = false;
					}
				}
			);
		}

		/**
		 * The removal itself fires removeUpdate, which ignoreRemove turns away so it is neither
		 * paired again nor counted as an edit.
		 */
		private void removeCharacter(final int pos, DocumentEvent de) {
			SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						try {
							ignoreRemove = true;
							getDocument().remove(pos,1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						ignoreRemove = false;
					}
				}
			);
		}

		/**
		 * Adds the opener's parity in the text before pos to the parity in the text after the
		 * typed character, and allows a closer only when the sum is at least 0. For example,
		 * typing '(' in front of "x)" gives 0 + -1 = -1, so no ')' is added because the existing
		 * one already pairs with it.
		 */
		private boolean shouldStartDoublet(char c, int pos) {
			int startParity = getDoubletParity(c, pos, false);
			int endParity = getDoubletParity(c, -pos, false);
			if (startParity + endParity >= 0)
				return true;
			else
				return false;
		}

		private boolean shouldStartLiteral(DocumentEvent de) {
			StyledDocument doc = getDocument();
			int pos = de.getOffset();
			try {
				Element elem = doc.getCharacterElement(pos);
				String txt = doc.getText(elem.getStartOffset(),elem.getEndOffset()-elem.getStartOffset());
				int idx = pos-elem.getStartOffset();
				for (int p=idx-1; p>=0; p--) {
					char c = txt.charAt(p);
					if (Character.isLetterOrDigit(c)) return false;
					if (c != ' ') break;
				}
				for (int p=idx+1; p<txt.length(); p++) {
					char c = txt.charAt(p);
					if (Character.isLetterOrDigit(c)) return false;
					if (c != ' ') break;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		private boolean shouldStartParens(DocumentEvent de) {
			StyledDocument doc = getDocument();
			int pos = de.getOffset();
			try {
				Element elem = doc.getCharacterElement(pos);
				String txt = doc.getText(elem.getStartOffset(),elem.getEndOffset()-elem.getStartOffset());
				int idx = pos-elem.getStartOffset();
				for (int p=idx+1; p<txt.length(); p++) {
					char c = txt.charAt(p);
					if (Character.isLetterOrDigit(c)) return false;
					if (c != ' ') break;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		private char getEndCharacter(char c) {
			// Only the openers in this string are valid input, each mapped to the closer at the
			// same index.
			int idx = "^[{<(".indexOf(Character.toString(c));
			return "^]}>)".charAt(idx);
		}

		private char getPreviousCharacter(DocumentEvent de) {
			return getIndexCharacter(de,-1);
		}

		private char getNextCharacter(DocumentEvent de) {
			return getIndexCharacter(de,1);
		}

		private char getCurrentCharacter(DocumentEvent de) {
			return getIndexCharacter(de,0);
		}

		/**
		 * Reads the character at the event offset plus delta; positions outside the document read
		 * as 0.
		 */
		private char getIndexCharacter(DocumentEvent de, int delta) {
			try {
				return getDocument().getText(de.getOffset()+delta,1).charAt(0);
			} catch (Exception e) {
				return 0;
			}
		}

		private boolean isCompleteStatement(DocumentEvent de) {
			StyledDocument doc = getDocument();
			int pos = de.getOffset();
			boolean complete = true;
			try {
				Element elem = doc.getCharacterElement(pos);
				elem = elem.getParentElement();
				String line = doc.getText(elem.getStartOffset(), pos-elem.getStartOffset());
				for (int p=0; p<line.length(); p++) {
					char c = line.charAt(p);
					if (c==' ' || c=='\t' | c=='\n')
						;
					else if (c == '{' || c == ';') {
						complete = true;
					}
					else if (c == '-') {
						if (p < line.length() && line.charAt(p+1) == '-') break;
					}
					else if (c == '"' || c == '\'') {
						char qt = c;
						for (p++; p<line.length() && (line.charAt(p) != qt || line.charAt(p-1) == '\\'); p++)
							;
						complete = false;
					}
					else if (c == '/' && p < line.length() && line.charAt(p+1) == '*') {
						for (p+=3; p<line.length() && (line.charAt(p) != '/' || line.charAt(p-1) != '*');p++)
							;
					}
					else {
						complete = false;
					}
				}
				return complete;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Counts opener minus closer characters, skipping "--" comments up to the line end, quoted
		 * literals and block comments. For pos of 0 or more it scans the text before pos; for
		 * negative pos it scans everything after offset -pos. partial ends true when the scanned
		 * text stops after a non-whitespace character that is not a bracket or ';'. A failed read
		 * returns 0.
		 */
		private int getDoubletParity(char startChar, int pos, boolean checkPartial) {
			StyledDocument doc = getDocument();
			char endChar = getEndCharacter(startChar);
			boolean partial = false;
			int parity = 0;
			try {
				// For negative pos, the scan starts one past -pos and runs to the document end,
				// which skips the character just typed.
				String txt = doc.getText(pos >= 0 ? 0 : -pos+1, pos >= 0 ? pos : doc.getLength()-1+pos);
				for (int p=0; p<txt.length(); p++) {
					char c = txt.charAt(p);
					if (c == startChar) {
						partial = false;
						parity++;
					}
					else if (c == endChar) {
						partial = false;
						parity--;
					}
					else if (c == '-') {
						if (p < txt.length() - 1 && txt.charAt(p+1) == '-') {
							// Jumps to the newline that ends the comment; the outer loop's
							// increment steps over it.
							for (p+=2; p<txt.length() && txt.charAt(p) != '\n'; p++)
								;
						}
						else
							partial = true;
					}
					else if (c == '"' || c == '\'') {
						char qt = c;
						for (p++; p<txt.length() && (txt.charAt(p) != qt || txt.charAt(p-1) == '\\'); p++)
							;
						partial = true;
					}
					else if (c == '/') {
						if (p < txt.length() - 1 && txt.charAt(p+1) == '*') {
							for (p+=3; p<txt.length() && (txt.charAt(p) != '/' || txt.charAt(p-1) != '*');p++)
								;
						}
						else
							partial = true;
					}
					else if (c == ';') {
						partial = false;
					}
					else if (! Character.isWhitespace(c))
						partial = true;
				}
				// Only before-cursor scans with checkPartial add the pending-statement bonus.
				if (pos < 0 || ! checkPartial)
					return parity;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			return parity + (partial ? 1 : 0);
		}
	}

	/**
	 * Subclass of StyledEditorKit to manage the tabs.
	 */
	public class VariableTabEditorKit extends StyledEditorKit {
		private int tabSize;

		public ViewFactory getViewFactory() {
			return new TQLViewFactory();
		}

		public void setTabLength(int n) {
			// Eight pixels per configured space, whatever the font; a tab size of 4 gives stops
			// every 32 pixels.
			tabSize = 8*n;
		}

		class TQLViewFactory implements ViewFactory {
			/**
			 * Mirrors the usual styled-text view mapping, except that paragraphs get the custom
			 * tab view.
			 */
			public View create(Element elem) {
				String kind = elem.getName();
				if (kind != null) {
					if (kind.equals(AbstractDocument.ContentElementName)) {
						return new LabelView(elem);
					}
					else if (kind.equals(AbstractDocument.ParagraphElementName)) {
						return new CustomTabParagraphView(elem);
					}
					else if (kind.equals(AbstractDocument.SectionElementName)) {
						return new BoxView(elem, View.Y_AXIS);
					}
					else if (kind.equals(StyleConstants.ComponentElementName)) {
						return new ComponentView(elem);
					}
					else if (kind.equals(StyleConstants.IconElementName)) {
						return new IconView(elem);
					}
				}

				// default to text display
				return new LabelView(elem);
			}
		}

		class CustomTabParagraphView extends ParagraphView {

			public CustomTabParagraphView(Element elem) {
				super(elem);
			}

			/**
			 * Without a TabSet, the next stop is the next multiple of tabSize after x; for
			 * example, tabSize 32 and x 40 give tab base plus 64.
			 */
			public float nextTabStop(float x, int tabOffset) {
				TabSet tabs = getTabSet();
				if (tabs == null) {
					return getTabBase() + (((int)x / tabSize + 1) * tabSize);
				}
				return super.nextTabStop(x, tabOffset);
			}
		}
	}
}
