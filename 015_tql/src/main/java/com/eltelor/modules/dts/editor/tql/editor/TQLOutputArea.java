package com.eltelor.modules.dts.editor.tql.editor;

import java.awt.Insets;
import java.awt.Rectangle;
import java.io.Writer;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A text area for displaying output from TQLPlugin events
 */

public class TQLOutputArea extends JTextArea {

    private Writer writer;

    public TQLOutputArea() {
        super();
        // Every write path ends in append, so writer output also scrolls into view.
        writer = new TQLWriter();
        setLineWrap(false);
        setCaretPosition(0);
        setEditable(false);
        setMargin(new Insets(5,5,5,5));
    }

    public Writer getWriter() {
        return writer;
    }

    public void clear() {
        setText("");
    }

    public void append(String s) {
        super.append(s);
        makeVisible();
    }

    // forces the text area to move to the last line, which is where the last append occurs
    private void makeVisible() {
        // Scrolling is deferred so it runs after the append has been processed. The target row's
        // top is (lines - 1) * rowHeight, e.g. 4 lines of 16 px give y = 48.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                int ht = TQLOutputArea.this.getRowHeight();
                TQLOutputArea.this.scrollRectToVisible(new Rectangle(0,
                                                                     (TQLOutputArea.this.getLineCount() - 1) * ht,
                                                                     10,
                                                                     ht));
            }
        });
    }

    // use for plug-in events to write to the WorkArea
    class TQLWriter extends Writer {
        /**
         * Nothing is buffered, so flush and close do nothing and writes after close still appear.
         */
        public void flush() { 

        }
 
        public void close() {

        }

        public void write(char[] chars, int off, int len) {
            write(new String(chars, off, len));
        }

        public void write(String str) {
            write(str, 0, str.length());
        }

        public void write(String str, int off, int len) {
            TQLOutputArea.this.append(str.substring(off, off + len));
        }
    
    }
}
