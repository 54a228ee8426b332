/*
 * Lets a list of DTS items act as both a drag source and a drop target. Dragging wraps the
 * selected entry's concept, namespace or subset in a matching transferable and remembers its row
 * in dragIndex. A drop unpacks one of several DTS flavors into a vector, inserts a new
 * DropListEntry for each object at the drop row, and selects the first inserted entry. When
 * dragIndex is still set during a drop, the drag started in this list, so the entry is copied to
 * the new row and the old row is removed; exportDone clears dragIndex afterwards.
 */
package com.eltelor.modules.dts.editor.exportmodule;

import com.eltelor.beans.dts.plugin.transferable.ConceptTransferable;
import com.eltelor.beans.dts.plugin.transferable.DTSDataFlavor;
import com.eltelor.beans.dts.plugin.transferable.NamespaceTransferable;
import com.eltelor.beans.dts.plugin.transferable.SubsetTransferable;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.common.subset.Subset;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

public class ExportHandler extends TransferHandler {
	
	private static final boolean DEBUG = false;

	private DropList dropList;
	/**
	 * Row of the entry being dragged out of this list, or -1 when no drag from here is in
	 * progress; importData treats any value of 0 or more as a move within the list.
	 */
	private int dragIndex = -1;

	public ExportHandler(DropList list) {
		this.dropList = list;
	}
	
	@Override
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	@Override
	public Transferable createTransferable(JComponent c) {
		// The row is captured before the transferable is built so that a later drop onto this same
		// list can find the original entry.
		dragIndex = dropList.getSelectedIndex();
		DropListEntry entry = dropList.getSelectedValue();
		switch (entry.getType()) {
		case CONCEPT:
			return new ConceptTransferable((DTSConcept)entry.getObject());
		case NAMESPACE:
			return new NamespaceTransferable((Namespace)entry.getObject());
		case SUBSET:
			return new SubsetTransferable((Subset)entry.getObject());
		default:
			// Any other entry type yields no transferable, so there is nothing to drag.
			return null;
		}
	}

	@Override
	public void exportDone(JComponent c, Transferable t, int action) {
		// Reset after every drag, whatever its outcome, so that a later drop from another source
		// is not mistaken for a move.
		dragIndex = -1;
	}
	
	@Override
	public boolean canImport(TransferSupport support) {
		// Only drag-and-drop is accepted; clipboard pastes are refused.
		if (!support.isDrop()) {
			return false;
		}
		return isDropSupported(support);
	}

	@Override
	public boolean importData(TransferSupport support) {
		// Checked again here because importData can be reached without a prior canImport call, as
		// with a paste.
		if (!canImport(support)) {
			return false;
		}

		// Get drop location info.
		int index;
		if (support.getComponent() instanceof JList) {
			JList.DropLocation dl = (JList.DropLocation) support.getDropLocation();
			index = dl.getIndex();
		} else {
			// Without a list drop location the data is appended after the last row.
			index = dropList.getModel().getSize();
		}

		// Get transferred object.
		Vector<Object> data = new Vector<Object>();
		try {
			// Flavors are tried in this order and only the first supported one is read; the
			// multi-item flavor already delivers a vector of objects.
			if (support.isDataFlavorSupported(DTSDataFlavor.multiFlavor)) {
				data = (Vector<Object>)support.getTransferable().getTransferData(DTSDataFlavor.multiFlavor);

			} else if (support.isDataFlavorSupported(DTSDataFlavor.conceptFlavor)) {
				DTSConcept con = (DTSConcept) support.getTransferable().getTransferData(DTSDataFlavor.conceptFlavor);
				data.add(con);

			} else if (support.isDataFlavorSupported(DTSDataFlavor.namespaceFlavor)) {
				Namespace space = (Namespace) support.getTransferable().getTransferData(DTSDataFlavor.namespaceFlavor);
				data.add(space);

			} else if (support.isDataFlavorSupported(DTSDataFlavor.subsetFlavor)) {
				Subset subset = (Subset) support.getTransferable().getTransferData(DTSDataFlavor.subsetFlavor);
				data.add(subset);

			} else if (support.isDataFlavorSupported(DTSDataFlavor.versionFlavor)) {
				ContentVersion version = (ContentVersion) support.getTransferable().getTransferData(DTSDataFlavor.versionFlavor);
				data.add(version);

			} 

		} catch (UnsupportedFlavorException e) {
			return false;

		} catch (IOException e) {
			return false;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// An empty multi-item vector ends here without changing the list.
		if (data.size() == 0) { // Nothing to import.
			return false;
		}

		// Add data to the drop list.
		int first = index;
		// The list's model must be a DefaultListModel, because rows are inserted and removed on it
		// directly.
		DefaultListModel<DropListEntry> model = (DefaultListModel<DropListEntry>)dropList.getModel();
		for (Object obj : data) {
			// If the DropListEntry constructor throws, index++ is never evaluated, so a failed
			// item leaves no gap. Objects of any other type are skipped silently. An entry moved
			// within this list is inserted itself, keeping its modifier and version.
			try {
				if (dragIndex >= 0) {
					// For a move the transferred object itself is not used; the dragged row's
					// existing entry is placed at the drop row.
					model.insertElementAt(model.get(dragIndex), index++);

				} else if (obj instanceof DTSConcept) {
					model.insertElementAt(new DropListEntry((DTSConcept)obj), index++);
					
				} else if (obj instanceof Namespace) {
					model.insertElementAt(new DropListEntry((Namespace)obj), index++);
					
				} else if (obj instanceof Subset) {
					model.insertElementAt(new DropListEntry((Subset)obj), index++);
					
				} else if (obj instanceof ContentVersion) {
					model.insertElementAt(new DropListEntry((ContentVersion)obj), index++);
				} 
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// first is the drop row, so the first inserted entry is scrolled into view and selected.
		dropList.ensureIndexIsVisible(first);
		dropList.setSelectedIndex(first);
		
		
		// Remove the original entry when the drag came from this list.
		if (dragIndex >= 0) {
			// After one insertion, index is first plus one, so this asks whether the original row
			// lay above the drop row, where the insertion did not shift it. Example: in [A,B,C],
			// dragging A from 0 to 3 gives [A,B,C,A] and index 4, so row 0 is removed; dragging C
			// from 2 to 0 gives [C,A,B,C] and index 1, so the shifted row 3 is removed.
			if (dragIndex < index - 1) {
				model.remove(dragIndex);
			} else {
				model.remove(dragIndex + 1);
			}
		}

		return true;
	}

	/**
	 * Accepts exactly the flavors importData can read; the order differs, but only a yes or no is
	 * needed.
	 */
	private boolean isDropSupported(TransferSupport support) {
		
		// Can we handle drop data.
		if (support.isDataFlavorSupported(DTSDataFlavor.multiFlavor)) {
			return true;

		} else if (support.isDataFlavorSupported(DTSDataFlavor.conceptFlavor)) {
			return true;

		} else if (support.isDataFlavorSupported(DTSDataFlavor.versionFlavor)) {
			return true;

		} else if (support.isDataFlavorSupported(DTSDataFlavor.namespaceFlavor)) {
			return true;

		} else if (support.isDataFlavorSupported(DTSDataFlavor.subsetFlavor)) {
			return true;

		} else {
			return false;
		}
	}

}
