// Stand-in for the terminology server's client library (not available here): an association type (concept, term or synonym association) with its inverse name.
package com.eltelor.dts.client.association;

import com.eltelor.dts.client.common.DTSObject;

public class AssociationType extends DTSObject {
	private static final long serialVersionUID = 1L;

	/** Inverse name of a type whose inverse is not shown. */
	public static final String NOT_DISPLAYABLE = "<not displayable>";

	private ItemsConnected itemsConnected;
	private Purpose purpose = Purpose.ARBITRARY;
	private String inverseName;

	public AssociationType(String name, int namespaceId, ItemsConnected itemsConnected, Purpose purpose, String inverseName) {
		super(name, -1, null, namespaceId);
		this.itemsConnected = itemsConnected;
		this.purpose = purpose;
		this.inverseName = inverseName;
	}

	public AssociationType(String name, int id, String code, int namespaceId, ItemsConnected itemsConnected, Purpose purpose, String inverseName) {
		super(name, id, code, namespaceId);
		this.itemsConnected = itemsConnected;
		this.purpose = purpose;
		this.inverseName = inverseName;
	}

	public ItemsConnected getItemsConnected() { return itemsConnected; }
	public Purpose getPurpose() { return purpose; }
	public String getInverseName() { return inverseName; }
}
