/*
 * Applies import changes to concepts on the terminology server through the query objects from
 * DTSAppManager: it creates, deletes, renames and sets the status of concepts, and adds, updates
 * or deletes their properties, synonyms, associations, defining concepts and defining roles. It
 * can also create new property, synonym and association types. The package-level methods wrap
 * their server calls in try blocks, log each change through the owning DTSImport at level 1, and
 * turn a failed call into a DTSImportException after printing the stack trace. Most attribute
 * methods take a DTSImport.Mode: SET and CREATE skip the scan of existing attributes, UPDATE
 * replaces attributes of the same type, and PDELETE removes matching ones and skips the add step.
 * Several methods then reload the concept by id and namespace, so callers should carry on with the
 * returned concept rather than the one they passed in.
 */
package com.eltelor.modules.dts.editor.importwizard.dtsimport;

import com.eltelor.apps.dts.editor.modules.DTSConceptTermInitializer;
import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.beans.dts.querymanager.ConfigurationManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.ItemsConnected;
import com.eltelor.dts.client.association.Purpose;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.ModifiesItemType;
import com.eltelor.dts.client.attribute.PropertyValueSize;
import com.eltelor.dts.client.attribute.QualifiedObject;
import com.eltelor.dts.client.attribute.RoleModifier;
import com.eltelor.dts.client.common.ItemStatus;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.term.Term;

import java.util.ArrayList;
import java.util.List;

public class OldDTSImportConcept {
    /**
     * Marks an association type name as inverse; newAssociationType strips it, while the property
     * and synonym type factories reject names that start with it.
     */
    private static final String INVERSE_PREFIX = "[Inv]";

    /**
     * Owner of this helper, used for logging, namespace lookups and the Ontylog-namespace test.
     */
    private DTSImport importer;
    private DTSQuery queryMgr;
    /**
     * Passed unchanged as the second constructor argument of new Terms and of new property,
     * synonym and association types.
     */
    private int id;
    /**
     * Attribute descriptor used whenever a concept is updated or reloaded by id, so it decides
     * which attributes the returned concepts carry.
     */
    private ConceptAttributeSetDescriptor casd;

    /**
     * The query manager is fetched once here and reused by every call on this instance.
     */
    OldDTSImportConcept(DTSImport parent, int id, ConceptAttributeSetDescriptor casd) {
	importer = parent;
	this.id = id;
	this.casd = casd;
	queryMgr = DTSAppManager.getQuery();
    }

    /**
     * The name is read before the delete so that it is still available for the log and error
     * messages.
     */
    void deleteConcept(DTSConcept con, String space) throws DTSImportException {
	String name = con.getName();
	try {
	    queryMgr.getThesaurusQuery().deleteConcept(con);
	    importer.log("Concept '" + name + "[" + space + "]' deleted.", 1);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new DTSImportException("Unable to delete concept '" + name + "'");
	}
    }

    /**
     * Creation takes place in two phases: first the bare concept is added on the server, then the
     * attributes the namespace initializer put on the local concept are copied to the server copy
     * one at a time. In the non-Ontylog path a null code and a null or empty id pick the
     * constructor. For example, a null code with id "12" gives DTSConcept(name, 12, "", spaceId).
     */
    DTSConcept addConcept(String name, String space, String code, String id) throws DTSImportException {
	try {
	    DTSConcept con, newCon;
	    boolean ontylog = importer.isOntylogExtNamespace(space);
	    if (ontylog) {
		// A missing id becomes -1 for Ontylog concepts; an empty id string fails in parseInt, and
		// the catch reports it as an inability to create the concept.
		if (id == null)
		    id = "-1";
		con = new OntylogConcept(name, Integer.parseInt(id), code, importer.getSpaceId(space));
		con = initializeConcept(con);
		newCon = queryMgr.getOntylogExtConceptQuery().addConcept(con);
		// The new concept is first marked primitive; the primitive flag chosen by the initializer
		// is only applied once all attributes have been added.
		queryMgr.getOntylogExtConceptQuery().updatePrimitive((OntylogConcept) newCon, true);
		// reload the new concept with all of its attributes
		newCon = queryMgr.getDTSConceptQuery().findConceptById(newCon.getId(), newCon.getNamespaceId(),
			ConceptAttributeSetDescriptor.ALL_ATTRIBUTES);
	    } else {
		if (code == null && (id == null || id.equals("")))
		    con = new DTSConcept(name, importer.getSpaceId(space));
		else {
		    if (code == null)
			con = new DTSConcept(name, Integer.parseInt(id), "", importer.getSpaceId(space));
		    else if (id == null || id.equals(""))
			con = new DTSConcept(name, code, importer.getSpaceId(space));
		    else
			con = new DTSConcept(name, Integer.parseInt(id), code, importer.getSpaceId(space));
		}
		con = initializeConcept(con);
		newCon = queryMgr.getThesaurusQuery().addConcept(con);
	    }
	    // attributes set up by the initializer are added to the new concept one by one
	    Synonym[] syns = con.getFetchedSynonyms();
	    for (Synonym syn : syns) {
		syn.setConcept(newCon);
		queryMgr.getDTSConceptQuery().addSynonym(syn);
	    }
	    DTSProperty[] props = con.getFetchedProperties();
	    for (DTSProperty prop : props) {
		// addProperty returns the updated concept, so newCon is reassigned and the next call works
		// on the latest version.
		newCon = queryMgr.getDTSConceptQuery().addProperty(newCon, prop);
	    }
	    AssociationQuery assnQuery = queryMgr.getAssociationQuery();
	    ConceptAssociation[] assns = con.getFetchedConceptAssociations();
	    for (ConceptAssociation assn : assns) {
		// Forward associations are re-pointed to start at the new concept. Inverse ones are
		// re-pointed to end at it, so each keeps its other endpoint.
		assn.setFromConcept(newCon);
		assnQuery.addConceptAssociation(assn);
	    }
	    assns = con.getFetchedInverseConceptAssociations();
	    for (ConceptAssociation assn : assns) {
		assn.setToConcept(newCon);
		assnQuery.addConceptAssociation(assn);
	    }
	    // The defining concepts and roles exist only on OntylogConcept, so the casts rely on the
	    // ontylog flag that chose the constructor above.
	    if (ontylog) {
		queryMgr.getOntylogExtConceptQuery().updatePrimitive((OntylogConcept) newCon,
			((OntylogConcept) con).getFetchedPrimitive());
		OntylogConcept[] defs = ((OntylogConcept) con).getFetchedDefiningConcepts();
		for (OntylogConcept def : defs) {
		    queryMgr.getOntylogExtConceptQuery().addDefiningConcept((OntylogConcept) newCon, def);
		}
		DTSRole[] roles = ((OntylogConcept) con).getFetchedDefiningRoles();
		for (DTSRole role : roles) {
		    queryMgr.getOntylogExtConceptQuery().addDefiningRole((OntylogConcept) newCon, role);
		}
	    }
	    importer.log((ontylog ? "Ontylog " : "") + "Concept '" + name + "[" + space + "]' created.", 1);
	    return newCon;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new DTSImportException("Unable to create concept '" + name + "'");
	}
    }

    /**
     * The initializer is looked up by the concept's namespace id. Without one the concept comes
     * back unchanged; with one its result replaces it, and it may be a different object.
     */
    private DTSConcept initializeConcept(DTSConcept con) throws Exception {
	DTSConceptTermInitializer initializer = ConfigurationManager.getInstance().getInitializer(
		con.getNamespaceId());
	if (initializer != null) {
	    con = initializer.initializeConcept(con);
	}
	return con;
    }

    /**
     * Builds a replacement carrying the new name and the old id, code and namespace, so the server
     * update changes only the name.
     */
    DTSConcept rename(DTSConcept con, String name) throws DTSImportException {
	try {
	    DTSConcept newCon = new DTSConcept(name, con.getId(), con.getCode(), con.getNamespaceId());
	    newCon = queryMgr.getThesaurusQuery().updateConcept(con, newCon, casd);
	    importer.log("Concept '" + con.getName() + "' renamed to '" + name + "'.", 1);
	    return newCon;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new DTSImportException("Error renaming concept '" + con.getName() + "' to '" + name + "'");
	}
    }

    /**
     * The passed concept is changed in place before the update, so the caller's object keeps the
     * new status even if the server call fails.
     */
    DTSConcept setStatus(DTSConcept con, ItemStatus status) throws DTSImportException {
	try {
	    con.setStatus(status);
	    con = queryMgr.getThesaurusQuery().updateConcept(con, con, casd);
	    importer.log("Status of Concept '" + con.getName() + "' set to '" + status + "'.", 1);
	    return con;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new DTSImportException("Error setting status of Concept '" + con.getName() + "' to '" + status + "'");
	}
    }

    /**
     * Applies a single property value under the given mode. UPDATE replaces every existing
     * property of this type with the new value and merged qualifiers. In the other scanning modes,
     * such as PDELETE, properties of this type whose value equals val are deleted. PDELETE then
     * stops; otherwise the value is added, or it is merged into an existing property with the same
     * type and value. qualList and qmodeList are parallel lists, one mode per qualifier.
     */
    DTSConcept addProperty(DTSConcept con, DTSPropertyType type, String val, DTSImport.Mode mode,
	    List<DTSQualifier> qualList, List<DTSImport.Mode> qmodeList) throws DTSImportException {
	int n = 0;
	DTSConcept newCon = con;
	DTSProperty prop;
	boolean updated = false;
	boolean refresh = false;
	try {
	    // Starting with updated set for PDELETE stops the add step below, so PDELETE only ever
	    // deletes.
	    updated = (mode == DTSImport.Mode.PDELETE);
	    if ((mode != DTSImport.Mode.SET) && (mode != DTSImport.Mode.CREATE)) {
		DTSProperty[] props = con.getFetchedProperties();
		for (int i = 0; i < props.length; i++) {
		    // Every property of the matching type is visited, so with several of them UPDATE
		    // rewrites each one and the delete branch removes each one whose value matches.
		    if (props[i].getPropertyType().equals(type)) {
			if (mode == DTSImport.Mode.UPDATE) {
			    DTSProperty newProp = new DTSProperty(type, val, true);
			    n = processQualifiers(props[i], newProp, qualList, qmodeList);
			    System.out.println("updating a property: oldProp has "
				    + props[i].getFetchedQualifiers().length + " qualifiers, newProp has "
				    + newProp.getFetchedQualifiers().length + " qualifiers");
			    newCon = queryMgr.getThesaurusQuery().updateProperty(con, props[i], newProp);
			    if (qualList.size() == 0)
				importer.log("Property " + type.getName() + "='" + val + "' updated on '" + con.getName()
					+ "'", 1);
			    else
				importer.log("Property " + type.getName() + "='" + val + "' updated with " + n
					+ " qualifiers on '" + con.getName() + "'", 1);
			    updated = true;
			} else if (props[i].getValue().equals(val)) {
			    queryMgr.getThesaurusQuery().deleteProperty(con, props[i]);
			    importer.log("Property " + type.getName() + "='" + val + "' deleted from '" + con.getName()
				    + "'", 1);
			    // Deleting gives no updated concept back, so a reload is requested after the loop.
			    refresh = true;
			}
		    }
		}
	    }
	    if (!updated) {
		DTSProperty newProp = new DTSProperty(type, val, true);
		// a property with the same type and value is updated instead of added again
		if ((mode != DTSImport.Mode.CREATE) && (prop = containsProperty(con, newProp)) != null) {
		    importer.log("Property " + type.getName() + "='" + val + "' found on '" + con.getName() + "'", 1);
		    n = processQualifiers(prop, newProp, qualList, qmodeList);
		    newCon = queryMgr.getSearchQuery().updateProperty(con, prop, newProp);
		    importer.log("Property " + type.getName() + "='" + val + "' updated with " + n
			    + " qualifiers on '" + con.getName() + "'", 1);
		} else {
		    // With no old property, only qualifiers in SET, CREATE or UPDATE mode are attached,
		    // and the count returned is 0.
		    n = processQualifiers(null, newProp, qualList, qmodeList);
		    newCon = queryMgr.getNavQuery().addProperty(con, newProp);
		    if (n == 0)
			importer.log("Property " + type.getName() + "='" + val + "' created on '" + con.getName() + "'",
				1);
		    else
			importer.log("Property " + type.getName() + "='" + val + "' with "
				+ "' created with " + n + " qualifiers on '" + con.getName() + "'",
				1);
		}
	    }
	    // Only the delete branch sets refresh; the update and add calls already return a concept.
	    if (refresh)
		newCon = queryMgr.getSearchQuery().findConceptById(con.getId(), con.getNamespaceId(), casd);
	} catch (Exception e) {
	    e.printStackTrace();
	    if (qualList.size() == 0)
		throw new DTSImportException("Error " + getModeAction(mode) + " property " + type.getName() + "='" + val
			+ "' " + (mode == DTSImport.Mode.PDELETE ? "from" : "to") + " '" + con.getName() + "'");
	    throw new DTSImportException("Error " + getModeAction(mode) + " property " + type.getName() + "='" + val
		    + "' with " + con.getName() + "'");
	}
	// Falls back to the input concept when the server returns no concept.
	return newCon == null ? con : newCon;
    }

    /**
     * Matches on property type and value together; the first match wins, and null means no match.
     */
    private DTSProperty containsProperty(DTSConcept con, DTSProperty prop) {
	DTSProperty[] props = con.getFetchedProperties();
	for (int i = 0; i < props.length; i++) {
	    if (props[i].getPropertyType().equals(prop.getPropertyType()) && props[i].getValue().equals(prop.getValue()))
		return props[i];
	}
	return null;
    }

    /**
     * Gerund used in error messages; any mode outside these four gives an empty string.
     */
    private String getModeAction(DTSImport.Mode mode) {
	switch (mode) {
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
     * Same mode handling as addProperty, applied to the concept associations of con, with one
     * qualifier mode for the whole list. With inverse set, the association runs from toCon to con
     * and is looked up among the inverse associations of con.
     */
    DTSConcept addAssociation(DTSConcept con, AssociationType type, DTSConcept toCon, boolean inverse,
	    DTSImport.Mode mode, List<DTSQualifier> qualList, DTSImport.Mode qmode) throws DTSImportException {
	ConceptAssociation assn, newAssn;
	DTSQualifier qual = null;
	boolean updated = false;
	try {
	    if (inverse) {
		newAssn = new ConceptAssociation(toCon, type, con);
	    } else {
		newAssn = new ConceptAssociation(con, type, toCon);
	    }
	    // Every qualifier is attached to the new association unless qmode is PDELETE, and qual
	    // ends up holding the last one. It stays null when the list is empty, which chooses the
	    // shorter log and error messages.
	    for (DTSQualifier q : qualList) {
		qual = q;
		if (qmode != DTSImport.Mode.PDELETE)
		    newAssn.addQualifier(qual);
	    }
	    updated = (mode == DTSImport.Mode.PDELETE);
	    if ((mode != DTSImport.Mode.SET) && (mode != DTSImport.Mode.CREATE)) {
		ConceptAssociation[] assns;
		if (inverse)
		    assns = con.getFetchedInverseConceptAssociations();
		else
		    assns = con.getFetchedConceptAssociations();
		// UPDATE replaces every association of this type, whatever its other endpoint, with
		// newAssn.
		for (int i = 0; i < assns.length; i++) {
		    if (assns[i].getAssociationType().equals(type)) {
			if (mode == DTSImport.Mode.UPDATE) {
			    queryMgr.getAssociationQuery().updateConceptAssociation(assns[i], newAssn);
			    if ((qual != null) && (qmode != DTSImport.Mode.PDELETE)) {
				importer.log((inverse ? "Inverse " : "") + "Association " + type.getName() + "='"
					+ toCon.getName() + "' with " + qual.getQualifierType().getName() + "='"
					+ qual.getValue() + "' updated on '" + con.getName() + "'",
					1);
			    } else {
				importer.log((inverse ? "Inverse " : "") + "Association " + type.getName() + "='"
					+ toCon.getName() + "' updated on '" + con.getName() + "'",
					1);
			    }
			    updated = true;
			} else if (inverse && assns[i].getFromConcept().equals(toCon) || !inverse
				&& assns[i].getToConcept().equals(toCon)) {
			    queryMgr.getAssociationQuery().deleteConceptAssociation(assns[i]);
			    importer.log((inverse ? "Inverse " : "") + "Association " + type.getName() + "='"
				    + toCon.getName() + "' deleted from '" + con.getName() + "'", 1);
			}
		    }
		}
	    }
	    if (!updated) {
		// an existing association with the same type and concept is reused instead of added again
		if (inverse && (assn = containsInverseAssociation(con, newAssn)) != null) {
		    importer.log("Inverse Association " + type.getName() + "='" + toCon.getName() + "' found on '"
			    + con.getName() + "'", 1);
		    if (qual != null) {
			if (qmode != DTSImport.Mode.SET) {
			    queryMgr.getAssociationQuery().updateConceptAssociation(assn, newAssn);
			    if (qmode == DTSImport.Mode.PDELETE) {
				importer.log("Inverse Association " + type.getName() + "='" + toCon.getName() + "' on '"
					+ con.getName() + "' updated", 1);
			    } else {
				importer.log("Inverse Association " + type.getName() + "='" + toCon.getName() + "' on '"
					+ con.getName() + "' updated with " + qual.getQualifierType().getName() + "='"
					+ qual.getValue() + "'", 1);
			    }
			} else {
			    if (!assn.containsQualifier(qual)) { // avoid adding a duplicate qualifier
				queryMgr.getAssociationQuery().updateConceptAssociation(assn, newAssn);
				importer.log("Inverse Association " + type.getName() + "='" + toCon.getName() + "' on '"
					+ con.getName() + "' updated with " + qual.getQualifierType().getName() + "='"
					+ qual.getValue() + "'", 1);
			    }
			}
		    }
		} else if (!inverse && (assn = containsAssociation(con, newAssn)) != null) {
		    importer.log("Association " + type.getName() + "='" + toCon.getName() + "' found on '"
			    + con.getName() + "'", 1);
		    if (qual != null) {
			if (qmode != DTSImport.Mode.SET) {
			    queryMgr.getAssociationQuery().updateConceptAssociation(assn, newAssn);
			    if (qmode == DTSImport.Mode.PDELETE) {
				importer.log("Association " + type.getName() + "='" + toCon.getName() + "' on '"
					+ con.getName() + "' updated", 1);
			    } else {
				importer.log("Association " + type.getName() + "='" + toCon.getName() + "' on '"
					+ con.getName() + "' updated with " + qual.getQualifierType().getName() + "='"
					+ qual.getValue() + "'", 1);
			    }
			} else {
			    if (!assn.containsQualifier(qual)) { // avoid adding a duplicate qualifier
				queryMgr.getAssociationQuery().updateConceptAssociation(assn, newAssn);
				importer.log("Association " + type.getName() + "='" + toCon.getName() + "' on '"
					+ con.getName() + "' updated with " + qual.getQualifierType().getName() + "='"
					+ qual.getValue() + "'", 1);
			    }
			}
		    }
		} else {
		    // No matching association exists, so newAssn is added with whatever qualifiers were
		    // attached above.
		    queryMgr.getAssociationQuery().addConceptAssociation(newAssn);
		    if ((qual != null) && (qmode != DTSImport.Mode.PDELETE)) {
			importer.log((inverse ? "Inverse " : "") + "Association " + type.getName() + "='"
				+ toCon.getName() + "' with " + qual.getQualifierType().getName() + "='"
				+ qual.getValue() + "' added to '" + con.getName() + "'", 1);
		    } else {
			importer.log((inverse ? "Inverse " : "") + "Association " + type.getName() + "='"
				+ toCon.getName() + "' added to '" + con.getName() + "'", 1);
		    }
		}
	    }
	    // The concept is reloaded so the caller sees the association changes made on the server.
	    return queryMgr.getSearchQuery().findConceptById(
		    con.getId(), con.getNamespaceId(), casd);
	} catch (Exception e) {
	    e.printStackTrace();
	    if (qual == null)
		throw new DTSImportException("Error " + getModeAction(mode) + (inverse ? " inverse" : "")
			+ " association " + type.getName() + "='" + toCon.getName() + "' "
			+ (mode == DTSImport.Mode.PDELETE ? "from" : "to") + " '" + con.getName() + "'");
	    throw new DTSImportException(
		    "Error " + getModeAction(mode) + (inverse ? " inverse" : "") + " association " + type.getName()
			    + "='" + toCon.getName() + "' with " + qual.getQualifierType().getName() + "='"
			    + qual.getValue() + "' " + (mode == DTSImport.Mode.PDELETE ? "from" : "to") + " '"
			    + con.getName() + "'");
	}
    }

    /**
     * Matches forward associations of con on type and target concept; the first match is returned,
     * or null if none match.
     */
    private ConceptAssociation containsAssociation(DTSConcept con, ConceptAssociation assn) {
	ConceptAssociation[] assns = con.getFetchedConceptAssociations();
	for (int i = 0; i < assns.length; i++) {
	    if (assns[i].getAssociationType().equals(assn.getAssociationType())
		    && assns[i].getToConcept().equals(assn.getToConcept())) {
		return assns[i];
	    }
	}
	return null;
    }

    /**
     * Matches inverse associations of con on type and source concept, the mirror of
     * containsAssociation.
     */
    private ConceptAssociation containsInverseAssociation(DTSConcept con, ConceptAssociation assn) {
	ConceptAssociation[] assns = con.getFetchedInverseConceptAssociations();
	for (int i = 0; i < assns.length; i++) {
	    if (assns[i].getAssociationType().equals(assn.getAssociationType())
		    && assns[i].getFromConcept().equals(assn.getFromConcept())) {
		return assns[i];
	    }
	}
	return null;
    }

    /**
     * Merges qualifiers into newObj. The qualifiers of oldObj are copied into a working list, each
     * requested qualifier is applied under its mode, and the surviving old qualifiers are added to
     * newObj last. The return value counts only those surviving old qualifiers, not the requested
     * ones added directly. For example, old {A, B} with C in UPDATE mode of A's type removes A,
     * adds C, then adds B, and returns 1.
     */
    private int processQualifiers(QualifiedObject oldObj, QualifiedObject newObj, List<DTSQualifier> qualList,
	    List<DTSImport.Mode> modeList) {
	List<DTSQualifier> newQuals = new ArrayList<DTSQualifier>();
	if (oldObj != null) {
	    for (DTSQualifier qual : oldObj.getFetchedQualifiers()) {
		newQuals.add(qual);
	    }
	}
	for (int idx = 0; idx < qualList.size(); idx++) {
	    DTSQualifier qual = qualList.get(idx);
	    boolean found;
	    // The modes are taken from modeList by index, so modeList must be at least as long as
	    // qualList.
	    switch (modeList.get(idx)) {
	    case SET:
		found = false;
		for (DTSQualifier q : newQuals) {
		    if (q.equals(qual)) {
			found = true;
			break;
		    }
		}
		// A SET qualifier equal to an old one is not added here, because the old copy is added at
		// the end anyway; this keeps it from appearing twice.
		if (found)
		    break;
		// else fall through to CREATE
	    case CREATE:
		newObj.addQualifier(qual);
		break;
	    case UPDATE:
		// The scan runs backwards so that removing an element does not shift the indexes still to
		// be checked; every old qualifier of the same type is dropped before the new one is added.
		for (int j = newQuals.size() - 1; j >= 0; j--) {
		    DTSQualifier q = newQuals.get(j);
		    if (q.getQualifierType().equals(qual.getQualifierType()))
			newQuals.remove(j);
		}
		newObj.addQualifier(qual);
		break;
	    case PDELETE:
		// Deletion removes every old qualifier equal to the requested one, and nothing is added to
		// newObj for it.
		for (int j = newQuals.size() - 1; j >= 0; j--) {
		    if (newQuals.get(j).equals(qual))
			newQuals.remove(j);
		}
		break;
	    }
	}
	for (DTSQualifier qual : newQuals) {
	    newObj.addQualifier(qual);
	}
	return newQuals.size();
    }

    /**
     * Links a term to con as a synonym of the given type under the usual mode rules. A null term
     * means a new Term named name is created first. In the delete branch, matching is by term name
     * against name, while containsSynonym matches on the term object itself.
     */
    DTSConcept addSynonym(DTSConcept con, AssociationType type, String name, Term term, boolean pref,
	    DTSImport.Mode mode) throws DTSImportException {
	Synonym syn, newSyn;
	boolean updated = false;
	try {
	    if (term == null) {
		term = queryMgr.getTermQuery().addTerm(new Term(name, id));
		importer.log("New Term '" + name + "' created.", 1);
	    }
	    newSyn = new Synonym(con, type, term, pref);
	    updated = (mode == DTSImport.Mode.PDELETE);
	    // UPDATE replaces every synonym of this type with the new one, including the preferred
	    // flag passed in.
	    if ((mode != DTSImport.Mode.SET) && (mode != DTSImport.Mode.CREATE)) {
		Synonym[] syns = con.getFetchedSynonyms();
		for (int i = 0; i < syns.length; i++) {
		    if (syns[i].getAssociationType().equals(type)) {
			if (mode == DTSImport.Mode.UPDATE) {
			    queryMgr.getThesaurusQuery().updateSynonym(syns[i], newSyn);
			    importer.log("Synonym " + type.getName() + "='" + term.getName() + "' updated on '"
				    + con.getName() + "'", 1);
			    updated = true;
			} else if (syns[i].getTerm().getName().equals(name)) {
			    queryMgr.getThesaurusQuery().deleteSynonym(syns[i]);
			    importer.log("Synonym " + type.getName() + "='" + term.getName() + "' deleted from '"
				    + con.getName() + "'", 1);
			}
		    }
		}
	    }
	    if (!updated) {
		// An existing synonym of the same type and term is kept. The only change is that a
		// preferred flag is raised when pref is set; it is never lowered.
		if ((syn = containsSynonym(con, newSyn)) == null) {
		    queryMgr.getNavQuery().addSynonym(newSyn);
		    importer.log("Synonym " + type.getName() + "='" + term.getName() + "' "
			    + (pref ? "{preferred) " : "") + "added to '" + con.getName() + "'",
			    1);
		} else {
		    importer.log("Synonym " + type.getName() + "='" + term.getName() + "' found on '" + con.getName()
			    + "'", 1);
		    if (pref && !syn.isPreferred()) {
			syn.setPreferred(true);
			queryMgr.getThesaurusQuery().updateSynonym(syn, syn);
			importer.log("Synonym " + type.getName() + "='" + term.getName() + "' on '" + con.getName()
				+ "' updated to Preferred", 1);
		    }
		}
	    }
	    return queryMgr.getSearchQuery().findConceptById(
		    con.getId(), con.getNamespaceId(), casd);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new DTSImportException("Error " + getModeAction(mode) + " synonym " + type.getName() + "='" + name
		    + "' " + (mode == DTSImport.Mode.PDELETE ? "from" : "to") + " '" + con.getName() + "'");
	}
    }

    /**
     * Matches on association type and term; the first match is returned, or null if none match.
     */
    private Synonym containsSynonym(DTSConcept con, Synonym syn) {
	Synonym[] syns = con.getFetchedSynonyms();
	for (int i = 0; i < syns.length; i++) {
	    if (syns[i].getAssociationType().equals(syn.getAssociationType())
		    && syns[i].getTerm().equals(syn.getTerm()))
		return syns[i];
	}
	return null;
    }

    /**
     * b selects primitive (true) or defined (false); the concept is reloaded after the change.
     */
    OntylogConcept updatePrimitive(OntylogConcept con, boolean b) throws DTSImportException {
	String state = b ? "Primitive" : "Defined";
	try {
	    queryMgr.getOntylogExtConceptQuery().updatePrimitive(con, b);
	    importer.log("Updating state of '" + con.getName() + "' to " + state, 1);
	    return (OntylogConcept) queryMgr.getSearchQuery().findConceptById(con.getId(), con.getNamespaceId(), casd);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new DTSImportException("Error updating state of '" + con.getName() + "' to " + state);
	}
    }

    /**
     * PDELETE removes each defining concept equal to defCon. Any other mode adds defCon unless the
     * concept already has it, so UPDATE behaves like SET here.
     */
    OntylogConcept addDefiningConcept(OntylogConcept con, OntylogConcept defCon, DTSImport.Mode mode)
	    throws DTSImportException {
	try {
	    if (mode == DTSImport.Mode.PDELETE) {
		OntylogConcept[] defCons = con.getFetchedDefiningConcepts();
		for (int i = 0; i < defCons.length; i++) {
		    if (defCons[i].equals(defCon)) {
			queryMgr.getOntylogExtConceptQuery().deleteDefiningConcept(con, defCons[i]);
			importer.log("Defining Concept '" + defCon.getName() + "' deleted from '" + con.getName() + "'",
				1);
		    }
		}
	    } else {
		if (con.containsDefiningConcept(defCon)) {
		    importer.log("Defining Concept " + defCon.getName() + "' found on '" + con.getName() + "'",
			    1);
		} else {
		    queryMgr.getOntylogExtConceptQuery().addDefiningConcept(con, defCon);
		    importer.log("Defining Concept " + defCon.getName() + "' added to '" + con.getName() + "'",
			    1);
		}
	    }
	    return (OntylogConcept) queryMgr.getSearchQuery().findConceptById(con.getId(), con.getNamespaceId(), casd);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new DTSImportException("Error " + getModeAction(mode) + " Defining Concept " + "='"
		    + defCon.getName() + "' " + (mode == DTSImport.Mode.PDELETE ? "from" : "to") + " '" + con.getName()
		    + "'");
	}
    }

    /**
     * Same mode handling as addProperty, applied to defining roles. The new role is built with
     * group number 0, so it is ungrouped. UPDATE replaces every role of this role type, whatever
     * its value concept.
     */
    OntylogConcept addDefiningRole(OntylogConcept con, DTSRoleType type, OntylogConcept toCon, RoleModifier mod,
	    DTSImport.Mode mode) throws DTSImportException {
	try {
	    DTSRole newRole = new DTSRole(type, toCon, mod, 0);
	    boolean updated = (mode == DTSImport.Mode.PDELETE);
	    if ((mode != DTSImport.Mode.SET) && (mode != DTSImport.Mode.CREATE)) {
		DTSRole[] roles = con.getFetchedDefiningRoles();
		for (int i = 0; i < roles.length; i++) {
		    if (roles[i].getRoleType().equals(type)) {
			if (mode == DTSImport.Mode.UPDATE) {
			    queryMgr.getOntylogExtConceptQuery().updateDefiningRole(con, roles[i], newRole);
			    importer.log("Defining Role '" + mod.toString() + " " + type.getName() + "'='"
				    + toCon.getName() + "' updated on '" + con.getName() + "'", 1);
			    updated = true;
			} else if (roles[i].getValueConcept().equals(toCon)) {
			    queryMgr.getOntylogExtConceptQuery().deleteDefiningRole(con, roles[i]);
			    importer.log("Defining Role '" + mod.toString() + " " + type.getName() + "'='"
				    + toCon.getName() + "' deleted from '" + con.getName() + "'",
				    1);
			}
		    }
		}
	    }
	    if (!updated) {
		// containsDefiningRole is asked of con as passed in, so roles deleted or changed in the
		// loop above are not reflected in this check.
		if (con.containsDefiningRole(newRole))
		    importer.log("Defining Role '" + mod.toString() + " " + type.getName() + "'='"
			    + toCon.getName() + "' found on '" + con.getName() + "'", 1);
		else {
		    queryMgr.getOntylogExtConceptQuery().addDefiningRole(con, newRole);
		    importer.log("Defining Role '" + mod.toString() + " " + type.getName() + "'='" + toCon.getName()
			    + "' added to '" + con.getName() + "'", 1);
		}
	    }
	    return (OntylogConcept) queryMgr.getSearchQuery().findConceptById(con.getId(), con.getNamespaceId(), casd);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new DTSImportException("Error " + getModeAction(mode) + " Defining Role '" + mod.toString() + " "
		    + type.getName() + "'='" + toCon.getName() + "' "
		    + (mode == DTSImport.Mode.PDELETE ? "from" : "to") + " '" + con.getName() + "'");
	}
    }

    /**
     * The server first creates the role group from the roles and returns its number. Each role is
     * then added on its own, and the concept is reloaded after every addition so the next call
     * sees the previous one. The returned number is the one from createRoleGroup; group is only
     * used in log and error text.
     */
    int addRoleGroup(OntylogConcept con, DTSRole[] roles, String group) throws DTSImportException {
	try {
	    int grpNo = queryMgr.getOntylogExtConceptQuery().createRoleGroup(con, roles);
	    importer.log("RoleGroup " + grpNo + " (" + group + ") defined", 1);
	    for (DTSRole role : roles) {
		queryMgr.getOntylogExtConceptQuery().addDefiningRole(con, role);
		importer.log("Defining Role '" + role.getRoleModifier().toString() + " "
			+ role.getRoleType().getName() + "'='" + role.getValueConcept().getName()
			+ "' in RoleGroup " + role.getGroupNum() + " " + "added to '" + con.getName() + "'",
			1);
		// reload the concept so it includes the role just added
		con = (OntylogConcept) queryMgr.getSearchQuery().findConceptById(con.getId(), con.getNamespaceId(),
			casd);
	    }
	    return grpNo;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new DTSImportException("Error adding RoleGroup '" + group + "' to '" + con.getName() + "'");
	}
    }

    /**
     * New concept property types are created as indexable and concept-scoped, with false as the
     * last argument. Names carrying the inverse prefix are refused before any server call.
     */
    DTSPropertyType newPropertyType(String name) throws DTSImportException {
	if (name.startsWith(OldDTSImportConcept.INVERSE_PREFIX)) {
	    throw new DTSImportException("Improper Property Type name '" + name + "'");
	}
	try {
	    DTSPropertyType type = new DTSPropertyType(name, id, PropertyValueSize.INDEXABLE,
		    ModifiesItemType.CONCEPT, false);
	    type = queryMgr.getDTSConceptQuery().addPropertyType(type);
	    importer.log("Concept Property Type '" + name + "' created", 1);
	    return type;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new DTSImportException("Error creating Concept Property Type '" + name + "'");
	}
    }

    /**
     * Synonym types link a concept to a synonymous term; names with the inverse prefix are refused
     * just as for property types.
     */
    AssociationType newSynonymType(String name) throws DTSImportException {
	if (name.startsWith(OldDTSImportConcept.INVERSE_PREFIX)) {
	    throw new DTSImportException("Improper Synonym Type name '" + name + "'");
	}
	try {
	    AssociationType type = new AssociationType(name, id, ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM,
		    Purpose.ARBITRARY, "");
	    type = queryMgr.getAssociationQuery().addAssociationType(type);
	    importer.log("Synonym Type '" + name + "' created", 1);
	    return type;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new DTSImportException("Error creating Synonym Type '" + name + "'");
	}
    }

    /**
     * An inverse prefix is stripped before the type is created, and the result pairs the created
     * type with the inverse flag. For example, "[Inv]partOf" creates a type named "partOf" and
     * returns it with inverse set to true.
     */
    com.eltelor.modules.dts.editor.importwizard.QualifiedObject newAssociationType(String name)
	    throws DTSImportException {
	boolean inverse = false;
	if (name.startsWith(OldDTSImportConcept.INVERSE_PREFIX)) {
	    inverse = true;
	    name = name.substring(OldDTSImportConcept.INVERSE_PREFIX.length());
	}
	try {
	    AssociationType type = new AssociationType(name, id, ItemsConnected.CONCEPTS, Purpose.ARBITRARY, "");
	    type = queryMgr.getAssociationQuery().addAssociationType(type);
	    importer.log("Concept Association Type '" + name + "' created", 1);
	    return new com.eltelor.modules.dts.editor.importwizard.QualifiedObject(type, inverse);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new DTSImportException("Error creating Concept Association Type '" + name + "'");
	}
    }
}
