// Stand-in for the terminology server's client library (not available here): a namespace (thesaurus, Ontylog or Ontylog extension) with its authority and linked namespace.
package com.eltelor.dts.client.namespace;

import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.PropertiedItem;
import com.eltelor.dts.client.common.DTSObjectRef;
import com.eltelor.dts.client.common.PropertyList;

public class Namespace implements DTSObjectRef, PropertiedItem {
	private static final long serialVersionUID = 1L;

	private String name;
	private int id;
	private String code;
	private Authority authority;
	private NamespaceType namespaceType;
	private int linkedNamespaceId = -1;
	private boolean local;
	private boolean writable;
	private ContentVersion[] contentVersions = new ContentVersion[0];
	private PropertyList properties = new PropertyList();

	public Namespace(String name, int id, String code, Authority authority, NamespaceType namespaceType, boolean local, boolean writable) {
		this.name = name;
		this.id = id;
		this.code = code;
		this.authority = authority;
		this.namespaceType = namespaceType;
		this.local = local;
		this.writable = writable;
	}

	/** linkedNamespaceId: the namespace an Ontylog extension extends. */
	public Namespace(String name, int id, String code, Authority authority, NamespaceType namespaceType, int linkedNamespaceId, boolean local, boolean writable) {
		this(name, id, code, authority, namespaceType, local, writable);
		this.linkedNamespaceId = linkedNamespaceId;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getId() { return id; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public Authority getAuthority() { return authority; }
	public void setAuthority(Authority authority) { this.authority = authority; }
	public NamespaceType getNamespaceType() { return namespaceType; }
	/** Id of the linked namespace, negative when there is none. */
	public int getLinkedNamespaceId() { return linkedNamespaceId; }
	/** Whether the namespace belongs to this server (not imported from elsewhere). */
	public boolean isLocal() { return local; }
	public void setLocal(boolean local) { this.local = local; }
	public boolean isWritable() { return writable; }
	public void setWritable(boolean writable) { this.writable = writable; }
	/** A namespace is its own content. */
	public int getContentId() { return id; }

	public ContentVersion[] getContentVersions() { return contentVersions.clone(); }
	public void setContentVersions(ContentVersion[] versions) { contentVersions = versions == null ? new ContentVersion[0] : versions.clone(); }

	public DTSProperty[] getFetchedProperties() { return properties.toArray(); }
	public void setFetchedProperties(DTSProperty[] a) { properties.set(a); }
	public void addProperty(DTSProperty p) { properties.add(p); }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Namespace)) return false;
		Namespace n = (Namespace) o;
		return id == n.id && (id > 0 || (name == null ? n.name == null : name.equals(n.name)));
	}

	@Override
	public int hashCode() { return id; }

	@Override
	public String toString() { return name; }
}
