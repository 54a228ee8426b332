// Stand-in for the editor host program's beans (not available here): common part of the terminology object transferables.
package com.eltelor.beans.dts.plugin.transferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Carries one object in its own flavor and, as text, its name (DataFlavor.stringFlavor), so a
 * drop on a plain text field inserts the name.
 */
abstract class DTSTransferable implements Transferable {
	private final Object data;
	private final DataFlavor flavor;

	DTSTransferable(Object data, DataFlavor flavor) {
		this.data = data;
		this.flavor = flavor;
	}

	/** The object's name as text. */
	abstract String getText();

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { flavor, DataFlavor.stringFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor f) {
		return flavor.equals(f) || DataFlavor.stringFlavor.equals(f);
	}

	public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
		if (flavor.equals(f))
			return data;
		if (DataFlavor.stringFlavor.equals(f))
			return getText();
		throw new UnsupportedFlavorException(f);
	}
}
