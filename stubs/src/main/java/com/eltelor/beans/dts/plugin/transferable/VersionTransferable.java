// Stand-in for the editor host program's beans (not available here): drag-and-drop transferable of one ContentVersion.
package com.eltelor.beans.dts.plugin.transferable;

import com.eltelor.dts.client.namespace.ContentVersion;

/** Transfers a ContentVersion in DTSDataFlavor.versionFlavor, and its name as text. */
public class VersionTransferable extends DTSTransferable {
	private final ContentVersion version;

	public VersionTransferable(ContentVersion version) {
		super(version, DTSDataFlavor.versionFlavor);
		this.version = version;
	}

	String getText() {
		return version == null ? "" : version.getName();
	}
}
