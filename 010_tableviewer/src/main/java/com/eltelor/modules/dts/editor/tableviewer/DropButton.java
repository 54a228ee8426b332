package com.eltelor.modules.dts.editor.tableviewer;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;

import javax.swing.JButton;

/**
 *  Internal Table Viewer class; a button that can also be "pressed" by dropping onto it.
 *     A drop fires the button's action while the drop event is available from
 *     getDropEvent(); after an ordinary click getDropEvent() returns null.
 */
class DropButton extends JButton implements DropTargetListener {
	private DropTargetDropEvent dropEvent = null;
	DropTarget dropTarget;

	DropButton(String label) {
		super(label);
		// Accepts only MOVE drops and is active from construction, with this button as listener.
		dropTarget = new DropTarget(this, DnDConstants.ACTION_MOVE, this, true);
	}

	/**
	 *  The drop being handled, or null outside a drop.
	 */
	Object getDropEvent() {
		return dropEvent;
	}

	public void dragEnter(DropTargetDragEvent de) {
		// A disabled or hidden button refuses the drag, so a drop cannot press it.
		if ( isEnabled() && isVisible() ) {
			de.acceptDrag(DnDConstants.ACTION_MOVE);
		} else {
			de.rejectDrag();
		}
	}

	public void dragOver(DropTargetDragEvent de) {
	}

	public void dropActionChanged(DropTargetDragEvent de) {
	}

	public void dragExit(DropTargetEvent de) {
	}

	public void drop(DropTargetDropEvent de) {
		if ( !isEnabled() || !isVisible() ) {
			de.rejectDrop();
			return;
		}
		// Set before firing, so listeners see the drop through getDropEvent(); the finally block
		// clears it even when a listener throws, so a later click sees null.
		dropEvent = de;
		try {
			de.acceptDrop(DnDConstants.ACTION_MOVE);
			// the listeners read the transferable while the drop is in progress
			fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
			de.dropComplete(true);
		} catch (RuntimeException e) {
			// A failing listener reports the drop as unsuccessful, and the exception still
			// propagates.
			de.dropComplete(false);
			throw e;
		} finally {
			dropEvent = null;
		}
	}
}
