// Stand-in for the terminology server's client library (not available here): base of concepts, terms and type objects (name, id, code, namespace).
package com.eltelor.dts.client.common;

public class DTSObject implements DTSObjectRef {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected int id = -1;
	protected String code;
	protected int namespaceId = -1;

	public DTSObject(String name, int id, String code, int namespaceId) {
		this.name = name;
		this.id = id;
		this.code = code;
		this.namespaceId = namespaceId;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public int getNamespaceId() { return namespaceId; }
	public void setNamespaceId(int namespaceId) { this.namespaceId = namespaceId; }

	/** The namespace (or subset/authority for types attached there) this object belongs to. */
	public int getContentId() { return namespaceId; }

	/** Kind of content getContentId() names, as ContentType.getValue(): 1 namespace, 2 subset, 4 authority. */
	public int getContentType() { return ContentType.NAMESPACE.getValue(); }

	/** Objects of the same family compare by value; subclasses name their family (concepts, terms, ...). */
	protected Class<?> equalityFamily() { return getClass(); }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DTSObject)) return false;
		DTSObject other = (DTSObject) o;
		if (equalityFamily() != other.equalityFamily()) return false;
		if (id != other.id || getContentId() != other.getContentId()) return false;
		// objects not yet stored (no id) are told apart by name
		return id > 0 || (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public int hashCode() {
		return (equalityFamily().getName().hashCode() * 31 + id) * 31 + getContentId();
	}

	@Override
	public String toString() { return name; }
}
