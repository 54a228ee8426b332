// Stand-in for the terminology server's client library (not available here): ClassQuery, Ontylog subsumption: sub-concepts and the is-a test.
package com.eltelor.dts.client.concept;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;

import standin.client.RemoteQuery;

/** ClassQuery; each call is answered by the stand-in server (standin.server.ClassQueryHandler). */
public class ClassQuery extends RemoteQuery {

	public ClassQuery(DTSQuery owner) {
		super(owner);
	}

	public DTSConcept[] getSubConcepts(OntylogConcept concept, ConceptAttributeSetDescriptor casd) throws DTSException {
		return (DTSConcept[]) call("getSubConcepts", concept, casd);
	}

	public boolean isSubConcept(OntylogConcept concept, OntylogConcept superConcept) throws DTSException {
		return (Boolean) call("isSubConcept", concept, superConcept);
	}
}
