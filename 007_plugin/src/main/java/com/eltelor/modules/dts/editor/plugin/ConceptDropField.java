/*
 * Provides a text field that accepts dragged DTS concepts, and optionally terms, and replaces its
 * text with the dropped object's name. Acting as its own drop listener, it highlights itself
 * yellow while a drag is over it and resets to white when the drag leaves or drops. On a valid
 * drop it sets the text, fires an action event to its listeners and requests focus on a later
 * event-thread turn; other drops are rejected.
 */
package com.eltelor.modules.dts.editor.plugin;

import com.eltelor.beans.dts.plugin.transferable.DTSDataFlavor;
import com.eltelor.dts.client.common.DTSObject;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

//////////////////////////////////////////////////////////////////////////////
// ConceptDropField
public class ConceptDropField extends JTextField implements DropTargetListener
{
	private DropTarget dropTarget;

    private boolean allowConcept;
    private boolean allowTerm;

	public ConceptDropField(boolean droppable) {
		// The default accepts concept drops only, not terms.
		this(droppable, true, false);
	}

    public ConceptDropField(boolean droppable, boolean conceptOk, boolean termOk) {
		super();
        allowConcept = conceptOk;
        allowTerm = termOk;
		// The field is its own listener; droppable sets whether the target starts active, and only
		// move drags are accepted.
		dropTarget = new DropTarget(this, DnDConstants.ACTION_MOVE,this,droppable);
	}

	public void setDroppable(boolean newDroppable) {
		dropTarget.setActive(newDroppable);
	}

	private boolean isValidDrop(DropTargetDropEvent e)
	{
		try
		{
			Transferable tr = e.getTransferable();
            DTSObject o;
			// The concept flavor is tried before the term flavor, so when both are allowed and
			// offered, the concept wins.
			if (allowConcept && hasConceptFlavor(tr.getTransferDataFlavors()))
                o = (DTSObject)tr.getTransferData(conceptFlavor);
            else if (allowTerm && hasTermFlavor(tr.getTransferDataFlavors()))
                o = (DTSObject)tr.getTransferData(termFlavor);
            else return false;
            String value;
            // An empty drop value rejects the drop and leaves the current text unchanged.
            if ((value=getDropValue(o)).equals(""))     return false;
            setText(value);
            // Focus is requested on a later event-thread turn so it happens after the
            // drag-and-drop handling finishes.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    requestFocus();

                }
            });
            // Action listeners are notified as if the user had pressed Enter, so they can react to
            // the new text.
            fireActionPerformed();
            return true;
		}
		catch (UnsupportedFlavorException ufe) {}
		catch (IOException ioe) {}

		// Flavor or IO failures while reading the transfer data count as invalid, so drop rejects
		// the drop.
		return false;
	}

    protected String getDropValue(DTSObject o) {
        return o.getName();
    }

	/**
	 * Both flavors are field initialisers, set before the constructor body runs, and the
	 * has-flavor checks compare against them.
	 */
	DataFlavor conceptFlavor = DTSDataFlavor.conceptFlavor;
	DataFlavor termFlavor = DTSDataFlavor.termFlavor;

	protected boolean hasConceptFlavor(DataFlavor flavors[]) {
		for (int i=0; i<flavors.length;i++) {
			if (conceptFlavor.equals(flavors[i])) {
				return true;
			}
		}
		return false;
	}

	protected boolean hasTermFlavor(DataFlavor flavors[]) {
		for (int i=0; i<flavors.length;i++) {
			if (termFlavor.equals(flavors[i])) {
				return true;
			}
		}
		return false;
	}


	/** DropTargetListener interface method - What we do when a drag enters the field */
	public void dragEnter(DropTargetDragEvent e)
	{
		setBackground(Color.yellow);
		e.acceptDrag(DnDConstants.ACTION_MOVE);
	}

	/** DropTargetListener interface method - nothing to do while dragging over */
	public void dragOver(DropTargetDragEvent e)
	{
	}

	/** DropTargetListener interface method - What we do when drag is released */
	public void drop(DropTargetDropEvent e)
	{
		if (isValidDrop(e))
		{
			e.acceptDrop(DnDConstants.ACTION_MOVE);
			e.dropComplete(true);
		}
		else
			e.rejectDrop();
			
		// The background returns to white whether the drop was accepted or rejected.
		setBackground(Color.white);
	}

	/** DropTargetListener interface method - What we do when a drag leaves the field */
	public void dragExit(DropTargetEvent e)
	{
		setBackground(Color.white);
	}

	/** DropTargetListener interface method - nothing to do when the drop action changes */
	public void dropActionChanged ( DropTargetDragEvent e )
	{
	}
}
