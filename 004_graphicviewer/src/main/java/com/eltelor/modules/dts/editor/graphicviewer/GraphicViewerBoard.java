/*
 * Base Swing panel for viewer boards. When the size changes or the layout is marked invalid, it
 * recomputes row and text metrics, then fills the background. It tracks the field under the mouse
 * and starts concept drags from that field. It accepts concept drops and reports focus and hover
 * changes to its own list of property-change listeners. The field under the mouse, the drag flag
 * and the metrics fields are shared between these paths: hoverField is set by mouse moves and read
 * when a drag begins, and dragActive is set when a drag starts and cleared when it ends. Layout,
 * field lookup and full content height come from overridable hooks that do nothing here.
 */
package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.beans.dts.dnd.DTSConceptWithNamespace;
import com.eltelor.beans.dts.dnd.DtsDnd;
import com.eltelor.beans.dts.dnd.DtsEditable;
import com.eltelor.beans.dts.dnd.OntylogConceptWithNamespace;
import com.eltelor.beans.dts.plugin.transferable.ConceptTransferable;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.concept.DTSConcept;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/** Base panel for the graphic viewer boards. */
public class GraphicViewerBoard
extends JPanel
implements
	Scrollable,
	MouseListener,
	MouseMotionListener,
	DragGestureListener, 
	DragSourceListener,
	DropTargetListener 	 
{
	private final static boolean debug	= false;		  
	final static Color gray		= Color.darkGray;
	final static Color white	= Color.white;
	final static Color black	= Color.black;

	boolean				moduleEnable;
	/**
	 * When true, paint fills the background black and drawField draws text in white; setBackground
	 * sets it.
	 */
	boolean				whiteOnBlack = false;
	boolean				toolTipsEnabled = true;
	boolean				drawRays = true;
	int					minWidth = 0;
	int 				showMask = 0;// Bitmask. 0 means allow all		   
	AssociationType 		axisType;	 
	/**
	 * While false, each paint reruns setFieldMetrics and resetLayout and clears the hover field;
	 * paint sets it false whenever the panel size changes.
	 */
	boolean				validLayout = false;	
	/**
	 * Last size seen by paint; myWidth stays 0 until the first paint, and getPreferredSize uses
	 * that to tell whether layout has happened.
	 */
	int					myWidth = 0;
	int					myHeight = 0;

	/**
	 * Icon height in pixels, used by setFieldMetrics to centre the image vertically within a row.
	 */
	final int			imgSize = 12;

	/**
	 * Null until the first paint runs setFieldMetrics; trimToWidth, and so drawField, rely on it
	 * having been set.
	 */
	protected FontMetrics	fontMetrics = null;
	protected int		fontHt;		
	protected int 		rowHt;		
	protected int		imgDY;		// place image below text	   
	protected int 		textDX;	// x offset of text
	protected int 		textDY ;	// y offset of text
	protected int 		imageDX;	// x offset of image
	protected int 		imageDY;	// y offset of image

	DTSConcept		focusCon;	// focus concept		  
	GraphicViewerField		hoverField = null; // hovering over field. null if none.
	/**
	 * Updated by mouseMoved and mouseClicked.
	 */
	int 				mx, my;	   // last position

	// Drag & drop
	DragSource			 dragSource;
	DragGestureRecognizer	recognizer;
	DropTarget			dropTarget;
	boolean				allowSelfDrag = false;// allow dragging from self
	/**
	 * Set when this panel starts a drag and cleared in dragDropEnd; drop uses it to refuse drags
	 * that started here unless allowSelfDrag is true.
	 */
	boolean				dragActive = false;	  // active drag in progress. 

	/** listeners (lazy creation) */
	Vector				listeners;

	/**
	 * Registers the panel as its own mouse listener, drop-target listener (move action, active)
	 * and drag-gesture listener, so all DnD callbacks below arrive on this object.
	 */
	public GraphicViewerBoard()
	{
		setFont(new Font("sansserif", Font.PLAIN, 11));
		setToolTipText("Graphic Viewer");		  
		addMouseMotionListener(this);
		addMouseListener(this);
		dragSource = new DragSource();
		dropTarget = new DropTarget(this, DnDConstants.ACTION_MOVE, this, true);
		recognizer = dragSource.createDefaultDragGestureRecognizer(this,
					DnDConstants.ACTION_MOVE, this);
	}
	
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	//
	/** Enable/disable module */
	public void enableModule(boolean enableFlag)
	{
		moduleEnable = enableFlag;
		// Enabling asks listeners to focus on the root context; disabling drops focus and hover
		// (firing a null hover event if a field was hovered) and repaints the cleared board.
		if (enableFlag) {
			firePropertyChange(GraphicViewerPanel.FOCUS_CONCEPT_PROPERTY,
				GraphicViewerConceptContext.ROOT);
		} else {
			clearFocus();
			clearHoverField();
			repaint();
		}		   
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	//
	/** Set mask of allowed relationship types. Bitmask (0=allow all no mask) */
	void setMask(int mask)
	{
		showMask = mask;
	}

	void setBackground(String bgColor) 
	{
		// Only the exact string "white" gives a white background; any other value, such as
		// "black", selects white-on-black.
		whiteOnBlack = !bgColor.equals("white");
	}
	void setDrawRays(boolean flag) 
	{
		drawRays = flag;
	}
	/** Set tooltips */
	void setToolTipsEnabled(boolean flag)
	{
		toolTipsEnabled = flag;
	}

	/** Set view axis type */
	void setViewAxis(AssociationType axis)
	{
		axisType = axis;
	}
	/** Set minimum width of each row  */
	void setFieldWidth(int width)
	{
		minWidth = width;
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	//

	public void paint(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
		g2.setFont(getFont());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);

		// Check for clip size changes
		Dimension size = getSize();
		// A resize invalidates the layout because field bounds depend on the panel size.
		if (size.width != myWidth || size.height != myHeight) {
			myHeight = size.height;
			myWidth = size.width;
			validLayout = false;		 
		}

		// Metrics must come before resetLayout, which needs rowHt; the old hover field is dropped
		// because the layout rebuilds the fields.
		if (!validLayout) {
			setFieldMetrics(g2);		 
			resetLayout();
			clearHoverField();			// focus may have changed
		}

		g2.setPaint(whiteOnBlack ? black : white);
		g2.fill(new Rectangle(0, 0, myWidth, myHeight));
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	//

	/** Default drawField for common fields. 
	 *  Draws the field's image and name at its bounds.
	 */
	protected void drawField(Graphics2D g2, GraphicViewerField field)
	{
		// The trimmed name is cached on the field and computed only while dispName is empty; it is
		// not re-trimmed after later bound changes unless reset to "".
		if (field.dispName.equals("")) {
			field.dispName = trimToWidth(field.name, field.bounds.width - textDX);				
		}

		if (field.image != null) {
			g2.drawImage(field.image, field.bounds.x+imageDX, field.bounds.y+imageDY, this);		
		}
		g2.setPaint(whiteOnBlack ? white : black); 
		g2.drawString(field.dispName, field.bounds.x+textDX, field.bounds.y+textDY);
	}

	/** Default paint method for drawing a ray */
	protected void drawRay(Graphics2D g2, Point focusPt, Point thisPt, Color color)
	{
		if (drawRays) {
			// The gradient runs from the given colour at the focus point to a brighter shade at
			// this field's point.
			g2.setPaint(new GradientPaint(focusPt.x, focusPt.y, color, thisPt.x, thisPt.y, color.brighter()));
			g2.draw(new Line2D.Double(focusPt.x, focusPt.y, thisPt.x, thisPt.y));
		}
	}

	/** Return point for start/end of ray from given field */
	protected Point getPoint(GraphicViewerField field) 
	{
		// Six pixels right of the field's left edge and six below the image top, near the middle
		// of the 12-pixel icon.
		int x = field.bounds.x+6;
		int y = field.bounds.y+imageDY+6;
		return new Point(x, y);
	}

	/** Trim the string to the given size, cutting at a
	 *  non-alphanumeric character and adding ... if needed */
	protected String trimToWidth( String str, int max ) 
	{ 
		// A max of 0 disables trimming. Otherwise, scanning from the end, the first
		// non-alphanumeric index i where the prefix plus "..." fits is chosen. For "Heart
		// disease", if only "Heart..." fits, the cut is at the space and the result is "Heart
		// ...". Index 0 is never tried, so with no usable cut the result is "...".
		if ( max != 0 && fontMetrics.stringWidth(str) > max ) { 
			for ( int i = str.length()-1; i > 0; i-- ) {
				if (Character.isLetterOrDigit( str.charAt(i) ) == false) {
					if (fontMetrics.stringWidth(str.substring(0,i)+"...") <= max) 
						return str.substring(0,i) + " ...";
				}
			}
			return "...";
		} else 
			return str; 
	}

	/** Layout panels before paint */
	protected void resetLayout()
	{ // override me
	}


	private void setFieldMetrics(Graphics2D g2)
	{
		fontMetrics = g2.getFontMetrics();
		fontHt = fontMetrics.getAscent();
		// Example: ascent 11 and height 14 give rowHt 16, imageDY (16-12)/2 = 2, and textDY 11 as
		// the baseline; textDX 15 leaves room for the 12-pixel icon plus a 3-pixel gap.
		rowHt = fontMetrics.getHeight() + 2;

		imageDX = 0;
		imageDY = (rowHt-imgSize)/2;		 
		
		textDX = 15;	
		textDY = fontHt;	  // image is taller than text
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	//


	/** Return height of row (text + image height) */
	protected int getRowHeight()
	{
		return rowHt;
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	//

	protected void setBusy(boolean flag)
	{
		if (flag) { 
			setCursor( Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
		} else {
			setCursor( Cursor.getDefaultCursor ());
		}

	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	//
	/** Call repaint on image load. */

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h)
	{
		boolean more;

		// Partial image loads return true without repainting, so updates keep coming. Only a
		// complete image is passed to the superclass, which repaints and whose result normally
		// ends further updates.
		if ((infoflags & ImageObserver.ALLBITS) > 0) {
			more = super.imageUpdate(img, infoflags, x, y, w, h);
		} else
			more = true;
		return more;
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
	// Focus and selection
	//
	/** Clear the focus */
	protected void clearFocus()
	{
		focusCon = null;
	}

	/** set new focus */
	protected void newFocus(DTSConcept con)
	{
		focusCon = con;
	}

	/** Return tooltip for the field under the mouse. Null if none */
	public String getToolTipText(MouseEvent e)
	{
		// Tooltips show the full field name, not the trimmed dispName.
		if (!toolTipsEnabled)
			return null;

		GraphicViewerField field = findField(e.getX(), e.getY());
		if (field == null) {
			return null;
		}
		return field.name;
	}

	/** Return field x,y or null. Default returns null */
	protected GraphicViewerField findField(int x, int y)
	{
		return null;
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	//
	/** Clear the hover field */
	protected void clearHoverField()
	{
		setHoverField(null);
	}

	/** Set new hover field. */
	protected void setHoverField(GraphicViewerField field)
	{
		// Clearing fires a null hover event only when a field was hovered; setting fires on every
		// call with a non-null field, even the same one, so callers such as mouseMoved skip repeat
		// lookups themselves.
		if (field == null) {
			if (hoverField != null) {
				firePropertyChange(GraphicViewerPanel.HOVER_CONCEPT_PROPERTY, null);
			} 
		} else {
			firePropertyChange(GraphicViewerPanel.HOVER_CONCEPT_PROPERTY, field);
		}
		hoverField = field;		 
	}
	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// MouseListener
	// MouseMotionListener

	public void mouseDragged(MouseEvent e) 
	{
	}

	public void mouseMoved(MouseEvent e)
	{
		mx = e.getX();
		my = e.getY();
			
		// Staying inside the current hover field skips the lookup and avoids refiring the hover
		// event.
		if (hoverField != null && hoverField.contains(mx, my))
			return;

		GraphicViewerField field = findField(mx, my);		
		setHoverField(field);		 
	}

	public void mouseClicked(MouseEvent m)
	{
		mx = m.getX();
		my = m.getY();
	}

	/** Return mouse button (1, 2, 3) from mouse event, 0 for none */
	protected int getMouseButton(MouseEvent m)
	{		
		// Buttons are tested in order 1, 2, 3, so if several mask bits are set the lowest-numbered
		// button wins.
		int mods = m.getModifiers();
		if ((mods & InputEvent.BUTTON1_MASK) > 0) {
			return 1;
		} else if ((mods & InputEvent.BUTTON2_MASK) > 0) {
			return 2;
		} else if ((mods & InputEvent.BUTTON3_MASK) > 0) {
			return 3;
		} else 
			return 0;
	}

	public void mouseEntered(MouseEvent m) { }
	public void mouseExited(MouseEvent m) 
	{
		// Leaving the panel clears the hover so listeners stop showing the last concept.
		clearHoverField();		 
	}
	public void mousePressed(MouseEvent m) { }
	public void mouseReleased(MouseEvent m) { }

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Scrollable
	//
	/** Return entire height (needed for vertical scrollbar).
	 *  Default returns 0
	 */
	protected int getFullHeight()
	{
		return 0;
	}

	public Dimension getPreferredSize()
	{
		Dimension def = super.getPreferredSize();		
		
		// Before the first paint the default size is used; afterwards the current size is used,
		// with the height raised to the full content height so a viewport can scroll vertically.
		if (myWidth > 0) {		
			def = getSize();
			def.height = Math.max(def.height, getFullHeight());
		}
		return def;

	}

	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}	

	public int getScrollableBlockIncrement(Rectangle rect, int orientation, int dir)
	{		 
		int rh = getRowHeight();
		// Scrolls by whole rows: a 100-pixel visible area with rowHt 16 gives (100/16)*16 = 96.
		return (rect.height / rh) * rh;
	}
	
	public int getScrollableUnitIncrement(Rectangle rect, int orientation, int dir)
	{		
		// No horizontal unit scroll, since the panel always tracks the viewport width.
		return orientation == SwingConstants.HORIZONTAL ? 0 : getRowHeight();
	}

	public boolean getScrollableTracksViewportHeight()
	{		
		// Stretches to the viewport height only when the viewport is taller than the content;
		// otherwise the panel keeps its own height and scrolls.
		if (getParent() instanceof JViewport) {		
			return ((javax.swing.JViewport)getParent()).getHeight() > getFullHeight();
		} else {			
			return false;
		}
	}

	public boolean getScrollableTracksViewportWidth()
	{		
		return true;
	}

	// DND Methods.

	public void dragGestureRecognized(DragGestureEvent e) 
	{
		// A drag starts only while the mouse is over a field that holds a concept; that concept is
		// what is transferred.
		if (hoverField != null && hoverField.con != null) {
			ConceptTransferable ct = new ConceptTransferable(hoverField.con);
			e.startDrag(DragSource.DefaultCopyDrop, ct, this);
			dragActive = true;
		}
	}
	
	// DropTargetListener
	public void dragEnter(DropTargetDragEvent e)
	{
		// Any drag is accepted on entry; the content is checked only in drop.
		e.acceptDrag(DnDConstants.ACTION_MOVE);		
	}

	public void dragExit(DropTargetEvent e)
	{
	}

	public void dragOver(DropTargetDragEvent e)
	{
	}
	
	public void drop(DropTargetDropEvent e)
	{
		Object con = null;
		
		try {
			// Drags from this panel and multi-item drops leave con null, so they fall through to
			// rejectDrop.
			if ((!allowSelfDrag && dragActive) || DtsDnd.checkForMultiDrop(e) != null) {
				// dragging from self or detected multidrop.				
			} else {
				// Is the dragsource an interface that implements concept?
				con = DtsDnd.checkForConcept(e);
				// If the transfer holds no concept, an editable item is accepted when it is one of
				// the two namespaced concept types; anything else is logged and rejected.
				if (con == null) {
					// Is the dragsource an interface that implements DtsEditable and has a concept namespace?
					DtsEditable dnd = DtsDnd.getDtsEditableFromDropEvent(e);
					if (dnd instanceof DTSConceptWithNamespace) {
						System.out.println("GraphicViewer.received DTSConceptWithNamespace");
						con = (DTSConceptWithNamespace) dnd;
					} else if (dnd instanceof OntylogConceptWithNamespace) {
						System.out.println("GraphicViewer.received OntylogConceptWithNamespace");
						con = (OntylogConceptWithNamespace) dnd;
					} else {
						System.out.println("GraphicViewer.unknown drop object:" + dnd.getClass().getName());					
					} 
				}
			} 

			// An accepted drop becomes the new focus; the value sent to listeners may be a concept
			// or one of the namespaced wrappers.
			if (con == null) {
				e.rejectDrop();
			} else {
				e.acceptDrop(DnDConstants.ACTION_MOVE);
				firePropertyChange(GraphicViewerPanel.FOCUS_CONCEPT_PROPERTY, con);
				e.dropComplete(true);
			}
		}
		catch(Exception ex){
			// Any exception during checking is only printed; it is not passed to the caller.
			ex.printStackTrace();
		}
	}

	public void dropActionChanged(DropTargetDragEvent e)
	{
	}
	
	// DragSourceListener interfaces
	public void dragDropEnd(DragSourceDropEvent e)
	{
		// Runs when a drag begun here finishes, whether it was dropped or cancelled, so later
		// drops from elsewhere are no longer treated as self drags.
		dragActive = false;
	}
	
	public void dragEnter(DragSourceDragEvent e)
	{
	}

	public void dragExit(DragSourceEvent e)
	{
	}

	public void dragOver(DragSourceDragEvent e)
	{
	}

	public void dropActionChanged(DragSourceDragEvent e)
	{
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// Support methods

	/** Register propertyChangeListener */
	public void addPropertyChangeListener(PropertyChangeListener pcl )
	{
		// The list is created on first registration; these listeners are separate from the ones
		// JComponent keeps and receive only events from the firePropertyChange overload below.
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.addElement(pcl);
	}

	/** Unregister propertyChangeListener */
	public void removePropertyChangeListener(PropertyChangeListener pcl )
	{
		if (listeners != null) {
			listeners.removeElement(pcl);
		}
	}

	/** Fire property change event */	
	protected void firePropertyChange(String name, Object newValue)
	{
		if (listeners != null) {
			// The old value is always null, and there is no equality check, so every call notifies
			// each listener even when the value is unchanged.
			PropertyChangeEvent event = new PropertyChangeEvent(this, name, null, newValue);
			for (int i = 0; i < listeners.size(); i++) {
				PropertyChangeListener pcl = (PropertyChangeListener) listeners.elementAt(i);
				pcl.propertyChange(event);
			}
		}
	} 	
}
