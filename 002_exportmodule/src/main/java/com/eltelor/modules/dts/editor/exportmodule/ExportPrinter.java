package com.eltelor.modules.dts.editor.exportmodule;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;

/**
 * Printable that lays out a text buffer one page at a time. Each line is word-wrapped and
 * tab-aligned, with a centred header and a page-number footer.
 */
public class ExportPrinter implements Printable
{
    //====================================================================================
    // PRIVATE MEMBERS
    //====================================================================================
    private static final int TAB_SIZE = 75;
    // I/O
    private StringBuffer source; // full source string
    private int sourceIdx; // current source string index
    private Font font; // print font
    private Font headerFont; // header font
    private String headerStr; // header string
    private int headerPos; // x position for page header
    private FontMetrics fm; // font metrics
    // Sizing
    private int pageHt; // printer page height
    private int pageWd; // printer page width
    private int lineWd; // printer line width
    private int lineHt; // text line height
    private int nlines; // lines per printer page
    // Paging
    private int currPage;
    private int reqPage;
    private int lastPage;
    private int ystart;
    private static final int MARGIN = 20; // indent for line segments
    //====================================================================================
    // CONSTRUCTORS
    //====================================================================================
    /**
     * Constructor.
     * @param sb the String Buffer with the text source
     * @param headerTitle the header string for the page header
     */
    public ExportPrinter(StringBuffer sb, String headerTitle)
    {
        source = sb;
        font = new Font("Dialog", Font.PLAIN, 10);
        headerFont = new Font("Dialog", Font.PLAIN, 10);
        headerStr = headerTitle;
        if (headerStr == null || headerStr.equals(""))
            headerStr = "Export Module";
        // A negative header position means the page constants are not computed yet; the first
        // print() call computes them.
        headerPos = -1; // on flag, to trigger setup in print() method
        // The real last page is not known until the text runs out during layout, so there is no
        // limit until then.
        lastPage = Integer.MAX_VALUE; // no max
    }
    //====================================================================================
    // PUBLIC METHODS
    //====================================================================================
    /**
     * This method is called to print the Source Buffer, one page at a time.
     * It is called with increasing page values and returns PAGE_EXISTS when
     * the page index is for a page to be printed, or
     * NO_SUCH_PAGE when the page index is for a page beyond the given range.
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException
    {
        if (pageIndex > lastPage)
            return Printable.NO_SUCH_PAGE;
        reqPage = pageIndex; // pageIndex starts at zero
        Graphics2D g2 = (Graphics2D)g;
        g2.setFont(font); // text font
        // Move origin to the upper-left corner of the imageable area
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        // set up constants
        if (headerPos < 0)
        {
            pageHt = (int)pageFormat.getImageableHeight();
            fm = g2.getFontMetrics();
            lineHt = fm.getHeight();
            nlines = pageHt / lineHt; // lines per page
            pageWd = (int)pageFormat.getImageableWidth();
            lineWd = pageWd - 2*MARGIN;
            ystart = lineHt; // initial offset
            headerPos = (pageWd - fm.stringWidth(headerStr))/2; // center header
        }
        // begin printing
        currPage = 0;
        sourceIdx = -1;
        int ypos = writePageHeader(g2);
        for (;;)
        {
            String s = getNextLine(); // get next source line, return if done
            if (s == null)
                break;
            ypos = printLine(g2, s, ypos); // print source line
            // A negative position means the requested page was finished and has its footer, so
            // layout stops there.
            if (ypos < 0) // not enough space on page
                break;
        }
        // The text ran out on this call. If finishPage drew the footer for the requested page,
        // that page is the last one, and the next index returns NO_SUCH_PAGE.
        if (ypos >= 0) // at end of source lines
            if (finishPage(g2)) // end of printing
                lastPage = reqPage;
        return Printable.PAGE_EXISTS;
    }
    //
    //====================================================================================
    // PRIVATE METHODS
    //====================================================================================
    
    StringBuffer lineBuf = new StringBuffer();

    /**
     * Returns next source line, or null if at end.
     */
    private String getNextLine()
    {
        lineBuf.setLength(0); // clear line
        // The limit keeps ++sourceIdx within the buffer. Text after the final newline is
        // returned as the last line.
        while (sourceIdx <= source.length()-2)
        {
            char c = source.charAt(++sourceIdx);
            if (c == '\n')
                return lineBuf.toString();
            // add char unless control char other than tab
            if (c == '\t' || !Character.isISOControl(c))
                lineBuf.append(c);
        }
        if (lineBuf.length() > 0)
            return lineBuf.toString();
        return null;
    }


    // helper class for passing segment data among methods
    private class LineSegment
    {
        int x;
        String s;
        LineSegment()
        {
            x = 0;
            s = "";
        }
        LineSegment(int x, String s)
        {
            this.x = x;
            this.s = s;
        }
    }


    // tokenizes a line into one of three classes: text, tab, or space
    // the returned tokens are:
    // tab = "\t"
    // space = " "
    // text = any other string
    private class Tokenizer
    {
        private String line;
        private int lineIdx;
        private StringBuffer buf;

        Tokenizer(String s)
        {
            buf = new StringBuffer();
            line = s;
            lineIdx = 0;
        }

        String getNextToken()
        {
            while (lineIdx < line.length())
            {
                char c = line.charAt(lineIdx);
                if (c == '\t' || c == ' ')
                {
                    if (buf.length() > 0) // add accumulated token if any
                    {
                        String token = buf.toString();
                        buf.setLength(0);
                        return token;
                    }
                    ++lineIdx; // otherwise set pos after char and return tab or space token
                    return Character.toString(c);
                }
                if (!Character.isISOControl(c)) // skip control characters
                    buf.append(c);
                ++lineIdx;
            }
            if (buf.length() > 0) // add accumulated token if exists
            {
                String token = buf.toString();
                buf.setLength(0);
                return token;
            }
            return null; // no more tokens
        }
    }


    /**
     * Returns an arraylist of arraylists containing each segment and its position
     * for the given line. This method takes care of wrapping long lines.
     */
    private ArrayList<ArrayList<LineSegment>> getLineSegments(String line)
    {
        // start first line
        int lineLength = 0;
        LineSegment segment = new LineSegment();
        ArrayList<LineSegment> segList = new ArrayList<LineSegment>();
        segList.add(segment);
        ArrayList<ArrayList<LineSegment>> lineList = new ArrayList<ArrayList<LineSegment>>();
        lineList.add(segList);
        // get tokens and build line segments
        Tokenizer tokenizer = new Tokenizer(line);
        for (;;)
        {
            String token = tokenizer.getNextToken();
            if (token == null)
                break;
            if (token.equals("\t")) // tab
            {
                // Advances to the next tab stop a multiple of 75 pixels beyond the current width.
                // For example, widths 0 and 74 go to 75, and 75 goes to 150, so a tab always moves
                // forward.
                int len = ((lineLength + TAB_SIZE) / TAB_SIZE) * TAB_SIZE;
                // break to new line
                if (len > lineWd)
                {
                    segList = new ArrayList<LineSegment>();
                    lineList.add(segList);
                    segment = new LineSegment();
                    segList.add(segment);
                    lineLength = 0;
                }
                // handle tab in segment
                else
                {
                    // Each tab starts a new segment drawn at the tab-stop x position.
                    segment = new LineSegment(len, "");
                    segList.add(segment);
                    lineLength = len;
                }
            }
            else if (token.equals(" ")) // space
            {
                // add space to last segment
                segment.s += token;
                // Spaces are never wrapped, so trailing spaces can run slightly past the line
                // width.
                lineLength += fm.stringWidth(token);
            }
            else // text string
            {
                int len = fm.stringWidth(token);
                // handle word wrap
                if (lineLength + len > lineWd)
                {
                    // add a new line
                    segList = new ArrayList<LineSegment>();
                    lineList.add(segList);
                    // create new segment to start out line
                    segment = new LineSegment(0, token);
                    segList.add(segment);
                    lineLength = len;
                }
                else
                {
                    // add word to last segment
                    segment.s += token;
                    lineLength += len;
                }
            }
        }
        return lineList;
    }



    /**
     * Prints string to page.
     * @param g2 the graphics context to draw into.
     * @param line the line to print.
     * @param ypos the current pixel y position for drawing the line.
     * @return each return value >= 0 represents the next pixel y position value,
     *         The arg '-1' is returned to the caller if
     *         there is no more room on the page and the page has been finished (has valid footer)
     */

    private int printLine(Graphics2D g2, String line, int ypos)
    {
        // get line segments
        ArrayList<ArrayList<LineSegment>> lineList = getLineSegments(line);
        // test if there is room on page for line
        if (!isSpaceOnPage(ypos, lineList.size()))
        {
            // The current page was the requested one, so nothing more is drawn on this call.
            if (finishPage(g2)) // finish page if close
                return -1; // can't add line, page has footer
            // An earlier page was only passed over, so layout goes on at the top of the next page.
            ypos = writePageHeader(g2); // otherwise, write header
        }
        // write out lines to page
        for (ArrayList<LineSegment> segList : lineList)
        {
            // draw segments for current line on page
            if (currPage == reqPage)
            {
                for (LineSegment seg : segList)
                    g2.drawString(seg.s, MARGIN+seg.x, ypos);
            }
            // test next line
            ypos += lineHt;
        }
        return ypos;
    }


    /**
     * Determines if room exists on page for next line.
     * @param ypos the current pixel y position for drawing the line.
     * @param lineCount the number of printed lines the source line needs.
     * @return true if room on page for the line and a footer line, else false
     */

    private boolean isSpaceOnPage(int ypos, int lineCount)
    {
        // leave room for a footer line; if it will not fit on this page,
        // the page is finished and printing continues on the next page
        if (ypos + (lineCount+1)*lineHt < pageHt)
            return true;
        return false;
    }



    /**
     * Writes page header if on requested page.
     * @param g2 the graphics context to draw into.
     * @return the next available pixel position on the page for the next line
     */

    private int writePageHeader(Graphics2D g2)
    {
        g2.setFont(headerFont); // set header font
        if (reqPage == currPage) // write header if on req page
            g2.drawString(headerStr, headerPos, 2 * lineHt);
        g2.setFont(font); // reset font
        // The header sits on line 2 and body text starts on line 4, leaving line 3 blank.
        return 4 * lineHt; // return next position after blank line
    }



    /**
     * Writes page footer if on requested page and advances to the next page.
     * @param g2 the graphics context to draw into.
     * @return true if the finished page was the requested page
     */

    private boolean finishPage(Graphics2D g2)
    {
        String s = "- " + (currPage+1) + " -";
        FontMetrics fm = g2.getFontMetrics();
        int pos = (pageWd - fm.stringWidth(s))/2;
        // draw page number centered at bottom of page if on req page
        // otherwise just skip line
        if (reqPage == currPage++)
        {
            // The footer goes on the last whole line of the page: line nlines-1 plus the ystart
            // offset of one line, giving nlines * lineHt.
            g2.drawString(s, pos, (nlines-1)*lineHt + ystart);
            return true;
        }
        return false;
    }
}
