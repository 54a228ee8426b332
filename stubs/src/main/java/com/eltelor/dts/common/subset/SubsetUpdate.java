// Stand-in for the terminology server's client library (not available here): the changes to make to a subset (null fields stay as they are).
package com.eltelor.dts.common.subset;

public class SubsetUpdate implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int subsetId;
	private String name;
	private String description;

	public SubsetUpdate(int subsetId) {
		this.subsetId = subsetId;
	}

	public int getSubsetId() { return subsetId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
