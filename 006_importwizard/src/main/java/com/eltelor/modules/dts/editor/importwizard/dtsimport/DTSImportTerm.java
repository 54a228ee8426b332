/*
 * Carries out the term-level writes of an import: creating, deleting, renaming and re-statusing
 * terms, adding, updating or deleting term properties and associations along with their
 * qualifiers, and creating new term property and association types. Every write goes through the
 * query object taken from DTSAppManager at construction. Outcomes are logged at level 1 through
 * the owning DTSImport, and any exception becomes a DTSImportException with a readable message.
 * Property and association edits are steered by a Mode (SET, CREATE, UPDATE, PDELETE), and
 * processQualifiers merges the existing item's qualifiers with the requested ones before each
 * write. Methods returning a Term hand back the stored or re-read term, which callers should use
 * from then on, since later calls inspect its fetched properties and associations.
 */
package com.eltelor.modules.dts.editor.importwizard.dtsimport;

import com.eltelor.apps.dts.editor.modules.DTSConceptTermInitializer;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.querymanager.ConfigurationManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.association.Purpose;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.PropertyValueSize;
import com.eltelor.dts.client.attribute.QualifiedObject;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Used by DTSImport to support specific term methods, such as creating properties
 * and associations
 */
public class DTSImportTerm {

	/**
	 * Owning import, used for log output and for turning a namespace name into a space id.
	 */
	private DTSImport importer;
	/**
	 * Resolved once in the constructor; term, association and search queries are all taken from
	 * it.
	 */
	private DTSQuery queryMgr;
	/**
	 * Id passed in as descId; given to the constructor of every property type and association type
	 * created here.
	 */
	private int id;
	/**
	 * Descriptor used whenever a term is re-read by id, so the returned term carries the
	 * attributes that later fetched-property and fetched-association lookups read.
	 */
	private TermAttributeSetDescriptor tasd;
	/**
	 * Marks an association type name as inverse; newAssociationType strips it and newPropertyType
	 * rejects names that start with it.
	 */
	private static final String INVERSE_PREFIX = "[Inv]";

	DTSImportTerm(DTSImport parent, int descId, TermAttributeSetDescriptor tasd) {
		this.importer = parent;
		this.id = descId;
		this.tasd = tasd;
		this.queryMgr = DTSAppManager.getQuery();
	}

	/**
	 * The name is read before the delete so the log and error messages can still use it; the stack
	 * trace is printed and only the name reaches the DTSImportException.
	 */
	void deleteTerm(Term term, String ns) throws DTSImportException {
		String name = term.getName();
		try {
			queryMgr.getTermQuery().deleteTerm(term);
			importer.log("Term '" + name + "[" + ns + "]' (ID='" + term.getId() + "', Code='" + term.getCode() + "') deleted.", 1);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DTSImportException("Unable to delete term '" + name + "'");
		}
	}

	/**
	 * Picks a Term constructor by which of code and id are present: neither gives name and space
	 * only, id only gives an empty code, code only gives id -1, both gives both. An empty id
	 * counts as absent, an empty code does not. Example: code "A1", id "" builds Term(name, -1,
	 * "A1", space). A non-numeric id makes parseInt throw, which surfaces as DTSImportException.
	 */
	Term addTerm(String name, String ns, String code, String id)throws DTSImportException {
		try {
			Term t;
			if ((code == null) && ((id == null) || id.equals(""))) {
				t = new Term(name, importer.getSpaceId(ns));
			} else if (code == null) {
				t = new Term(name, Integer.parseInt(id), "", importer.getSpaceId(ns));
			} else if ((id == null) || id.equals("")) {
				t = new Term(name, -1, code, importer.getSpaceId(ns));
			} else {
				t = new Term(name, Integer.parseInt(id), code, importer.getSpaceId(ns));
			}
			// A namespace-specific initializer, when configured, may replace the term and attach
			// properties and associations that are written below.
			DTSConceptTermInitializer initializer = ConfigurationManager.getInstance().getInitializer(t.getNamespaceId());
			if (initializer != null) {
				t = initializer.initializeTerm(t);
			}
			// Properties and associations are read from the initialized term t but written against
			// the stored term; each addProperty call returns the term the next call builds on.
			Term newTerm = queryMgr.getTermQuery().addTerm(t);
			DTSProperty[] props = t.getFetchedProperties();
			for (DTSProperty prop : props) {
				newTerm = queryMgr.getTermQuery().addProperty(newTerm, prop);
			}
			AssociationQuery assnQuery = queryMgr.getAssociationQuery();
			TermAssociation[] assns = t.getFetchedTermAssociations();
			for (TermAssociation assn : assns) {
				// Forward associations take the stored term as their source and inverse ones as
				// their target, so they point at the persisted term.
				assn.setFromTerm(newTerm);
				assnQuery.addTermAssociation(assn);
			}
			assns = t.getFetchedInverseTermAssociations();
			for (TermAssociation assn : assns) {
				assn.setToTerm(newTerm);
				assnQuery.addTermAssociation(assn);
			}
			importer.log("Term '" + name + "[" + ns + "]' (ID='" + newTerm.getId() + "', Code='" + newTerm.getCode() + "') created.", 1);
			return newTerm;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DTSImportException("Unable to create term '" + name + "'");
		}

	}

	/**
	 * Builds a copy with the new name but the same id, code and namespace, updates it over t, then
	 * re-reads it with tasd; t itself is not changed.
	 */
	Term rename(Term t, String newName) throws DTSImportException {
		Term newTerm;
		try {
			Term term = new Term(newName, t.getId(), t.getCode(), t.getNamespaceId());
			newTerm = queryMgr.getTermQuery().updateTerm(t, term);
			newTerm = queryMgr.getTermQuery().findTermById(newTerm.getId(), newTerm.getNamespaceId(), tasd);
			importer.log("Concept '" + t.getName() + "' renamed to '" + newName + "'.", 1);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DTSImportException("Error renaming term '" + t.getName() + "' to '" + newName + "'");
		}
		return newTerm;
	}

	/**
	 * The passed term is modified before the update and passed as both old and new value, so it
	 * already carries the new status even when the update then throws; the result is re-read with
	 * tasd.
	 */
	Term setStatus(Term t, ItemStatus status) throws DTSImportException {
		try {
			t.setStatus(status);
			t = queryMgr.getTermQuery().updateTerm(t, t);
			t = queryMgr.getTermQuery().findTermById(t.getId(), t.getNamespaceId(), tasd);
			importer.log("Status of Term '" + t.getName() + "' set to '" + status + "'.", 1);
			return t;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DTSImportException("Error setting status of Term '" + t.getName() + "' to '" + status + "'");
		}
	}

	/**
	 * UPDATE replaces every existing property of the type with the new value; PDELETE removes
	 * those of the type whose value matches; SET updates the qualifiers of an exact type-and-value
	 * match or adds one; CREATE always adds. UPDATE falls back to adding when the term has no
	 * property of the type.
	 */
	Term addProperty(Term t, DTSPropertyType type, String value, DTSImport.Mode mode, List<DTSQualifier> quals, List<DTSImport.Mode> qmodes) throws DTSImportException {
		boolean updated = false;
		boolean refresh = false;
		Term newTerm = t;
		try {
			// Marking PDELETE as handled up front keeps the create step below from running for
			// deletes.
			if (mode == DTSImport.Mode.PDELETE) {
				updated = true;
			}
			// SET and CREATE skip this scan, so only UPDATE and PDELETE inspect existing
			// properties of the type.
			if ((mode != DTSImport.Mode.SET) && (mode != DTSImport.Mode.CREATE)) {
				DTSProperty[] props = t.getFetchedProperties();
				for (int n = 0; n < props.length; n++) {
					if (props[n].getPropertyType().equals(type)) {
						// t is reassigned after each update so a further match is written against
						// the returned term, while the loop keeps iterating the array fetched
						// before the first update.
						if (mode == DTSImport.Mode.UPDATE) {
							DTSProperty newProp = new DTSProperty(type, value, true);
							int q = processQualifiers(props[n], newProp, quals, qmodes, t);
							t = queryMgr.getTermQuery().updateProperty(t, props[n], newProp);
							newTerm = t;
							if (q == 0) {
								importer.log("Property '" + type.getName() + "'='" + value + "' updated on Term '" + t.getName() + "'", 1);
							} else {
								importer.log("Property '" + type.getName() + "'='" + value + "' updated with " + q + " qualifiers on Term '" + t.getName() + "'", 1);
							}
							updated = true;
						} else if (props[n].getValue().equals(value)) {
							queryMgr.getTermQuery().deleteProperty(t, props[n]);
							importer.log("Property '" + type.getName() + "'='" + value + "' deleted from Term '" + t.getName() + "'", 1);
							refresh = true;
						}
					}
				}
			}
			if (!updated) {
				DTSProperty newProp = new DTSProperty(type, value, true);
				DTSProperty prop;
				// CREATE skips the lookup and adds even when an identical type-and-value pair
				// exists; SET and UPDATE reuse the match and only rewrite its qualifiers.
				if ((mode != DTSImport.Mode.CREATE) && (prop = containsProperty(t, newProp)) != null) {
					importer.log("Property '" + type.getName() + "'='" + value + "' found on Term '" + t.getName() + "'", 1);
					int q = processQualifiers(prop, newProp, quals, qmodes, t);
					newTerm = queryMgr.getTermQuery().updateProperty(t, prop, newProp);
					if (q == 0) {
						importer.log("Property '" + type.getName() + "'='" + value + "' updated on Term '" + t.getName() + "'", 1);
					} else {
						importer.log("Property '" + type.getName() + "'='" + value + "' updated with " + q + " qualifiers on Term '" + t.getName() + "'", 1);
					}
				} else {
					int q = processQualifiers(null, newProp, quals, qmodes, t);
					newTerm = queryMgr.getTermQuery().addProperty(t, newProp);
					if (q == 0) {
						importer.log("Property '" + type.getName() + "'='" + value + "' created on Term '" + t.getName() + "'", 1);
					} else {
						importer.log("Property '" + type.getName() + "'='" + value + "' created with " + q + " qualifiers on Term '" + t.getName() + "'", 1);
					}
				}
			}
			// Only a PDELETE deletion sets refresh.
			if (refresh) {
				newTerm = queryMgr.getTermSearchQuery().findTermById(t.getId(), t.getNamespaceId(), tasd);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// The message uses the mode's verb, the qualifier count when qualifiers were
			// requested, and "from" only for PDELETE.
			if (quals.size()==0) {
				throw new DTSImportException("Error " + getModeAction(mode) + " Property '" + type.getName() + "'='" + value + "' " + ((mode == DTSImport.Mode.PDELETE) ? "from" : "to") + " Term '" + t.getName() + "'");
			} else {
				throw new DTSImportException("Error " + getModeAction(mode) + " Property '" + type.getName() + "'='" + value + "' with " + quals.size() + " qualifiers" + ((mode == DTSImport.Mode.PDELETE) ? " from" : " to") + " Term '" + t.getName() + "'");
			}
		}
		// Falls back to the last term held in t when the query returned null.
		return (newTerm == null) ? t : newTerm;
	}

	/**
	 * Returns the first fetched property with equal type and equal value, or null if none matches.
	 */
	private DTSProperty containsProperty(Term t, DTSProperty prop) {

		DTSProperty[] props = t.getFetchedProperties();
		for (int n = 0; n < props.length; n++) {
			if (props[n].getPropertyType().equals(prop.getPropertyType()) && props[n].getValue().equals(prop.getValue())) {
				return props[n];
			}
		}
		return null;
	}

	/**
	 * Verb for error messages; a mode not listed gives an empty string.
	 */
	private String getModeAction(DTSImport.Mode mode) {
		switch(mode) {
			case SET:
				return "setting";
			case CREATE:
				return "creating";
			case UPDATE:
				return "updating";
			case PDELETE:
				return "deleting";
		}
		return "";
	}

	/**
	 * With inverse true, t is the target and toTerm the source. UPDATE replaces every association
	 * of the type on that side; PDELETE deletes the one joined to toTerm; CREATE deletes such an
	 * association too and then adds it again with only the requested qualifiers; SET updates an
	 * existing match or adds. t is always re-read at the end.
	 */
	Term addAssociation(Term t, AssociationType type, Term toTerm, boolean inverse, DTSImport.Mode mode, List<DTSQualifier> quals, List<DTSImport.Mode> qmodes) throws DTSImportException {
		boolean updated = false;
		try {
			if (mode == DTSImport.Mode.PDELETE) {
				updated = true;
			}
			// Unlike addProperty, CREATE also runs this scan, which is what lets it delete an
			// existing association to toTerm.
			if (mode != DTSImport.Mode.SET) {
				TermAssociation[] assns;
				if (inverse) {
					assns = t.getFetchedInverseTermAssociations();
				} else {
					assns = t.getFetchedTermAssociations();
				}
				for (int n = 0; n < assns.length; n++) {
					if (assns[n].getAssociationType().equals(type)) {
						// Each same-type association on this side is replaced by one joined to
						// toTerm, carrying the merged qualifiers.
						if (mode == DTSImport.Mode.UPDATE) {
							TermAssociation newAssn;
							if (inverse) {
								newAssn = new TermAssociation(toTerm, type, t);
							} else {
								newAssn = new TermAssociation(t, type, toTerm);
							}
							int q = processQualifiers(assns[n], newAssn, quals, qmodes, t);
							queryMgr.getAssociationQuery().updateTermAssociation(assns[n], newAssn);
							if (q == 0) {
								importer.log((inverse?"Inverse ":"") + "Association '" + type.getName() + "'='" + toTerm.getName() + "' updated on Term '" + t.getName() + "'", 1);
							} else {
								importer.log((inverse?"Inverse ":"") + "Association '" + type.getName() + "'='" + toTerm.getName() + "' updated with " + q + " qualifiers on Term '" + t.getName() + "'", 1);
							}
							updated = true;
						} else if (inverse?(assns[n].getFromTerm().equals(toTerm)):(assns[n].getToTerm().equals(toTerm))){
							queryMgr.getAssociationQuery().deleteTermAssociation(assns[n]);
							importer.log((inverse?"Inverse ":"") + "Association '" + type.getName() + "'='" + toTerm.getName() + "' deleted from Term '" + t.getName() + "'", 1);
						}
					}
				}
			}
			// Reached for SET, CREATE, and UPDATE when no association of the type exists on this
			// side.
			if (!updated) {
				TermAssociation newAssn;
				if (inverse) {
					newAssn = new TermAssociation(toTerm, type, t);
				} else {
					newAssn = new TermAssociation(t, type, toTerm);
				}
				TermAssociation assn;
				// Forward and inverse lookups read different fetched lists and compare the target
				// or the source term respectively.
				if ((mode != DTSImport.Mode.CREATE) && inverse && (assn = containsInverseAssociation(t, newAssn)) != null) {
					importer.log("Inverse Association '" + type.getName() + "'='" + toTerm.getName() + "' found on Term '" + t.getName() + "'", 1);
					int q = processQualifiers(assn, newAssn, quals, qmodes, t);
					queryMgr.getAssociationQuery().updateTermAssociation(assn, newAssn);
					if (q == 0) {
						importer.log("Inverse Association '" + type.getName() + "'='" + toTerm.getName() + "' updated on Term '" + t.getName() + "'", 1);
					} else {
						importer.log("Inverse Association '" + type.getName() + "'='" + toTerm.getName() + "' updated with " + q + " qualifiers on Term '" + t.getName() + "'", 1);
					}
				} else if ((mode != DTSImport.Mode.CREATE) && !inverse && (assn = containsAssociation(t, newAssn)) != null) {
					importer.log("Association '" + type.getName() + "'='" + toTerm.getName() + "' found on Term '" + t.getName() + "'", 1);
					int q = processQualifiers(assn, newAssn, quals, qmodes, t);
					queryMgr.getAssociationQuery().updateTermAssociation(assn, newAssn);
					if (q == 0) {
						importer.log("Association '" + type.getName() + "'='" + toTerm.getName() + "' updated on Term '" + t.getName() + "'", 1);
					} else {
						importer.log("Association '" + type.getName() + "'='" + toTerm.getName() + "' updated with " + q + " qualifiers on Term '" + t.getName() + "'", 1);
					}
				} else {
					// A null old item means only the requested qualifiers are attached.
					int q = processQualifiers(null, newAssn, quals, qmodes, t);
					queryMgr.getAssociationQuery().addTermAssociation(newAssn);
					if (q == 0) {
						importer.log((inverse?"Inverse ":"") + "Association '" + type.getName() + "'='" + toTerm.getName() + "' created on Term '" + t.getName() + "'", 1);
					} else {
						importer.log((inverse?"Inverse ":"") + "Association '" + type.getName() + "'='" + toTerm.getName() + "' created with " + q + " qualifier" + ((quals.size() == 1) ? "" : "s") + " on Term '" + t.getName() + "'", 1);
					}
				}
			}
			// Association writes return nothing used here, so the term is re-read to pick up the
			// change.
			return queryMgr.getTermQuery().findTermById(t.getId(), t.getNamespaceId(), tasd);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (quals.size()==0) {
			throw new DTSImportException("Error " + getModeAction(mode) + ((inverse)?" inverse":"")
					+ " Association '" + type.getName() + "'='" + toTerm.getName() + "'"
					+ ((mode == DTSImport.Mode.PDELETE) ? " from" : " to") + " Term '" + t.getName() + "'");
			} else {
				throw new DTSImportException("Error " + getModeAction(mode) + ((inverse)?" inverse":"")
						+ " Association '" + type.getName() + "'='" + toTerm.getName() + "' with " + quals.size()
						+ " qualifier" + ((quals.size()==1)?"":"s") + ((mode == DTSImport.Mode.PDELETE) ? " from" : " to") + " Term '" + t.getName() + "'");
			}
		}
	}

	/**
	 * First forward association with equal type and equal target term, or null.
	 */
	private TermAssociation containsAssociation(Term t, TermAssociation assn) {
		TermAssociation[] assns = t.getFetchedTermAssociations();
		for (int n = 0; n < assns.length; n++) {
			if (assns[n].getAssociationType().equals(assn.getAssociationType())
					&& assns[n].getToTerm().equals(assn.getToTerm())) {
				return assns[n];
			}
		}
		return null;
	}

	/**
	 * First inverse association with equal type and equal source term, or null.
	 */
	private TermAssociation containsInverseAssociation(Term t, TermAssociation assn) {
		TermAssociation[] assns = t.getFetchedInverseTermAssociations();
		for (int n = 0; n < assns.length; n++) {
			if (assns[n].getAssociationType().equals(assn.getAssociationType())
					&& assns[n].getFromTerm().equals(assn.getFromTerm())) {
				return assns[n];
			}
		}
		return null;
	}

	/**
	 * Starts from the old item's qualifiers (none when null) and applies each requested qualifier
	 * under the mode at the same index of qmodes, so qmodes must be at least as long as quals. The
	 * returned count covers the whole merged list: updating a property that has two qualifiers
	 * with none requested returns 2 and logs "with 2 qualifiers".
	 */
	private int processQualifiers(QualifiedObject oldItem, QualifiedObject newItem, List<DTSQualifier> quals, List<DTSImport.Mode> qmodes, Term t) {
		List<DTSQualifier> newQual = new ArrayList<DTSQualifier>();
		if (oldItem != null) {
			for (DTSQualifier q : oldItem.getFetchedQualifiers()) {
				newQual.add(q);
			}
		}
		for (int n=0; n<quals.size(); n++) {
			DTSQualifier qual = quals.get(n);
			boolean updated = false;
			// SET keeps an equal qualifier if one exists; otherwise it falls through to CREATE,
			// which appends even when an equal qualifier is already present.
			switch(qmodes.get(n)) {
				case SET:
					for (DTSQualifier q : newQual) {
						if (q.equals(qual)) {
							reportQual(qual, newItem, t, "found on");
							updated = true;
							break;
						}
					}
					if (updated) {
						break;
					}
					// not found: fall through and create it
				case CREATE:
					reportQual(qual, newItem, t, "created on");
					newQual.add(qual);
					break;
				case UPDATE:
					// Walking backwards keeps indexes valid while removing; every qualifier of the
					// same type is dropped before the new one is added.
					for (int i = newQual.size()-1; i >= 0; i--) {
						DTSQualifier q = newQual.get(i);
						if (q.getQualifierType().equals(qual.getQualifierType())) {
							newQual.remove(i);
						}
					}					reportQual(qual, newItem, t, "added to");
					newQual.add(qual);
					break;
				case PDELETE:
					// Removes every equal qualifier; nothing is logged when none matches.
					for (int i = newQual.size()-1; i >= 0; i--) {
						if (newQual.get(i).equals(qual)) {
							reportQual(qual, newItem, t, "removed from");
							newQual.remove(i);
						}
					}
			}
		}
		// Callers build newItem fresh for each write, so after this it holds exactly the merged
		// list.
		for (DTSQualifier qual : newQual) {
			newItem.addQualifier(qual);
		}
		return newQual.size();
	}

	/**
	 * Anything other than a DTSProperty is cast to TermAssociation; for an inverse association its
	 * target is t, so t's name appears as the association value.
	 */
	private void reportQual(DTSQualifier qual, QualifiedObject item, Term t, String action) {
		String itemName;
		if (item instanceof DTSProperty) {
			itemName = " Property '" + ((DTSProperty)item).getPropertyType().getName()
				+ "'='" + ((DTSProperty)item).getValue() + "'";
		} else {
			itemName = " Association '" + ((TermAssociation)item).getAssociationType().getName()
				+ "'='" + ((TermAssociation)item).getToTerm().getName() + "'";
		}
		importer.log("Qualifier '" + qual.getQualifierType().getName() + "'='" + qual.getValue() + "' "
		+ action + itemName + " on Term '" + t.getName() + "'", 1);

	}
	/**
	 * Rejects names with the inverse prefix, then stores an indexable term property type under id
	 * and returns the stored instance; the cause of a failure is not carried into the exception.
	 */
	DTSPropertyType newPropertyType(String type) throws DTSImportException {
		DTSPropertyType pt;
		if (type.startsWith(INVERSE_PREFIX)) {
			throw new DTSImportException("Improper Property Type name '" + type + "'");
		}
		try {
			pt = new DTSPropertyType(type, id, PropertyValueSize.INDEXABLE, ModifiesItemType.TERM, false);
			pt = queryMgr.getTermQuery().addPropertyType(pt);
			importer.log("Term Property Type '" + type + "' created", 1);
		} catch (Exception ex) {

			throw new DTSImportException("Error creating Term Property Type '" + type + "'");
		}
		return pt;
	}

	/**
	 * Example: "[Inv]broader" creates an arbitrary-purpose term-to-term type named "broader" and
	 * returns it with inverse true. The returned import-wizard QualifiedObject is a different
	 * class from the attribute QualifiedObject imported above.
	 */
	com.eltelor.modules.dts.editor.importwizard.QualifiedObject newAssociationType(String assnTypeName) throws DTSImportException {
		AssociationType type;
		boolean inverse = false;
		if (assnTypeName.startsWith(INVERSE_PREFIX)) {
			inverse = true;
			assnTypeName = assnTypeName.substring(INVERSE_PREFIX.length());
		}
		try {
			type = new AssociationType(assnTypeName, id, ItemsConnected.TERMS, Purpose.ARBITRARY, "");
			type = queryMgr.getAssociationQuery().addAssociationType(type);
			importer.log("Term Association Type '" + assnTypeName + "' created", 1);
		} catch (Exception ex) {
			throw new DTSImportException("Error creating Term Association Type '" + assnTypeName + "'");
		}
		return new com.eltelor.modules.dts.editor.importwizard.QualifiedObject(type, inverse);
	}

	/**
	 * Copies the old item's qualifiers onto the new item, skipping those of the excluded qualifier
	 * type.
	 */
	private void fillQualifiers(QualifiedObject oldItem, QualifiedObject newItem, QualifierType exclude) {
		DTSQualifier[] quals = oldItem.getFetchedQualifiers();
		for (int n = 0; n < quals.length; n++) {
			if (!quals[n].getQualifierType().equals(exclude)) {
				newItem.addQualifier(quals[n]);
			}
		}
	}

}
