/*
 * Editable TQL text area with a right-click menu that opens an attribute chooser and a regex
 * helper; both items are enabled only while setConnected(true) holds. Dropping a concept inserts
 * its quoted name, dropping a string inserts it as it is, and copy and cut export plain text.
 * Parse errors are shown by selecting the token range of a TQLParseException, turning each token's
 * line and column into a document offset. The chooser is created on first use and sends its chosen
 * text back through actionPerformed, which replaces the current selection.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.beans.dts.plugin.transferable.DTSDataFlavor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.parser.TQLParseException;
import com.eltelor.modules.dts.editor.tql.parser.TQLToken;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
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
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;

public class TQLEditorArea extends JTextArea implements ActionListener {
    private static final String EXPORT_TEMPLATE = "from  with  export";
    private static final String CREATE_TEMPLATE = "create  from  with";

    private JPopupMenu popup;
    private JMenuItem chooserItem;
    private JMenuItem regexItem;
    private JMenuItem exportItem, createItem;
    private TQLEditorPanel parent;
    /**
     * Created on the first open and disposed and reset on disconnect, so the next open builds a
     * fresh one.
     */
    private TQLAttributeChooser chooser = null;

    public TQLEditorArea(TQLEditorPanel panel) {
        super();
        parent = panel;
        setLineWrap(false);
        setTabSize(4); // tabs
        setCaret(new TQLCaret());
        setCaretPosition(0);
        // The blink is stopped until focus arrives, when TQLCaret brings back its 500 ms rate.
        getCaret().setBlinkRate(0);
        getCaret().setVisible(true);
        setMargin(new Insets(5,5,5,5));
        setTransferHandler(new ConceptTransferHandler());

        popup = new JPopupMenu();
        chooserItem = new JMenuItem("Open Attribute Chooser");
        popup.add(chooserItem);
        chooserItem.setEnabled(false);
        chooserItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                openAttributeChooser();
            }
        });

        regexItem = new JMenuItem("Open RegEx Helper");
        popup.add(regexItem);
        regexItem.setEnabled(false);
        regexItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                RegExHelper.showRegExHelper(SwingUtilities.getWindowAncestor(TQLEditorArea.this), TQLEditorArea.this);
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // Right-button clicks only, and only while the area is enabled.
                if (isEnabled() && (me.getModifiers() & InputEvent.BUTTON3_MASK) > 0) {
                    popup.show(TQLEditorArea.this, me.getX(), me.getY());
                }
            }
        });

    }

    public void clear() {
        this.setText("");
    }
    /**
     * Every text replacement, including clear, scrolls back to the top.
     */
    public void setText(String s) {
        super.setText(s);
        scrollToTop();
    }
    public Document getDocument() {
        return super.getDocument();
    }

    public void setConnected(boolean b) {
        // enables/disables the menu items.
        chooserItem.setEnabled(b);
        regexItem.setEnabled(b);
        if (chooser != null & !b) {
            chooser.dispose();
            chooser = null;
        }
    }

    /**
     * The area must sit in a Frame or a Dialog, which becomes the chooser's owner. The listener is
     * added only when the chooser is created, so reopening it adds no duplicate listeners.
     */
    public void openAttributeChooser() {
        if (chooser == null) {
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w instanceof Frame) {
                chooser = new TQLAttributeChooser((Frame) w, this);
            } else if (w instanceof Dialog) {
                chooser = new TQLAttributeChooser((Dialog) w, this);
            }
            chooser.addActionListener(this);
        }
        chooser.setVisible(true);
    }

    /**
     * Inserts the event's command string at the caret, replacing any selection.
     */
    public void actionPerformed(ActionEvent ae) {
        replaceSelection(ae.getActionCommand());
        requestFocus();
    }

    public void setCaretAtToken(TQLToken token) {
        setCaretPosition(getTokenPosition(token));
    }

    public void selectToken(TQLToken token) {
        selectTokens(token, token);
    }

    /**
     * The end offset is the end token's start plus its length, where an END token counts as zero,
     * and it is clamped to the text length. For example, a token "abc" at column 10 of a line
     * starting at offset 30 ends at 43. The caret is set at the end and then moved to the start,
     * so the whole range is selected.
     */
    public void selectTokens(TQLToken startToken, TQLToken endToken) {
       	int start = getTokenPosition(startToken);
        int end = getTokenPosition(endToken) + getTokenLength(endToken);
        end = Math.min(end, getText().length());
        requestFocus();
        setCaretPosition(end);
        moveCaretPosition(start);
    }

    /**
     * Deferred so that the scroll happens after the new text has been laid out.
     */
    private void scrollToTop() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int ht = getRowHeight();
                scrollRectToVisible(new Rectangle(0, 0, 10, ht));
            }
        });
    }

    /**
     * The token location gives the zero-based line as y and the column as x. A line outside the
     * text prints the stack trace and gives offset 0.
     */
    private int getTokenPosition(TQLToken token) {
        int line = token.getLocation().y;
        try {
             return getLineStartOffset(line) + token.getLocation().x;
        } catch (BadLocationException ble) {
        	ble.printStackTrace();
        	return 0;
        }
    }

    private int getTokenLength(TQLToken token) {
    	if (token.getType() == TQLToken.TokenType.END) return 0;
    	return token.getSource().length();
    }

    public void clearErrors() {
        // no-op
    }
    public void showError(TQLParseException pe) {
        selectTokens(pe.getStartToken(), pe.getEndToken());
    }

    class ConceptTransferHandler extends TransferHandler {

        DataFlavor conceptFlavor = DTSDataFlavor.conceptFlavor;
        DataFlavor stringFlavor = DataFlavor.stringFlavor;

        /**
         * The concept flavor is checked first, so a transfer offering both flavors inserts the
         * concept's name, wrapped in double quotes. If the data cannot be read, it returns false
         * and inserts nothing.
         */
        public boolean importData(JComponent c, Transferable t) {
            try {
                if (hasConceptFlavor(t.getTransferDataFlavors())) {
                    DTSConcept con = (DTSConcept) t.getTransferData(conceptFlavor);
                    importString(new StringBuilder().append("\"")
                        .append(QualifiedObject.getNameForObject(con))
                        .append("\"").toString());
                    return true;
                } else if (hasStringFlavor(t.getTransferDataFlavors())) {
                    importString((String) t.getTransferData(stringFlavor));
                    return true;
                }
                return false;
            } catch (UnsupportedFlavorException ufe) {
                return false;
            }
            catch (IOException ioe) {
                return false;
            }
        }

        private void importString(String str) {
            TQLEditorArea.this.replaceSelection(str);
            TQLEditorArea.this.requestFocus();
        }


        protected boolean hasConceptFlavor(DataFlavor[] flavors) {
            for (int i = 0; i < flavors.length; i++) {
                if (conceptFlavor.equals(flavors[i])) {
                    return true;
                }
            }
            return false;
        }

        protected boolean hasStringFlavor(DataFlavor[] flavors) {
            for (int i = 0; i < flavors.length; i++) {
                if (stringFlavor.equals(flavors[i])) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Accepts a drop if either the concept flavor or the string flavor is offered.
         */
        public boolean canImport(JComponent c, DataFlavor[] flavors) {
            if (hasConceptFlavor(flavors)
                || hasStringFlavor(flavors)) {
                    return true;
                }
            return false;
        }

        /**
         * Exports only plain text. An empty selection leaves the clipboard unchanged. On MOVE, the
         * text is removed only after the clipboard has been set, and a bad offset is ignored
         * silently.
         */
        public void exportToClipboard(JComponent comp, Clipboard clipboard, int action) {
            int start = getSelectionStart();
            int end = getSelectionEnd();
            if (start != end) {
                try {
                    Document doc = getDocument();
                    String data = doc.getText(start, end - start);
                    StringSelection contents = new StringSelection(data);
                    clipboard.setContents(contents, null);
                    if (action == MOVE) {
                        doc.remove(start, end - start);
                    }
                }
                catch (BadLocationException ble) {
                }
            }
        }
    } // end of ConceptTransferHandler

    /**
     * Blinks every 500 ms while focused. On focus loss the blink stops but the caret stays
     * visible, so its position still shows while another component has focus.
     */
    public class TQLCaret extends DefaultCaret {
        private static final int RATE = 500;
        TQLCaret() {
            super();
            setBlinkRate(RATE);
        }
        /**
         * The selection is made visible again before the default focus handling, so an error
         * selection shows when focus returns.
         */
        public void focusGained(FocusEvent fe) {
            setBlinkRate(RATE);
            setSelectionVisible(true);
            super.focusGained(fe);
        }
        public void focusLost(FocusEvent fe) {
            super.focusLost(fe);
            setBlinkRate(0);
            setVisible(true);
        }
    }
}
