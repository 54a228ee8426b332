// Stand-in for the editor host program's beans (not available here): drag-and-drop transferable of one Term.
package com.eltelor.beans.dts.plugin.transferable;

import com.eltelor.dts.client.term.Term;

/** Transfers a Term in DTSDataFlavor.termFlavor, and its name as text. */
public class TermTransferable extends DTSTransferable {
	private final Term term;

	public TermTransferable(Term term) {
		super(term, DTSDataFlavor.termFlavor);
		this.term = term;
	}

	String getText() {
		return term == null ? "" : term.getName();
	}
}
