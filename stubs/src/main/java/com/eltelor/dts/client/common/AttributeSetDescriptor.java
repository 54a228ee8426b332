// Stand-in for the terminology server's client library (not available here): shared base of the attribute set descriptors (which attributes a fetched object carries).
package com.eltelor.dts.client.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AttributeSetDescriptor implements Cloneable, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private int attributesLimit = Integer.MAX_VALUE - 1;
	private Date snapshotDate;
	/** Per attribute kind (e.g. "property", "synonym"): the types asked for. */
	private HashMap<String, List<DTSObject>> types = new HashMap<String, List<DTSObject>>();
	/** Per attribute kind: all types asked for. */
	private HashMap<String, Boolean> all = new HashMap<String, Boolean>();

	protected AttributeSetDescriptor(String name) {
		this.name = name;
	}

	protected AttributeSetDescriptor(String name, int attributesLimit) {
		this.name = name;
		this.attributesLimit = attributesLimit;
	}

	public String getName() { return name; }
	/** Most attributes of one kind a fetched object carries. */
	public int getAttributesLimit() { return attributesLimit; }
	public void setAttributesLimit(int attributesLimit) { this.attributesLimit = attributesLimit; }
	/** Date the attributes are read at (null = current). */
	public Date getSnapshotDate() { return snapshotDate; }
	public void setSnapshotDate(Date snapshotDate) { this.snapshotDate = snapshotDate; }

	protected void setAll(String kind, boolean value) { all.put(kind, value); }

	protected boolean isAll(String kind) { return Boolean.TRUE.equals(all.get(kind)); }

	protected void addType(String kind, DTSObject type) {
		List<DTSObject> l = types.get(kind);
		if (l == null)
			types.put(kind, l = new ArrayList<DTSObject>());
		if (type != null && !l.contains(type))
			l.add(type);
	}

	protected List<DTSObject> typeList(String kind) {
		List<DTSObject> l = types.get(kind);
		return l == null ? new ArrayList<DTSObject>() : new ArrayList<DTSObject>(l);
	}

	/** Whether attributes of this kind and type are asked for (all of the kind, or this type by equality). */
	protected boolean wants(String kind, DTSObject type) {
		if (isAll(kind)) return true;
		List<DTSObject> l = types.get(kind);
		return l != null && type != null && l.contains(type);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			AttributeSetDescriptor c = (AttributeSetDescriptor) super.clone();
			c.types = new HashMap<String, List<DTSObject>>();
			for (Map.Entry<String, List<DTSObject>> e : types.entrySet())
				c.types.put(e.getKey(), new ArrayList<DTSObject>(e.getValue()));
			c.all = (HashMap<String, Boolean>) all.clone();
			c.snapshotDate = snapshotDate == null ? null : (Date) snapshotDate.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	@Override
	public String toString() { return name; }
}
