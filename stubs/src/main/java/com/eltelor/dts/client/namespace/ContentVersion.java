// Stand-in for the terminology server's client library (not available here): a version (release or working version) of a namespace or subset.
package com.eltelor.dts.client.namespace;

import java.util.Date;

import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.PropertiedItem;
import com.eltelor.dts.client.common.ContentType;
import com.eltelor.dts.client.common.DTSObjectRef;
import com.eltelor.dts.client.common.PropertyList;

public class ContentVersion implements DTSObjectRef, PropertiedItem {
	private static final long serialVersionUID = 1L;

	private String name;
	private int id;
	private int contentId;
	private ContentType contentType;
	private Date releaseDate;
	private Date revisionDate;
	private boolean workingVersion;
	private PropertyList properties = new PropertyList();

	/** A version of the namespace or subset contentId, released at releaseDate. */
	public ContentVersion(String name, int id, int contentId, ContentType contentType, Date releaseDate) {
		this.name = name;
		this.id = id;
		this.contentId = contentId;
		this.contentType = contentType;
		this.releaseDate = releaseDate;
		this.revisionDate = releaseDate;
	}

	/** A version of the namespace namespaceId (its code is not kept: nothing reads it). */
	public ContentVersion(String name, int id, String code, int namespaceId, Date releaseDate) {
		this(name, id, namespaceId, ContentType.NAMESPACE, releaseDate);
	}

	public String getName() { return name; }
	public int getId() { return id; }
	public int getContentId() { return contentId; }
	public ContentType getContentType() { return contentType; }
	/** The content the version belongs to: the namespace of a namespace version, the subset of a subset version. */
	public int getNamespaceId() { return contentId; }
	public Date getReleaseDate() { return releaseDate; }
	/** Date of the content state this version shows (the release date, or the last change for a working version). */
	public Date getRevisionDate() { return revisionDate; }
	public void setRevisionDate(Date revisionDate) { this.revisionDate = revisionDate; }
	/** The working version is the current, unreleased state of the content. */
	public boolean isWorkingVersion() { return workingVersion; }
	public void setWorkingVersion(boolean workingVersion) { this.workingVersion = workingVersion; }

	public DTSProperty[] getFetchedProperties() { return properties.toArray(); }
	public void setFetchedProperties(DTSProperty[] a) { properties.set(a); }
	public void addProperty(DTSProperty p) { properties.add(p); }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContentVersion)) return false;
		ContentVersion v = (ContentVersion) o;
		return id == v.id && contentId == v.contentId && contentType == v.contentType
				&& (id > 0 || (name == null ? v.name == null : name.equals(v.name)));
	}

	@Override
	public int hashCode() { return id * 31 + contentId; }

	@Override
	public String toString() { return name; }
}
