/*
 * Holds the id, name and snapshot date text of one subset selection; each starts as empty text.
 */
package com.eltelor.modules.dts.editor.importwizard.beans;

/**
 * A selection/filter used for subsetting terminology structures.
 */

public class SubsetFilter {
	
	private String id = "";
	private String name = "";
	private String snapshotDate = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// A blank or all-whitespace name is ignored, keeping the previous name.
		if (name.trim().equals("")) return;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSnapshotDate() {
		return snapshotDate;
	}

	public void setSnapshotDate(String date) {
		this.snapshotDate = date;
	}
	
	public String toString() {
		return "Subset '"+name+"' ("+id+") "+snapshotDate;
	}
}
