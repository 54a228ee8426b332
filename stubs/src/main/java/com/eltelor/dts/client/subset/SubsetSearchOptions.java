// Stand-in for the terminology server's client library (not available here): options of a subset search (limit, date, descriptor of the results).
package com.eltelor.dts.client.subset;

import java.util.Date;

import com.eltelor.dts.common.subset.SubsetDescriptor;

public class SubsetSearchOptions implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int limit = Integer.MAX_VALUE - 1;
	private Date snapshotDate;
	private SubsetDescriptor descriptor;

	public int getLimit() { return limit; }
	public void setLimit(int limit) { this.limit = limit; }
	public void setSnapshotDate(Date snapshotDate) { this.snapshotDate = snapshotDate; }
	/** What the found subsets carry (null = nothing extra). */
	public SubsetDescriptor getDescriptor() { return descriptor; }
	public void setDescriptor(SubsetDescriptor descriptor) { this.descriptor = descriptor; }
}
