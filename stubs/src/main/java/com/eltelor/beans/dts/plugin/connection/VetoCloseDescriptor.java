// Stand-in for the editor host program's beans (not available here): describes one veto against closing the connection.
package com.eltelor.beans.dts.plugin.connection;

/** Who vetoes (source object and module name) and why. */
public class VetoCloseDescriptor {
	private final Object source;
	private final String moduleName;
	private final String reason;

	public VetoCloseDescriptor(Object source, String moduleName, String reason) {
		this.source = source;
		this.moduleName = moduleName;
		this.reason = reason;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getReason() {
		return reason;
	}

	public String toString() {
		return moduleName + ": " + reason;
	}
}
