// Stand-in for the terminology server's client library (not available here): tells that a subset was added (1), modified (2) or deleted (3).
package com.eltelor.dts.client.events;

import java.util.EventObject;

public class SubsetEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public static final int ADD = 1, MODIFY = 2, DELETE = 3;

	private int action;
	private int subsetId;

	public SubsetEvent(Object source, int action, int subsetId) {
		super(source);
		this.action = action;
		this.subsetId = subsetId;
	}

	public int getAction() { return action; }
	public int getSubsetId() { return subsetId; }
}
