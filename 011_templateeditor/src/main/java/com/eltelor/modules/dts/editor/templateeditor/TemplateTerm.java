/*
 * Loads a terminology term into an ordered list of template form elements and saves the edited
 * form back, deleting and re-reading it as needed. Element 0 always stands for the term itself,
 * optionally followed by code and id rows, then property and association rows whose subelements
 * hold qualifiers. saveTerm builds a detached Term from the form with buildNewTerm, validates it,
 * and adds or updates it on the server. It then applies each changed property or association row
 * separately and re-reads the term so element 0's start object reflects the stored state. loadTerm
 * does the reverse, inserting extra form rows when a term has several values of one type.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

class TemplateTerm {
	private static boolean DEBUG = false;
	/**
	 * Case-insensitive orderings by value or by the name of the term at the other end, so rows
	 * loaded by loadTerm appear alphabetically.
	 */
	static Comparator<DTSProperty> propComparator = new Comparator<DTSProperty>() {
		@Override
		public int compare(DTSProperty prop1, DTSProperty prop2) {
			return prop1.getValue().compareToIgnoreCase(prop2.getValue());
		}
	};

	static Comparator<TermAssociation> assnComparator = new Comparator<TermAssociation>() {
		@Override
		public int compare(TermAssociation assn1, TermAssociation assn2) {
			return assn1.getToTerm().getName()
					.compareToIgnoreCase(assn2.getToTerm().getName());
		}
	};

	static Comparator<TermAssociation> invComparator = new Comparator<TermAssociation>() {
		@Override
		public int compare(TermAssociation inv1, TermAssociation inv2) {
			return inv1.getFromTerm().getName()
					.compareToIgnoreCase(inv2.getFromTerm().getName());
		}
	};

	static Comparator<DTSQualifier> qualComparator = new Comparator<DTSQualifier>() {
		@Override
		public int compare(DTSQualifier qual1, DTSQualifier qual2) {
			return qual1.getValue().compareToIgnoreCase(qual2.getValue());
		}
	};

	/**
	 * A non-negative id selects lookup by id; otherwise the name must match exactly one term in
	 * the namespace. Zero or several matches, and any lookup exception, all yield null.
	 */
	static Term getTerm(String name, int id, int spaceId) {
		Term term;
		try {
			if (id >= 0) // use ID
			 {
				DTSQuery query = DTSAppManager.getQuery();
				term = query.getTermSearchQuery().findTermById(id, spaceId,
						TermAttributeSetDescriptor.ALL_ATTRIBUTES);
			} else // use name
			{
				DTSQuery query = DTSAppManager.getQuery();
				Term list[] = query.getTermSearchQuery().findTermsByName(name,
						spaceId, TermAttributeSetDescriptor.ALL_ATTRIBUTES);
				if (list.length == 0) {
					return null;
				} else if (list.length != 1) {
					return null;
				}
				term = list[0];
			}
		} catch (Exception e) {
			return null;
		}
		return term;
	}

	/**
	 * Returns an empty string on success, or an error message naming the term; the exception is
	 * printed, not rethrown.
	 */
	static String deleteTerm(ArrayList<FormElement> list) {
		Term term = (Term) list.get(0).getStartObject();
		try {
			DTSQuery query = DTSAppManager.getQuery();
			query.getTermQuery().deleteTerm(term);
		} catch (Exception e) {
			e.printStackTrace();
			return "Error deleting Term '" + term.getName() + "': "
					+ e.getMessage();
		}
		return "";
	}

	/**
	 * The original name and code are captured before buildNewTerm runs so an unchanged name and
	 * code can skip the term update entirely.
	 */
	static boolean saveTerm(ArrayList<FormElement> list) throws Exception {
		int i = 0;
		Term term = null;
		DTSQuery queryMgr = DTSAppManager.getQuery();
		String err;
		try {
			FormElement element = list.get(0);
			String ocode = "", oname = "";
			if (element.getStartObject() != null) {
				oname = ((Term) element.getStartObject()).getName();
				ocode = ((Term) element.getStartObject()).getCode();
			}
			int cid = TemplateKBUtils.getNamespaceId(element
					.getConceptNamespace());
			int uid = TemplateKBUtils
					.getNamespaceId(element.getUpdateNamespace());
			// The new term carries the form's properties and associations, and each row's new
			// object is set or cleared by buildNewTerm; the loop below reads those.
			term = buildNewTerm(list, cid);
			if (element.getValidator() != null) {
				if (!(err = element.getValidator().validateTerm(term))
						.equals("")) {
					// Even on a validation failure, element 0 is refreshed from the server before
					// the error is thrown.
					reloadTermObject(list, term);
					throw new Exception(err);
				}
			}
			if (element.getStartObject() == null) {
				term = queryMgr.getTermQuery().addTerm(term);
				element.setStartObject(term);
			} else if (term.getName().equals(oname)
					&& term.getCode().equals(ocode)) {
				term = (Term) element.getStartObject();
			} else {
				// After an update the term is fetched again by id so the attribute loop works on
				// the stored copy with all attributes.
				term = queryMgr.getTermQuery().updateTerm(
						(Term) element.getStartObject(), term);
				term = queryMgr.getTermQuery().findTermById(term.getId(),
						term.getNamespaceId(),
						TermAttributeSetDescriptor.ALL_ATTRIBUTES);
			}

			// Only rows whose type belongs to the update namespace and that ElementComparator
			// reports as modified are written; a null new object with a start object means delete,
			// a start object means update, otherwise add.
			for (i = 1; i < list.size(); i++) {
				element = list.get(i);
				if (element.getTypeObject().getNamespaceId() != uid) {
					continue;
				}
				if (!(ElementComparator.isModifiedTermElement(element))) {
					continue;
				}
				switch (element.getType()) {
				case AttributeObject.PROPERTY_TYPE: // property
					if (element.getStartObject() != null) {
						// The start property is swapped for the matching property in the current
						// term, by type and exact value, so delete and update act on that
						// instance; no match leaves it null and the row is added instead.
						element.setStartObject(findPropertyInTerm(term,
								(DTSProperty) element.getStartObject()));
					}
					if (element.getNewObject() == null) {
						if (element.getStartObject() != null) {
							queryMgr.getTermQuery().deleteProperty(term,
									(DTSProperty) element.getStartObject());
							element.setStartObject(null);
						}
					} else {
						DTSProperty prop = (DTSProperty) element.getNewObject();
						if (element.getStartObject() == null) {
							if (DEBUG) {
								System.out
										.println("TemplateConcept.adding property '"
												+ element.getTypeObject()
														.getName() + "'");
							}

							queryMgr.getTermQuery().addProperty(term, prop);
						} else {
							if (DEBUG) {
								System.out
										.println("TemplateConcept.updating property '"
												+ element.getTypeObject()
														.getName() + "'");
							}
							queryMgr.getTermQuery().updateProperty(
									term,
									(DTSProperty) element.getStartObject(),
									prop);
						}
						element.setStartObject(prop);
					}
					break;
				case AttributeObject.ASSOCIATION_TYPE: // association
				case AttributeObject.INV_ASSOCIATION_TYPE: // inverse association
					if (element.getNewObject() == null) {
						if (element.getStartObject() != null) {
							queryMgr.getAssociationQuery()
									.deleteTermAssociation(
											(TermAssociation) element
													.getStartObject());
							element.setStartObject(null);
						}
					} else {
						TermAssociation assn = (TermAssociation) element
								.getNewObject();
						if (element.getStartObject() == null) {
							// Type 32 is the forward association, whose from side is this term;
							// for inverse rows this term is the to side.
							if (element.getType() == 32) {
								assn.setFromTerm(term);
							} else {
								assn.setToTerm(term);
							}
							queryMgr.getAssociationQuery()
									.addTermAssociation(assn);
						} else {
							queryMgr.getAssociationQuery()
									.updateTermAssociation(
											(TermAssociation) element
													.getStartObject(), assn);
						}
						element.setStartObject(assn);
					}
					break;

				default:
					break;
				}
			}
			reloadTermObject(list, term);
			// element here is whatever the loop last assigned, so the last row's validator is
			// consulted, or element 0's when the list has one entry.
			if (element.getValidator() != null) {
				return element.getValidator().reviewTerm(
						(Term) list.get(0).getStartObject());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Before the term is built the error falls back to the raw name typed into element 0.
			String name = term == null ? list.get(0).getValue() : term
					.getName();
			throw new Exception("Error saving Term '" + name + "': "
					+ e.getMessage());
		}
		return false;
	}

	/**
	 * Returns the first property with the same type and a case-sensitive equal value, or null.
	 */
	private static DTSProperty findPropertyInTerm(Term term, DTSProperty prop) {
		DTSProperty[] props = term.getFetchedProperties();
		for (DTSProperty nprop : props) {
			if (nprop.getPropertyType().equals(prop.getPropertyType())) {
				if (nprop.getValue().equals(prop.getValue())) {
					return nprop;
				}
			}
		}
		return null;
	}

	/**
	 * Returns newline-prefixed messages for property values the form element refused, or an empty
	 * string.
	 */
	static String loadTerm(Term term, ArrayList<FormElement> list) {
		int i = 0;
		String errs = "";
		HashMap<String, String> attributeMap = new HashMap<String, String>(); // map defines used attributes
		for (i = 0; i < list.size(); i++) {
			FormElement element = list.get(i);
			// Only the first element with a given name is loaded. Later same-named elements are
			// the ones expandElementList made, and they are filled through the index walk instead,
			// or cleared here when the current term has fewer matching values.
			if (element.isHidden()) {
				continue;
			}
			if (attributeMap.containsKey(element.getName()
					)) {
				element.clear();
				continue;
			}
			attributeMap.put(element.getName(), null);
			element.clear();
			switch (element.getType()) {
			case 1: // term name
				element.setStartObject(term);
				element.setValue(term.getName());
				element.setValueId(term.getId());
				break;
			case 2: // term code
				element.setValue(term.getCode());
				break;
			case 4: // term id
				element.setValue(term.getId() + "");
				break;
			case 16: // property
				// Rows of other types are nulled in the sorted array and counted. For example,
				// five properties with three of this row's type give cnt 2, three rows are
				// ensured, and i advances three times.
				DTSProperty props[] = term.getFetchedProperties();
				Arrays.sort(props, propComparator);
				int cnt = 0, n;
				for (n = 0; n < props.length; n++) {
					if (!(props[n].getPropertyType())
							.equals(element.getTypeObject())) {
						props[n] = null;
						cnt++;
					}
				}
				if (cnt == props.length) {
					break;
				}
				// expandElementList guarantees enough consecutive rows of this type before the
				// walk writes into list.get(i++).
				expandElementList(list, i, props.length - cnt);
				for (n = 0; n < props.length; n++) {
					if (props[n] != null) {
						element = list.get(i++);
						element.setValue(props[n].getValue());
						// A value the element did not accept is reported and gets no start object,
						// so saveTerm treats the row as new; its qualifiers are still loaded.
						if (!(element.getValue()).equals(props[n].getValue())) {
							String err = "Improper value '" + props[n].getValue() + "' for '" + element.getName() + "'.";
							errs += "\n" + err;
							System.out.println("TemplateTerm:" + err);
						} else {
							element.setStartObject(props[n]);
						}
						loadQualifiers(list.get(i - 1).getSubelements(),
								props[n]);
					}
				}
				// Steps back one so the outer loop's increment lands on the first row after those
				// just filled.
				--i;
				break;
			case 32: // association
			case 64: // inverse association
				TermAssociation assns[];
				if (element.getType() == 32) {
					assns = term.getFetchedTermAssociations();
					Arrays.sort(assns, assnComparator);
				} else {
					assns = term.getFetchedInverseTermAssociations();
					Arrays.sort(assns, invComparator);
				}

				cnt = 0;
				for (n = 0; n < assns.length; n++) {
					if (!(assns[n].getAssociationType())
							.equals(element.getTypeObject())) {
						assns[n] = null;
						cnt++;
					}
				}
				if (cnt == assns.length) {
					break;
				}
				expandElementList(list, i, assns.length - cnt);
				for (n = 0; n < assns.length; n++) {
					if (assns[n] != null) {
						element = list.get(i++);
						element.setStartObject(assns[n]);
						if (element.getType() == 32) {
							element.setValue(makeQualifiedName(assns[n]
									.getToTerm(), element));
							element.setValueId(assns[n].getToTerm().getId());
						} else // local inverse
						{
							element.setValue(makeQualifiedName(assns[n]
									.getFromTerm(), element));
							element.setValueId(assns[n].getFromTerm().getId());
						}
						loadQualifiers(list.get(i - 1).getSubelements(),
								assns[n]);
					}
				}
				--i;
				break;
			default:
				break;
			}
		}
		return errs;
	}

	/**
	 * Fills qualifier subelements the same way loadTerm fills rows. Nothing happens when there are
	 * no qualifier rows or no qualifiers.
	 */
	private static void loadQualifiers(List<FormElement> qualList,
			com.eltelor.dts.client.attribute.QualifiedObject qobj) {
		DTSQualifier[] quals = qobj.getFetchedQualifiers();
		if (qualList.size() == 0 || quals.length == 0) {
			return;
		}
		int i = 0, cnt, n;
		FormElement element;
		for (i = 0; i < qualList.size(); i++) {
			QualifierType qtype = (QualifierType) qualList.get(i)
					.getTypeObject();
			// Each qualifier row refetches and re-sorts the qualifiers before nulling out the
			// other types.
			quals = qobj.getFetchedQualifiers();
			Arrays.sort(quals, qualComparator);
			cnt = 0;
			for (n = 0; n < quals.length; n++) {
				if (!quals[n].getQualifierType().equals(qtype)) {
					quals[n] = null;
					cnt++;
				}
			}
			if (cnt == quals.length) {
				continue;
			}
			expandElementList(qualList, i, quals.length - cnt);
			for (n = 0; n < quals.length; n++) {
				if (quals[n] != null) {
					element = qualList.get(i++);
					element.setValue(quals[n].getValue());
				}
			}
			// Same step-back as in loadTerm so the next qualifier type starts after the rows just
			// filled.
			--i;
		}
	}

	/**
	 * Counts the run of consecutive elements sharing idx's type object and inserts copies of the
	 * idx element at its end until the run holds cnt entries. For example, idx 4, cnt 3 and a run
	 * covering 4 and 5 insert one copy at 6; a run already that long adds nothing.
	 */
	private static void expandElementList(List<FormElement> list, int idx,
			int cnt) {
		if (cnt == 0) {
			return;
		}
		FormElement element = list.get(idx);
		DTSObject type = element.getTypeObject();
		int i;
		for (i = idx + 1; i < list.size(); i++) {
			if (!type.equals(list.get(i).getTypeObject())) {
				break;
			}
		}
		for (; i < idx + cnt; i++) {
			list.add(i, new FormElement(element));
		}
	}

	/**
	 * Sets element 0's start object to a fresh server copy by id. A negative id or a failed lookup
	 * leaves it null.
	 */
	private static void reloadTermObject(ArrayList<FormElement> list, Term term) {
		Term trm = null;
		FormElement element = list.get(0);
		try {
			if (term.getId() >= 0) {
				DTSQuery query = DTSAppManager.getQuery();
				trm = query.getTermSearchQuery().findTermById(term.getId(),
						term.getNamespaceId(),
						TermAttributeSetDescriptor.ALL_ATTRIBUTES);
			}
			element.setStartObject(trm);
		} catch (Exception e) {
			System.out.println("TemplateEditor.error loading Term '"
					+ term.getName() + ":" + term.getId() + "'");
			e.printStackTrace();
			element.setStartObject(null);
		}
	}

	/**
	 * For an existing term the stored id and code are kept and the form's code and id rows are
	 * skipped. For a new term with those rows, list 1 is the code and list 2 must parse as an
	 * integer id.
	 */
	private static Term buildNewTerm(ArrayList<FormElement> list, int nsid)
			throws Exception {
		int i = 1;
		Term term;
		FormElement element = list.get(0);
		String termname = element.getValue();
		if (element.getStartObject() != null) {
			term = (Term) element.getStartObject();
			term = new Term(termname, term.getId(), term.getCode(), nsid);
			if (hasCodeAndId(list)) {
				i += 2;
			}
		} else {
			if (hasCodeAndId(list)) {
				int tid;
				try {
					tid = Integer.parseInt(list.get(2).getValue());
				} catch (NumberFormatException nfe) {
					throw new Exception("Term Id must be an integer.");
				}
				term = new Term(termname, tid, list.get(1).getValue(), nsid);
				i += 2;
			} else {
				term = new Term(termname, nsid);
			}
		}

		for (; i < list.size(); i++) {
			element = list.get(i);
			// Clearing first means a row left empty keeps a null new object, which saveTerm reads
			// as a deletion of its start object.
			element.setNewObject(null);
			if (element.getValue().equals("")) {
				continue;
			}
			switch (element.getType()) {
			case 16: // property
				addProperty(term, element);
				break;
			case 32: // association
			case 64: // inverse association
				addAssociation(term, element);
				break;
			}
		}
		return term;
	}

	private static void addProperty(Term term, FormElement element) {
		DTSPropertyType ptype = (DTSPropertyType) element.getTypeObject();
		// The submitted value is passed through TemplateKBUtils.updateValue, and any difference
		// from the raw form text is logged.
		String value = TemplateKBUtils.updateValue(element.getValue());
		if (!value.equals(element.getValue())) {
			System.out.println("TemplateTerm.converted value='" + value + "'");
		}
		DTSProperty prop = new DTSProperty(ptype, value);

		// Qualifiers on the stored property whose types have no template row are carried over so
		// saving does not drop them; template qualifiers follow.
		if (element.getStartObject() != null) {
			copyExistingQualifiers(prop, element);
		}
		List<FormElement> qualifiers = element.getSubelements();
		for (int i = 0; i < qualifiers.size(); i++) {
			addPropertyQualifier(prop, qualifiers.get(i));
		}
		element.setNewObject(prop);
		term.addProperty(prop);
	}

	/**
	 * A stored qualifier is copied only when no subelement's attribute type equals its qualifier
	 * type.
	 */
	private static void copyExistingQualifiers(
			com.eltelor.dts.client.attribute.QualifiedObject qobj,
			FormElement element) {
		DTSQualifier oldQuals[] = ((com.eltelor.dts.client.attribute.QualifiedObject) element
				.getStartObject()).getFetchedQualifiers();
		List<FormElement> qualifiers = element.getSubelements();

		int i, j;
		for (i = 0; i < oldQuals.length; i++) {
			for (j = 0; j < qualifiers.size(); j++) {
				if (oldQuals[i].getQualifierType().equals(
						qualifiers.get(j).getAttribute().getTypeObject())) {
					break;
				}
			}
			if (j == qualifiers.size()) {
				qobj.addQualifier(oldQuals[i]); // non-template qualifier
			}
		}
	}

	/**
	 * Empty values after conversion add no qualifier.
	 */
	private static void addPropertyQualifier(DTSProperty prop, FormElement element) {
		String value = TemplateKBUtils.updateValue(element.getValue());
		if (value.equals("")) {
			return;
		}
		DTSQualifier qual = new DTSQualifier(
				(QualifierType) element.getTypeObject(), value);
		prop.addQualifier(qual);
	}

	private static void addAssociation(Term term, FormElement element) {
		AssociationType atype = (AssociationType) element.getTypeObject();
		TermAssociation assn;
		Term xTerm = getTermForValue(element.getValue(), element);
		// A value that resolves to no term is logged and leaves the row's new object null.
		if (xTerm != null) {
			if (element.getType() == 32) {
				assn = new TermAssociation(term, atype, xTerm);
				if (element.getStartObject() != null) {
					copyExistingQualifiers(assn, element);
				}
			} else {
				assn = new TermAssociation(xTerm, atype, term);
				if (element.getStartObject() != null) {
					copyExistingQualifiers(assn, element);
				}
			}
			List<FormElement> qualifiers = element.getSubelements();
			for (int i = 0; i < qualifiers.size(); i++) {
				addAssociationQualifier(assn, qualifiers.get(i));
			}
			element.setNewObject(assn);
			term.addTermAssociation(assn);
		} else {
			System.out.println("TemplateTerm: Null term: '" + element.getValue() + "'");
		}
	}

	private static void addAssociationQualifier(TermAssociation assn,
			FormElement element) {
		String value = TemplateKBUtils.updateValue(element.getValue());
		if (value.equals("")) {
			return;
		}
		DTSQualifier qual = new DTSQualifier(
				(QualifierType) element.getTypeObject(), value);
		assn.addQualifier(qual);
	}

	/**
	 * Code and id rows are recognised only by the second element being named "Term Code"; the id
	 * is then assumed to be at index 2.
	 */
	private static boolean hasCodeAndId(ArrayList<FormElement> list) {
		if (list.size() < 2) {
			return false;
		}
		if (list.get(1).getName().equals("Term Code")) {
			return true;
		}
		return false;
	}

	/**
	 * A name without a trailing bracket gets the concept namespace appended, so "Heart" becomes
	 * "Heart[" plus namespace plus "]" before lookup.
	 */
	private static Term getTermForValue(String name, FormElement element) {

		if (!name.endsWith("]")) {
			name += "[" + element.getConceptNamespace() + "]";
		}
		return (Term) QualifiedObject.getObjectForName(name, QualifiedObject.TERM);
	}

	/**
	 * Names in the row's concept namespace are shown bare; others get their namespace name in
	 * brackets, matching what getTermForValue accepts.
	 */
	private static String makeQualifiedName(DTSObject obj, FormElement element) {
		int id = TemplateKBUtils.getNamespaceId(element.getConceptNamespace());
		if (obj.getNamespaceId() == id) {
			return obj.getName();
		}
		return obj.getName() + "["
				+ TemplateKBUtils.getNamespaceName(obj.getNamespaceId()) + "]";

	}

}
