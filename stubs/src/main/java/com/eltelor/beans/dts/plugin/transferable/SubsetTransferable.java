// Stand-in for the editor host program's beans (not available here): drag-and-drop transferable of one Subset.
package com.eltelor.beans.dts.plugin.transferable;

import com.eltelor.dts.common.subset.Subset;

/** Transfers a Subset in DTSDataFlavor.subsetFlavor, and its name as text. */
public class SubsetTransferable extends DTSTransferable {
	private final Subset subset;

	public SubsetTransferable(Subset subset) {
		super(subset, DTSDataFlavor.subsetFlavor);
		this.subset = subset;
	}

	String getText() {
		return subset == null ? "" : subset.getName();
	}
}
