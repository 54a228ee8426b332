// Stand-in for the editor host program's beans (not available here): collects the vetoes listeners raise against closing the connection.
package com.eltelor.beans.dts.plugin.connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Passed to DtsConnectionListener.connectionWillClose; a listener that holds unsaved work calls
 * setVeto. The host reads the vetoes and does not close without the user's consent.
 */
public class ConnectionCloseVeto {
	private final List<VetoCloseDescriptor> vetoes = new ArrayList<VetoCloseDescriptor>();

	public synchronized void setVeto(VetoCloseDescriptor descriptor) {
		if (descriptor != null)
			vetoes.add(descriptor);
	}

	public synchronized boolean isVetoed() {
		return !vetoes.isEmpty();
	}

	public synchronized List<VetoCloseDescriptor> getVetoes() {
		return Collections.unmodifiableList(new ArrayList<VetoCloseDescriptor>(vetoes));
	}
}
