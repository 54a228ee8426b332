package com.eltelor.modules.dts.editor.plugin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

import javax.swing.JComponent;

/**
 * The <i>Separator</i> class draws a
 * line separator within a GUI.
 *
 */
public class Separator extends JComponent {

  /**
   * TOP and LEFT share 10, and BOTTOM and RIGHT share 12. One alignment value therefore works in
   * either direction.
   */
  public static final int HORIZONTAL = 1;
  public static final int VERTICAL = 2;
  public static final int TOP = 10;
  public static final int MIDDLE = 11;
  public static final int BOTTOM = 12;
  public static final int RIGHT = 12;
  public static final int LEFT = 10; 

  private static final int DEFAULT_SIZE = 20;

  /**
   * The thickness across the line's direction. The length comes from the layout.
   */
  private int size = 0;
  private int align;
  private int inset = 0;
  private int direction;

  /**
   * Creates separator in the given direction with middle
   * alignment and default size.
   */  
  public Separator(int dir) {
    this(dir, MIDDLE, DEFAULT_SIZE);
  }

  /**  
   * Creates separator with given direction and alignment
   */  
  public Separator(int dir, int align) {
    this(dir, align, DEFAULT_SIZE);
  }  
  
  /**  
   * Creates separator with given direction, alignment and size
   */  
  public Separator(int dir, int align, int size) {
    this.direction = dir;
    this.align = align;
    this.size = size;
  }  

  /**
   * Sets size of separator
   */
  public void setSize(int s) {
    this.size = s;
  }

  /**
   * Returns separator alignment
   */  
  public int getAlignment() {
    return this.align;
  }

  /**
   * Sets the separator alignment
   */
  public void setAlignment(int a) {
    this.align = a;
  }

  /**
   * Returns inset value of separator
   */
  public int getInset() {
    return this.inset;
  }

  /**
   * Sets the inset (edges) value of separator
   */
  public void setInset(int i) {
    this.inset = i;
  }   
  
  /**
   * Overridded JComponents getPreferredSize method
   */  
  public Dimension getPreferredSize() { 
    // Keeps the current length along the line and sets only the thickness to size.
    Dimension dim = getSize();
    
    if(this.direction == HORIZONTAL) {
      dim.height = this.size;
    }
    else {
      dim.width = this.size; 
    }
    
    return dim;
  }

  /**
   * Overridded JComponents getMinimumSize method
   */  
  public Dimension getMinimumSize() { 
    Dimension dim = new Dimension(1, 1);
    
    if(this.direction == HORIZONTAL) {
      dim.height = this.size;
    }
    else {
      dim.width = this.size; 
    }
    
    return dim;
  }

  /**
   * Overridded JComponents getMaximumSize method
   */  
  public Dimension getMaximumSize() { 
    // 9999 on the length axis lets layouts stretch the separator.
    Dimension dim = new Dimension(9999, 9999);
    
    if(this.direction == HORIZONTAL) {
      dim.height = this.size;
    }
    else {
      dim.width = this.size; 
    }
    
    return dim;
  }  
  
  /**
   * Overridded JComponents paint method
   */    
  public void paint(Graphics g) {
    Graphics2D g2 = (Graphics2D)g;  
    Dimension d = getSize();

    // paint is overridden whole, so the background is filled here first.
    g2.setPaint(getBackground()); 	
	  g2.fill(new Rectangle(0, 0, d.width, d.height)); 	
     
    int x1, x2, y1, y2;

    if(this.direction == Separator.HORIZONTAL) {
      // Any alignment other than TOP or MIDDLE draws at the far edge. At height 20, MIDDLE gives y
      // = 10 and BOTTOM gives y = 19.
      y1 = (this.align == TOP) ?
        0 : ((this.align == MIDDLE) ? d.height / 2 : d.height - 1);
      y2 = y1;
      // The inset is trimmed from both ends of the line.
      x1 = this.inset ;
      x2 = d.width - this.inset;
    }
    else {
      x1 = (this.align == LEFT) ?
        0 : ((this.align == MIDDLE) ? d.width / 2 : d.width - 1);
      x2 = x1;
      y1 = this.inset;
      y2 = d.height - this.inset;      
    }

    g2.setColor(getForeground());
    g2.draw(new Line2D.Double(x1, y1, x2, y2));
  }    
}
