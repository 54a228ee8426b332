// Stand-in for the editor host program's beans (not available here): drag-and-drop transferable of several terminology objects.
package com.eltelor.beans.dts.plugin.transferable;

import com.eltelor.dts.client.common.DTSObject;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Vector;

/**
 * Transfers a Vector of objects. In DTSDataFlavor.multiFlavor the data is the Vector; in
 * DataFlavor.stringFlavor their names, one a line. The offered flavors are multiFlavor and
 * stringFlavor until setTransferDataFlavors chooses others.
 */
public class DTSMultiTransferable implements Transferable {
	private final Vector<? extends DTSObject> objects;
	private DataFlavor[] flavors = { DTSDataFlavor.multiFlavor, DataFlavor.stringFlavor };

	public DTSMultiTransferable(Vector<? extends DTSObject> objects) {
		this.objects = objects;
	}

	public void setTransferDataFlavors(DataFlavor[] flavors) {
		this.flavors = flavors.clone();
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavors.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor f : flavors)
			if (f.equals(flavor))
				return true;
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		if (DTSDataFlavor.multiFlavor.equals(flavor))
			return objects;
		if (DataFlavor.stringFlavor.equals(flavor)) {
			StringBuilder sb = new StringBuilder();
			for (DTSObject o : objects) {
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(o == null ? "" : o.getName());
			}
			return sb.toString();
		}
		if (objects.size() == 1 && flavor.getRepresentationClass().isInstance(objects.get(0)))
			return objects.get(0);
		throw new UnsupportedFlavorException(flavor);
	}
}
