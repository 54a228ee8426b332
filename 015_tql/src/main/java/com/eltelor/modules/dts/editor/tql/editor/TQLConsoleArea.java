/*
 * Read-only console text area with print and println helpers. Both helpers route through the
 * overridden append, which adds the text and then schedules a scroll to the last line.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Custom text area for use in TQL Console. Extends JTextArea with additional methods
 * to imitate "print" and "println".
 *
*/
public class TQLConsoleArea extends JTextArea {

    public TQLConsoleArea() {

        super();

        setMargin(new Insets(5, 5, 5, 5));
        setEditable(false);
    }

    public void clear() {
        setText("");
    }

    public void print(String s) {
        append(s);
    }

    public void println(String s) {
        append(s + "\n");
    }

    public void append(String s) {
        super.append(s);
        makeVisible();
    }

    private void makeVisible() {

        // invokeLater defers the scroll until pending events, such as the text layout update, have
        // run, so line count and row height reflect the new text.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                int ht = getRowHeight();
                // Targets the last row: with 10 lines of 16-pixel rows, the rectangle starts at y
                // = 9*16 = 144.
                scrollRectToVisible(new Rectangle(0, (getLineCount()-1)*ht, 10, ht));
            }
        });
    }
}
