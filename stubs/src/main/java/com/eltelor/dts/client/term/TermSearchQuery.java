// Stand-in for the terminology server's client library (not available here): TermSearchQuery, term searches by id, code, name and attribute values.
package com.eltelor.dts.client.term;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.QualifierType;

import standin.client.RemoteQuery;

/** TermSearchQuery; each call is answered by the stand-in server (standin.server.TermSearchQueryHandler). */
public class TermSearchQuery extends RemoteQuery {

	public TermSearchQuery(DTSQuery owner) {
		super(owner);
	}

	public Term findTermByCode(String code, int namespaceId, TermAttributeSetDescriptor tasd) throws DTSException {
		return (Term) call("findTermByCode", code, namespaceId, tasd);
	}

	public Term findTermById(int id, int namespaceId, TermAttributeSetDescriptor tasd) throws DTSException {
		return (Term) call("findTermById", id, namespaceId, tasd);
	}

	public Term[] findTermsByName(String name, int namespaceId, TermAttributeSetDescriptor tasd) throws DTSException {
		return (Term[]) call("findTermsByName", name, namespaceId, tasd);
	}

	public Term[] findTermsWithInverseSynonymMatching(AssociationType associationType, String pattern, TermSearchOptions options) throws DTSException {
		return (Term[]) call("findTermsWithInverseSynonymMatching", associationType, pattern, options);
	}

	public Term[] findTermsWithInverseTermAssociationMatching(AssociationType associationType, String pattern, TermSearchOptions options) throws DTSException {
		return (Term[]) call("findTermsWithInverseTermAssociationMatching", associationType, pattern, options);
	}

	public Term[] findTermsWithNameMatching(String pattern, TermSearchOptions options) throws DTSException {
		return (Term[]) call("findTermsWithNameMatching", pattern, options);
	}

	public Term[] findTermsWithPropertyMatching(DTSPropertyType propertyType, String pattern, TermSearchOptions options) throws DTSException {
		return (Term[]) call("findTermsWithPropertyMatching", propertyType, pattern, options);
	}

	public Term[] findTermsWithPropertyQualifierMatching(DTSPropertyType propertyType, QualifierType qualifierType, String pattern, TermSearchOptions options) throws DTSException {
		return (Term[]) call("findTermsWithPropertyQualifierMatching", propertyType, qualifierType, pattern, options);
	}

	public Term[] findTermsWithTermAssociationMatching(AssociationType associationType, String pattern, TermSearchOptions options) throws DTSException {
		return (Term[]) call("findTermsWithTermAssociationMatching", associationType, pattern, options);
	}

	public QualifierType[] getTermPropertyQualifierTypes(int namespaceId) throws DTSException {
		return (QualifierType[]) call("getTermPropertyQualifierTypes", namespaceId);
	}

	public DTSPropertyType[] getTermPropertyTypes(int namespaceId) throws DTSException {
		return (DTSPropertyType[]) call("getTermPropertyTypes", namespaceId);
	}
}
