// Stand-in for the editor host program's beans (not available here): helpers that read terminology objects out of a drop.
package com.eltelor.beans.dts.dnd;

import com.eltelor.beans.dts.plugin.transferable.DTSDataFlavor;
import com.eltelor.dts.client.concept.DTSConcept;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.util.Vector;

/** Reads what a DropTargetDropEvent carries, without accepting or rejecting the drop. */
public class DtsDnd {

	/**
	 * The dropped objects when the drop carries several (DTSDataFlavor.multiFlavor with more than
	 * one element); null for a single object or none.
	 */
	public static Vector checkForMultiDrop(DropTargetDropEvent e) {
		Vector v = getMulti(e.getTransferable());
		return (v != null && v.size() > 1) ? v : null;
	}

	/**
	 * The dropped concept: the data in DTSDataFlavor.conceptFlavor, or the only element of a
	 * multi drop when that is a concept; null otherwise.
	 */
	public static DTSConcept checkForConcept(DropTargetDropEvent e) {
		Transferable t = e.getTransferable();
		Object data = getData(t, DTSDataFlavor.conceptFlavor);
		if (data instanceof DTSConcept)
			return (DTSConcept) data;
		Vector v = getMulti(t);
		if (v != null && v.size() == 1 && v.get(0) instanceof DTSConcept)
			return (DTSConcept) v.get(0);
		return null;
	}

	/** The first transfer data, in any flavor of the drop, that is a DtsEditable; null if none. */
	public static DtsEditable getDtsEditableFromDropEvent(DropTargetDropEvent e) {
		Transferable t = e.getTransferable();
		if (t == null)
			return null;
		for (DataFlavor f : t.getTransferDataFlavors()) {
			Object data = getData(t, f);
			if (data instanceof DtsEditable)
				return (DtsEditable) data;
		}
		return null;
	}

	private static Vector getMulti(Transferable t) {
		Object data = getData(t, DTSDataFlavor.multiFlavor);
		return (data instanceof Vector) ? (Vector) data : null;
	}

	private static Object getData(Transferable t, DataFlavor f) {
		if (t == null || !t.isDataFlavorSupported(f))
			return null;
		try {
			return t.getTransferData(f);
		} catch (Exception ex) {
			return null;
		}
	}
}
