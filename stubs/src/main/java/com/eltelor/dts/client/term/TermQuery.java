// Stand-in for the terminology server's client library (not available here): TermQuery, terms and their properties.
package com.eltelor.dts.client.term;

import com.eltelor.dts.client.DTSException;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.events.TermEvent;
import com.eltelor.dts.client.events.TermListener;

import standin.client.RemoteQuery;

/** TermQuery; each call is answered by the stand-in server (standin.server.TermQueryHandler). */
public class TermQuery extends RemoteQuery {

	public TermQuery(DTSQuery owner) {
		super(owner);
	}

	public Term addProperty(Term term, DTSProperty property) throws DTSException {
		Term r = (Term) call("addProperty", term, property);
		termEvent(TermEvent.TERM_UPDATED, r);
		return r;
	}

	public DTSPropertyType addPropertyType(DTSPropertyType propertyType) throws DTSException {
		return (DTSPropertyType) call("addPropertyType", propertyType);
	}

	public Term addTerm(Term term) throws DTSException {
		Term r = (Term) call("addTerm", term);
		termEvent(TermEvent.TERM_ADDED, r);
		return r;
	}

	public Term deleteProperty(Term term, DTSProperty property) throws DTSException {
		Term r = (Term) call("deleteProperty", term, property);
		termEvent(TermEvent.TERM_UPDATED, r);
		return r;
	}

	public void deleteTerm(Term term) throws DTSException {
		call("deleteTerm", term);
		termEvent(TermEvent.TERM_DELETED, term);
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

	public DTSPropertyType[] getAllTermPropertyTypes() throws DTSException {
		return (DTSPropertyType[]) call("getAllTermPropertyTypes");
	}

	public DTSPropertyType[] getTermPropertyTypes(int namespaceId) throws DTSException {
		return (DTSPropertyType[]) call("getTermPropertyTypes", namespaceId);
	}

	public Term updateProperty(Term term, DTSProperty oldProperty, DTSProperty newProperty) throws DTSException {
		Term r = (Term) call("updateProperty", term, oldProperty, newProperty);
		termEvent(TermEvent.TERM_UPDATED, r);
		return r;
	}

	public Term updateTerm(Term oldTerm, Term newTerm) throws DTSException {
		Term r = (Term) call("updateTerm", oldTerm, newTerm);
		termEvent(TermEvent.TERM_UPDATED, r);
		return r;
	}

	public void addTermListener(TermListener listener) {
		listeners().addTermListener(listener);
	}

	public void fireTermAction(TermEvent event) {
		listeners().fireTerm(event);
	}
}
