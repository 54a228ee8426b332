/*
 * Border that keeps inset pixels free on the right side of a component and draws a one-pixel
 * vertical line at its right edge. getInteriorRectangle gives the area left of that reserved
 * strip.
 */
package com.eltelor.modules.dts.editor.tql.editor;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 *  Border that draws a single line on the right edge.
 *
 */
class ListBorder extends AbstractBorder {

	private int inset;	

	ListBorder(int inset) {
    	this.inset = inset;
	}
	
public int getInset()
{
	return inset;
}


public Insets getBorderInsets (Component c, Insets insets)
{
   	return new Insets(0, 0, 0, inset);
}

public Insets getBorderInsets (Component c)
{
   	return new Insets(0, 0, 0, inset);
}

public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
{
	// x+width-1 is the last pixel column inside the bounds, so the line stays within the
	// component.
	g.drawLine(x+width-1, y, x+width-1, y+height);
}

public static Rectangle getInteriorRectangle(Component c, Border b,
	      int x, int y,
	      int width, int height) {
	    
        // Casts b to ListBorder, so any other Border type throws ClassCastException. Only the
        // width shrinks, by the inset; c is not consulted.
        return new Rectangle(x, y, width - ((ListBorder)b).getInset(), height);
	  }

}
