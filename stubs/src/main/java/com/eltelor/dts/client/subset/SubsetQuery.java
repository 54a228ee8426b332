// Stand-in for the terminology server's client library (not available here): SubsetQuery, subsets, their versions, properties, expressions and members.
package com.eltelor.dts.client.subset;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.events.SubsetEvent;
import com.eltelor.dts.client.events.SubsetListener;
import com.eltelor.dts.client.namespace.ContentVersion;
import com.eltelor.dts.client.namespace.VersionAttributeSetDescriptor;
import com.eltelor.dts.client.namespace.VersionSearchOptions;
import com.eltelor.dts.common.DataTypeFilter;
import com.eltelor.dts.common.subset.Subset;
import com.eltelor.dts.common.subset.SubsetDescriptor;
import com.eltelor.dts.common.subset.SubsetUpdate;
import com.eltelor.dtsserver.types.TSubsetExpression;
import com.eltelor.dtsserver.types.TSubsetPermission;

import java.util.Date;

import standin.client.RemoteQuery;

/** SubsetQuery; each call is answered by the stand-in server (standin.server.SubsetQueryHandler). */
public class SubsetQuery extends RemoteQuery {

	public SubsetQuery(DTSQuery owner) {
		super(owner);
	}

	public Subset add(Subset subset) throws DTSException {
		Subset r = (Subset) call("add", subset);
		if (r != null) subsetEvent(SubsetEvent.ADD, r.getId());
		return r;
	}

	public Subset addProperty(Subset subset, DTSProperty property) throws DTSException {
		Subset r = (Subset) call("addProperty", subset, property);
		subsetEvent(SubsetEvent.MODIFY, subset.getId());
		return r;
	}

	public ContentVersion addVersion(ContentVersion version) throws DTSException {
		ContentVersion r = (ContentVersion) call("addVersion", version);
		subsetEvent(SubsetEvent.MODIFY, version.getContentId());
		return r;
	}

	public ContentVersion addVersionProperty(ContentVersion version, DTSProperty property) throws DTSException {
		ContentVersion r = (ContentVersion) call("addVersionProperty", version, property);
		subsetEvent(SubsetEvent.MODIFY, version.getContentId());
		return r;
	}

	public boolean build(int subsetId) throws DTSException {
		Boolean r = (Boolean) call("build", subsetId);
		if (r) subsetEvent(SubsetEvent.MODIFY, subsetId);
		return r;
	}

	public void delete(int subsetId) throws DTSException {
		call("delete", subsetId);
		subsetEvent(SubsetEvent.DELETE, subsetId);
	}

	public Subset fetch(String name) throws DTSException {
		return (Subset) call("fetch", name);
	}

	public Subset fetch(int subsetId) throws DTSException {
		return (Subset) call("fetch", subsetId);
	}

	public int fetchConceptCount(Subset subset) throws DTSException {
		return (Integer) call("fetchConceptCount", subset);
	}

	public Subset[] fetchConceptSubsets(int conceptId, int namespaceId) throws DTSException {
		return (Subset[]) call("fetchConceptSubsets", conceptId, namespaceId);
	}

	public DTSConcept[] fetchConcepts(int subsetId) throws DTSException {
		return (DTSConcept[]) call("fetchConcepts", subsetId);
	}

	public DTSConcept[] fetchConcepts(int subsetId, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (DTSConcept[]) call("fetchConcepts", subsetId, casd);
	}

	public DTSConcept[] fetchConcepts(int subsetId, Date date, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (DTSConcept[]) call("fetchConcepts", subsetId, date, casd);
	}

	public int[] fetchNamespaces(int subsetId) throws DTSException {
		return (int[]) call("fetchNamespaces", subsetId);
	}

	public Subset[] find(DataTypeFilter filter, SubsetDescriptor descriptor) throws DTSException {
		return (Subset[]) call("find", filter, descriptor);
	}

	public Subset[] findAll(SubsetDescriptor descriptor) throws DTSException {
		return (Subset[]) call("findAll", descriptor);
	}

	public Subset findSubsetById(int subsetId, SubsetDescriptor descriptor) throws DTSException {
		return (Subset) call("findSubsetById", subsetId, descriptor);
	}

	public Subset findSubsetByName(String name, SubsetDescriptor descriptor) throws DTSException {
		return (Subset) call("findSubsetByName", name, descriptor);
	}

	public DTSPropertyType findSubsetPropertyTypeByName(String name, int namespaceId) throws DTSException {
		return (DTSPropertyType) call("findSubsetPropertyTypeByName", name, namespaceId);
	}

	public QualifierType findSubsetQualifierTypeByName(String name, int namespaceId) throws DTSException {
		return (QualifierType) call("findSubsetQualifierTypeByName", name, namespaceId);
	}

	public Subset[] findSubsetsWithPropertyMatching(DTSPropertyType propertyType, String pattern, SubsetSearchOptions options) throws DTSException {
		return (Subset[]) call("findSubsetsWithPropertyMatching", propertyType, pattern, options);
	}

	public ContentVersion findVersionByName(String name, int subsetId, VersionAttributeSetDescriptor descriptor) throws DTSException {
		return (ContentVersion) call("findVersionByName", name, subsetId, descriptor);
	}

	public ContentVersion[] findVersionsWithPropertyMatching(DTSPropertyType propertyType, String pattern, VersionSearchOptions options) throws DTSException {
		return (ContentVersion[]) call("findVersionsWithPropertyMatching", propertyType, pattern, options);
	}

	public ContentVersion getContentVersion(int versionId) throws DTSException {
		return (ContentVersion) call("getContentVersion", versionId);
	}

	public QualifierType[] getSubsetPropertyQualifierTypes(int namespaceId) throws DTSException {
		return (QualifierType[]) call("getSubsetPropertyQualifierTypes", namespaceId);
	}

	public DTSPropertyType[] getSubsetPropertyTypes(int namespaceId) throws DTSException {
		return (DTSPropertyType[]) call("getSubsetPropertyTypes", namespaceId);
	}

	public QualifierType[] getSubsetVersionPropertyQualifierTypes(int namespaceId) throws DTSException {
		return (QualifierType[]) call("getSubsetVersionPropertyQualifierTypes", namespaceId);
	}

	public DTSPropertyType[] getSubsetVersionPropertyTypes(int namespaceId) throws DTSException {
		return (DTSPropertyType[]) call("getSubsetVersionPropertyTypes", namespaceId);
	}

	public ContentVersion[] getVersions(int subsetId) throws DTSException {
		return (ContentVersion[]) call("getVersions", subsetId);
	}

	public boolean hasSubsetPermission(int subsetId, TSubsetPermission permission) {
		return (Boolean) callUnchecked("hasSubsetPermission", subsetId, permission);
	}

	public void saveSubsetExpression(int subsetId, TSubsetExpression expression) throws DTSException {
		call("saveSubsetExpression", subsetId, expression);
		subsetEvent(SubsetEvent.MODIFY, subsetId);
	}

	public boolean update(SubsetUpdate update) throws DTSException {
		Boolean r = (Boolean) call("update", update);
		if (r) subsetEvent(SubsetEvent.MODIFY, update.getSubsetId());
		return r;
	}

	public void addSubsetListener(SubsetListener listener) {
		listeners().addSubsetListener(listener);
	}

	public void removeSubsetListener(SubsetListener listener) {
		listeners().removeSubsetListener(listener);
	}

	public void fireSubsetEvent(SubsetEvent event) {
		listeners().fireSubset(event);
	}
}
