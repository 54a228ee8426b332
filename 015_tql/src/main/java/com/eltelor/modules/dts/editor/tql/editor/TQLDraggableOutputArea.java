/*
 * Shows read-only text output beside a narrow gutter list that gets exactly one row per append
 * call, and each row can carry an optional DTS object. Rows with an object can be dragged out as a
 * concept, a term or a multi-object transfer. Text written through the Writer from getWriter
 * reaches append with a null object, so those rows show the empty icon and drag nothing. The text
 * area and the list model are shared state: append and clear keep them in step, and the gutter
 * lines up with the text only while each appended string is a single line. The panel implements
 * Scrollable and passes its scroll increments to the text area, so it can sit inside a scroll
 * pane.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import com.eltelor.beans.dts.plugin.transferable.ConceptTransferable;
import com.eltelor.beans.dts.plugin.transferable.DTSDataFlavor;
import com.eltelor.beans.dts.plugin.transferable.DTSMultiTransferable;
import com.eltelor.beans.dts.plugin.transferable.TermTransferable;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.term.Term;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.Writer;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

public class TQLDraggableOutputArea extends JPanel implements Scrollable {
    /**
     * Gutter width in pixels added for the line-number column. With numbering on, the gutter is 18
     * + 45 = 63 pixels wide; with it off, only the 18-pixel icon column remains.
     */
    private static final int LIST_CELL_NUMBER_WIDTH = 45;
    private static final int LIST_CELL_ICON_WIDTH = 18;
    private static final int LIST_CELL_INSET = 3;
    /**
     * Icon resource names, passed to TQLEditorPanel.getIcon when the renderer is built.
     */
    private static final String CONCEPT_ICON =  "blue-ball.gif";
    private static final String TERM_ICON =  "term.gif";
    private static final String EMPTY_ICON =  "blank12.gif";
    /**
     * Every write through this writer ends in append(null, text), so that text gets gutter rows
     * with no object.
     */
    private Writer writer;
    private TextArea area = new TextArea();
    private LineList list;
    /**
     * Copied from the text area so that selected gutter rows look like selected text.
     */
    private Color selectedForeground;
    private Color selectedBackground;
    /**
     * One entry per append. Each entry's line number equals its index, because append uses the
     * model size as the number.
     */
    private DefaultListModel<LineEntry> model;
    /**
     * The area must be fully set up before LineList is built, because LineList reads its font,
     * background and row height when it is constructed.
     */
    public TQLDraggableOutputArea() {
        super(new BorderLayout());
        area.setLineWrap(false);
        area.setTabSize(4); // tabs
        area.setCaretPosition(0);
        area.setEditable(false);
        area.setMargin(new Insets(0, 5, 0, 5));
        selectedForeground = area.getSelectedTextColor();
        selectedBackground = area.getSelectionColor();
        add(area, BorderLayout.CENTER);
        model = new DefaultListModel<LineEntry>();
        list = new LineList(model, area);
        add(list, BorderLayout.WEST);
        // The panel takes the area's background so any space around the gutter blends in with the
        // text.
        setBackground(area.getBackground());
        writer = new TQLWriter();
    }
    public Writer getWriter() {
        return writer;
    }
    /**
     * Empties the text and the model together, so the next append starts again at row 0 and the
     * gutter stays aligned with the text.
     */
    public void clear() {
        area.setText("");
        model.clear();
    }
    public String getOutputText() {
        return area.getText();
    }
    public void setLineNumbering(boolean b) {
        list.setLineNumbering(b);
    }
    /**
     * The text is appended first and the entry second. The entry's number is the model size before
     * the add, so after three appends the next entry gets 3 and is shown as "4".
     */
    public void append(DTSObject obj, String s) {
        area.append(s);
        int lines = 1;
        model.addElement(new LineEntry(list.getModel().getSize(), obj));
        makeVisible();
    }
    /**
     * Deferred with invokeLater so that it runs after the appended text has been laid out. It
     * scrolls to the last line, e.g. with 5 lines and a row height of 16 it scrolls to y =
     * (5-1)*16 = 64.
     */
    private void makeVisible() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int ht = area.getRowHeight();
                scrollRectToVisible(new Rectangle(0, (area.getLineCount()-1)*ht, 10, ht));
            }
        });
    }
    /**
     * The gutter list. A fixed cell height equal to the text row height places row n beside text
     * line n.
     */
    class LineList extends JList<LineEntry> {
        private boolean doNumbers;
        LineList(DefaultListModel<LineEntry> model, TextArea textArea) {
            super(model);
            setCellRenderer(new LineCellRenderer(textArea.getFont(), textArea.getBackground()));
            setFixedCellHeight(textArea.getRowHeight());
            // Multiple-interval selection lets one drag carry the objects of several rows.
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            setDragEnabled(true);
            setTransferHandler(new ListTransferHandler());
            setLineNumbering(true);
        }
        /**
         * Preferred, minimum and maximum size are set to the same value, so the WEST slot of the
         * BorderLayout keeps the gutter at a fixed width. The height is the area's preferred
         * height at the time of the call; the flag is read by the renderer.
         */
        public void setLineNumbering(boolean b) {
            doNumbers = b;
            Dimension dim = new Dimension(LIST_CELL_ICON_WIDTH + (b ? LIST_CELL_NUMBER_WIDTH : 0),
                    area.getPreferredSize().height);
            setPreferredSize(dim);
            setMinimumSize(dim);
            setMaximumSize(dim);
        }
        /**
         * Returns the name of the object in the row under the mouse. A negative index or a row
         * without an object gives null, which means no tooltip.
         */
        public String getToolTipText(MouseEvent evt) {
            int index = locationToIndex(evt.getPoint());
            if (index < 0) {
                return null;
            }
            LineEntry entry = getModel().getElementAt(index);
            if (entry.getObject() == null) {
                return null;
            }
            return entry.getObject().getName();
        }
        /**
         * One label is reused to paint every cell. The number is right-aligned and drawn to the
         * left of the icon, in gray unless the row is selected.
         */
        private class LineCellRenderer extends JLabel implements ListCellRenderer {
            private Color foreground;
            private Color background;
            private Icon conceptIcon, termIcon, emptyIcon;
            public LineCellRenderer(Font font, Color back) {
                setFont(font);
                setOpaque(true);
                background = back;
                foreground = Color.gray;
                setHorizontalTextPosition(SwingConstants.LEFT);
                setHorizontalAlignment(SwingConstants.TRAILING);
                setBorder(new ListBorder(LIST_CELL_INSET));
                conceptIcon = TQLEditorPanel.getIcon(this, CONCEPT_ICON);
                termIcon = TQLEditorPanel.getIcon(this, TERM_ICON);
                emptyIcon = TQLEditorPanel.getIcon(this, EMPTY_ICON);
            }
            public Component getListCellRendererComponent(JList list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                LineEntry entry = (LineEntry) value;
                if (doNumbers) {
                    // Adds one to the zero-based entry number, so numbering starts at 1.
                    setText(new StringBuilder().append(entry.getLineNumber()+1).toString());
                } else {
                    setText("");
                }
                if (entry.getObject() == null) {
                    setIcon(emptyIcon);
                } else {
                    // Any object that is not a concept gets the term icon.
                    setIcon(entry.getObject() instanceof DTSConcept ? conceptIcon : termIcon);
                }
                if (isSelected) {
                    setBackground(selectedBackground);
                    setForeground(selectedForeground);
                } else {
                    setBackground(background);
                    setForeground(foreground);
                }
                return this;
            }
        }
        private class ListTransferHandler extends TransferHandler {
            public int getSourceActions(JComponent c) {
                return COPY_OR_MOVE;
            }
            /**
             * Collects the objects of the selected rows and skips rows without one. If nothing is
             * left, it returns null and no drag starts. A single concept becomes a
             * ConceptTransferable, and any other single object is cast to Term. Two or more
             * objects, even a mix of concepts and terms, go into one multi transferable.
             */
            public Transferable createTransferable(JComponent c) {
                List<LineEntry> objList = list.getSelectedValuesList();
                if (objList.size() == 0) {
                    return null;
                }
                Vector<DTSObject> vec = new Vector<DTSObject>();
                for (int n=0;n<objList.size();n++) {
                    LineEntry entry = objList.get(n);
                    // Entries created by append always have lineNo of 0 or more, so the line test
                    // never fires for them; null objects from writer output are skipped.
                    if (entry.getLineNumber() < 0 || entry.getObject() == null) {
                        continue;
                    }
                    vec.add(entry.getObject());
                }
                if (vec.isEmpty()) {
                    return null;
                }
                if (vec.size() == 1) {
                    DTSObject obj = vec.get(0);
                    if (obj instanceof DTSConcept) {
                        return new ConceptTransferable((DTSConcept) obj);
                    } else {
                        return new TermTransferable((Term) obj);
                    }
                }
                DTSMultiTransferable multi = new DTSMultiTransferable(vec);
                // The multi transferable advertises only the multi flavor.
                multi.setTransferDataFlavors(new DataFlavor[] { DTSDataFlavor.multiFlavor });
                return multi;
            }
            /**
             * Move is offered as an action, but nothing is removed here, so rows and text stay
             * after any drop.
             */
            protected void exportDone(final JComponent source,
                                      final Transferable data,
                                      final int action) {
                // Do nothing.
            }
        }
    }
    /**
     * Pairs a zero-based row number with an optional object. Neither field changes after
     * construction.
     */
    private class LineEntry {
        private int lineNo;
        private DTSObject object;
        LineEntry(int n, DTSObject obj) {
            lineNo = n;
            object = obj;
        }
        int getLineNumber() {
            return lineNo;
        }
        DTSObject getObject() {
            return object;
        }
        /**
         * Gives the zero-based number, not the number shown in the gutter.
         */
        public String toString() {
            return new StringBuilder().append(lineNo).toString();
        }
    }
    /**
     * Exposes getRowHeight to makeVisible and LineList, which size the gutter rows and the scroll
     * target from it.
     */
    private class TextArea extends JTextArea {
        public int getRowHeight() {
            // make public
            return super.getRowHeight();
        }
    }
    /**
     * Each write call makes exactly one gutter row, whatever the newlines in its text, so a
     * multi-line write leaves the gutter shorter than the text. Because flush and close do
     * nothing, the writer still works after close.
     */
    class TQLWriter extends Writer {
        public void flush() {
            // no-op
        }
        public void close() {
            // no-op
        }
        /**
         * The char-array form builds a String and follows the same path down to append.
         */
        public void write(char[] chars, int off, int len) {
            write(new String(chars, off,len));
        }
        public void write(String str) {
            write(str, 0, str.length());
        }
        /**
         * Appends the characters from off up to but not including off + len.
         */
        public void write(String str, int off, int len) {
            TQLDraggableOutputArea.this.append(null, str.substring(off, off+len));
        }
    }
    /** For Scrolled **/
    public Dimension getPreferredScrollableViewportSize() {
        // Viewport size equals the panel's preferred size, i.e. the text plus the gutter.
        return getPreferredSize();
    }
    /**
     * Delegated to the text area so that scrolling by keys and scrollbar steps in text rows.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return area.getScrollableBlockIncrement(visibleRect, orientation, direction);
    }
    /**
     * Returning false for both directions makes the scroll pane show scrollbars instead of
     * stretching the panel to fit.
     */
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
    public boolean getScrollableTracksViewportWidth() {
        return false;
    }
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return area.getScrollableUnitIncrement(visibleRect, orientation, direction);
    }
    /**
     * Demo frame that appends 40 lines of 0 to 25 letters each. Odd-numbered lines carry a
     * concept, so they show the concept icon and can be dragged. The frame is centred with a
     * 25-pixel upward shift, from the -50 divided by 2.
     */
    private static void showFrame() {
        JFrame frame = new JFrame("Test");
        TQLDraggableOutputArea area = new TQLDraggableOutputArea();
        JScrollPane scroll = new JScrollPane(area, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setPreferredSize(new Dimension(400, 200));
        scroll.getViewport().setBackground(area.getBackground());
        frame.setContentPane(scroll);
        frame.pack();
        frame.setLocation((Toolkit.getDefaultToolkit().getScreenSize().width
                - frame.getPreferredSize().width)/2,
              (Toolkit.getDefaultToolkit().getScreenSize().height
                - frame.getPreferredSize().height - 50)/2);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        DTSConcept con = new DTSConcept("test concept", -1);
        for (int i = 0; i < 40; i++) {
            area.append(i % 2 == 1 ? con : null,
                new StringBuilder().append("abcdefghijklmnopqrstuvwxyz".substring(0, (int)(Math.random() * 26))).append("\n").toString());
        }
    }
    /**
     * Builds the demo on the event dispatch thread.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showFrame();
            }
        });
    }
}
