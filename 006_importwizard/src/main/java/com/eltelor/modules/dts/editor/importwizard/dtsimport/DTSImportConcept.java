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
import com.eltelor.modules.dts.editor.importwizard.dtsimport.DTSImport.Mode;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the concept-level changes of an import through the shared DTSQuery. Each mutating method
 * logs its result at level 1. On any failure it prints the stack trace and rethrows as a
 * DTSImportException that names the concept and the action.
 */
public class DTSImportConcept {

    // Prefix for Inverse Association Types
    private static final String INVERSE_PREFIX = "[Inv]";

    // Common access for everybody
    private DTSImport importer;
    private DTSQuery queryMgr;
    /**
     * Passed as the id argument to every Term, Property Type and Association Type this class
     * creates. In addConcept a String parameter with the same name hides it.
     */
    private int id;
    /**
     * Every updateConcept and findConceptById call here uses this descriptor, so it decides which
     * attributes the returned concepts carry.
     */
    private ConceptAttributeSetDescriptor casd;

    DTSImportConcept(DTSImport parent, int id, ConceptAttributeSetDescriptor casd){
        this.importer = parent;
        this.id = id;
        this.casd = casd;
        // Taken once, so every call on this instance goes through the same DTSQuery.
        queryMgr = DTSAppManager.getQuery();
    }

    /**
     * Delete the Concept
     * @param con the DTSConcept
     * @param space the Namespace name used in the log message
     */
    void deleteConcept(DTSConcept con, String space) throws DTSImportException {
        String name = con.getName();
        try {
            // Delete concept
            queryMgr.getThesaurusQuery().deleteConcept(con);
            importer.log("Concept '"+name+"["+space+"]' (ID='"+con.getId()+
                         "', Code='"+con.getCode()+"') deleted.", 1);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Unable to delete concept '"+name+"'");
        }
    }

    /**
     * Create a new Concept
     * @param name the Concept name
     * @param space the Namespace name
     * @param code the Concept code
     * @param id the Concept id as a String
     * @return the created DTSConcept
     */
    DTSConcept addConcept(String name, String space, String code, String id)
        throws DTSImportException {
        try {
            // Have concept
            DTSConcept con;
            // New Concept object
            DTSConcept newCon;
            // Check if would use Ontylog concept
            boolean ontylog = importer.isOntylogNamespace(space);
            if (ontylog) {
                // Create the new concept
                if (id == null || id.equals("")) id = "-1";
                con = new OntylogConcept(name, Integer.parseInt(id),
                                         code, importer.getSpaceId(space));
                ((OntylogConcept)con).setFetchedPrimitive(true);
                // The initializer may return a different object. Every attribute loop below reads
                // from this returned con, so synonyms, properties, associations and definitions
                // that the initializer attached are the ones written to the new concept.
                con = initializeConcept(con);
                newCon = queryMgr.getOntylogExtConceptQuery().addConcept(
                    con);
                // Set Primitive/Defined flag
                queryMgr.getOntylogExtConceptQuery().updatePrimitive(
                    (OntylogConcept)newCon, ((OntylogConcept)con).getFetchedPrimitive());
                // Re-find concept with all attributes
                newCon = queryMgr.getDTSConceptQuery().findConceptById(
                    newCon.getId(), newCon.getNamespaceId(),
                    ConceptAttributeSetDescriptor.ALL_ATTRIBUTES);
            } else {
                // Create a new DTS concept and add it
                boolean noCodeNoId = (code==null && (id==null||id.equals("")));
                // Picks the constructor from which of code and id are present. When there is an id
                // but no code, an empty code is passed.
                if (noCodeNoId) {
                    con = new DTSConcept(name, importer.getSpaceId(space));
                } else if (code==null) {
                    con = new DTSConcept(name, Integer.parseInt(id),
                                         "", importer.getSpaceId(space));
                } else if (id==null || id.equals("")) {
                    con = new DTSConcept(name, code, importer.getSpaceId(space));
                } else {
                    con = new DTSConcept(name, Integer.parseInt(id),
                                         code, importer.getSpaceId(space));
                }
                con = initializeConcept(con);
                newCon = queryMgr.getThesaurusQuery().addConcept(con);
            }

            // Add any synonyms
            Synonym[] syns = con.getFetchedSynonyms();
            // Each synonym taken from con is repointed at the stored concept before it is added.
            // This changes the synonym objects held by con itself.
            for (int i=0, n=syns.length; i<n; i++) {
                Synonym syn = syns[i];
                syn.setConcept(newCon);
                queryMgr.getDTSConceptQuery().addSynonym(syn);
            }

            // Add any properties
            DTSProperty[] props = con.getFetchedProperties();
            for (int i=0, n=props.length; i<n; i++) {
                DTSProperty prop = props[i];
                // addProperty returns a fresh concept, so newCon is replaced each time and the
                // copy returned carries all properties.
                newCon = queryMgr.getDTSConceptQuery().addProperty(newCon, prop);
            }

            // Add any Concept Associations
            AssociationQuery assnQuery = queryMgr.getAssociationQuery();
            ConceptAssociation[] assns = con.getFetchedConceptAssociations();
            for (int i=0, n=assns.length; i<n; i++) {
                ConceptAssociation assn = assns[i];
                // For a forward association the new concept is the source.
                assn.setFromConcept(newCon);
                assnQuery.addConceptAssociation(assn);
            }
            // Add any Inverse Concept Associations
            assns = con.getFetchedInverseConceptAssociations();
            for (int i=0, n=assns.length; i<n; i++) {
                ConceptAssociation assn = assns[i];
                // For an inverse association the new concept is the target, so the to-side is set
                // instead of the from-side.
                assn.setToConcept(newCon);
                assnQuery.addConceptAssociation(assn);
            }

            // Defining concepts and roles exist only on Ontylog concepts. Only the Ontylog branch
            // built con as an OntylogConcept.
            if (ontylog) {
                // Add any Defining Concepts
                OntylogConcept[] defs =
                    ((OntylogConcept)con).getFetchedDefiningConcepts();
                for (int i=0, n=defs.length; i<n; i++) {
                    OntylogConcept def = defs[i];
                    queryMgr.getOntylogExtConceptQuery().addDefiningConcept(
                        (OntylogConcept)newCon, def);
                }
                // Add any Defining Roles
                DTSRole[] roles = ((OntylogConcept)con).getFetchedDefiningRoles();
                for (int i=0, n=roles.length; i<n; i++) {
                    DTSRole role = roles[i];
                    queryMgr.getOntylogExtConceptQuery().addDefiningRole(
                        (OntylogConcept)newCon, role);
                }
            }

            // Log success
            importer.log((ontylog ? "Ontylog " : "")+"Concept '"+
                         name+"["+space+"]' (ID='"+newCon.getId()+
                         "', Code='"+newCon.getCode()+"') created.", 1);

            return newCon;

        } catch (Exception e) {
        	e.printStackTrace();
            // Any failed step ends the whole call here. Steps that already ran, including the
            // concept creation itself, are not undone.
            throw new DTSImportException(
                "Unable to create Concept '"+name+"'");
        }
    }

    /**
     * Without an initializer for the concept's namespace, the concept is returned unchanged.
     */
    private DTSConcept initializeConcept(DTSConcept con) throws Exception {
        // Get Initializer if available for namespace and use it
        DTSConceptTermInitializer initializer=
            ConfigurationManager.getInstance().getInitializer(con.getNamespaceId());
        if (initializer != null) {
            con=initializer.initializeConcept(con);
        }
        return con;
    }

    /**
     * Rename a Concept
     * @param con the DTSConcept
     * @param name the new Concept name
     * @return the updated DTSConcept
     */
    DTSConcept rename(DTSConcept con, String name) throws DTSImportException {
        String oname = con.getName();
        try {
            // The new name is set on the caller's object before the update, so it stays there even
            // if the update fails.
            con.setName(name);
            DTSConcept newCon =
                queryMgr.getThesaurusQuery().updateConcept(con,con,casd);
            importer.log("Concept '"+oname+"' renamed to '"+name+"'.", 1);
            return newCon;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Error renaming Concept '" + oname + "' to '" + name + "'");
        }
    }

    /**
     * Set status of a Concept
     * @param con the DTSConcept
     * @param status the new status setting for the Concept
     * @return the updated DTSConcept
     */
    DTSConcept setStatus(DTSConcept con, ItemStatus status)
        throws DTSImportException {
        try {
            // Like rename, this changes the caller's object before the server call.
            con.setStatus(status);
            con = queryMgr.getThesaurusQuery().updateConcept(con,con,casd);
            importer.log("Status of Concept '"+con.getName()+"' set to '"+
                         status+"'.", 1);
            return con;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Error setting status of Concept '"+con.getName()+"' to '"+
                status+"'" );
        }
    }

    /**
     * SET/CREATE/UPDATE/DELETE a Property on a Concept
     * @param con the DTSConcept
     * @param type the Property Type
     * @param value the Property value
     * @param mode the mode to use
     * @return the updated DTSConcept
     */
    DTSConcept addProperty(DTSConcept con, DTSPropertyType type, String value,
                           Mode mode, List<DTSQualifier> qualList, List<Mode> qmodeList)
        throws DTSImportException {

        // Not really interested in concept here
        DTSConcept newCon = con;

        // Flag if concept changed in middle of action and need refresh
        boolean refresh = false;

        try {
            // Flag if Property was modified
            boolean updated = (mode==Mode.PDELETE);

            // Check to see if Property Type ALREADY exists
            if (mode != Mode.SET && mode != Mode.CREATE) {
                // Scans the concept as passed in. Deletes made in this loop do not change con,
                // which is why refresh is set and the concept is re-read at the end.
                DTSProperty[] props = con.getFetchedProperties();
                for (int i=0; i<props.length; i++) {
                    // See if same Property Type
                    if (props[i].getPropertyType().equals(type)) {
                        // See if an update or delete
                        if (mode == Mode.UPDATE) {
                            DTSProperty newProp = new DTSProperty(
                                type, value, true);
                            // Process qualifiers and set onto the new Property
                            int n = processQualifiers(props[i], newProp, qualList, qmodeList, con);
                            // Update the property on the concept
                            newCon = queryMgr.getThesaurusQuery().updateProperty(
                                con, props[i], newProp);
                            // Log success
                            if (n==0) {
                                importer.log("Property '"+type.getName()+
                                             "'='"+value+"' updated on Concept '"+
                                             con.getName()+"'", 1);
                            } else {
                                importer.log("Property '"+type.getName()+
                                             "'='"+value+"' updated with "+n+
                                             " qualifiers on Concept '"+con.getName()+"'", 1);
                                }
                            // Set flag
                            updated = true;
                        } else if (props[i].getValue().equals(value)) {
                            // Other two modes/actions require value match
                            queryMgr.getThesaurusQuery().deleteProperty(con, props[i]);
                            importer.log("Property '"+type.getName()+"'='"+
                                         value+"' deleted from Concept '"+
                                         con.getName()+"'", 1);
                            // Note we'll need to get a copy of concept again
                            refresh = true;
                        }
                    }
                }
            }

            if (!updated) {
                DTSProperty newProp = new DTSProperty(type, value, true);
                DTSProperty prop;
                // SET and an UPDATE that found nothing reuse an existing property with the same
                // type and value, keeping its qualifiers. CREATE always adds a new property, even
                // an identical one.
                if (mode != Mode.CREATE &&
                    (prop = containsProperty(con, newProp)) != null) {
                    importer.log("Property '"+type.getName()+"'='"+
                                 value+"' found on Concept '"+
                                 con.getName()+"'", 1);
                    // Process qualifiers and set onto the new Property
                    int n = processQualifiers(prop, newProp, qualList, qmodeList, con);
                    newCon = queryMgr.getSearchQuery().updateProperty(
                        con, prop, newProp);
                    if (n==0) {
                        importer.log("Property '"+type.getName()+
                                     "'='"+value+"' updated on Concept '"+
                                     con.getName()+"'", 1);
                    } else {
                        importer.log("Property '"+type.getName()+
                                     "'='"+value+"' updated with "+n+
                                     " qualifiers on Concept '"+con.getName()+"'", 1);
                    }
                } else {
                    // Process qualifiers and set onto the new Property
                    int n = processQualifiers(null, newProp, qualList, qmodeList, con);
                    // Add the property
                    newCon = queryMgr.getNavQuery().addProperty(con, newProp);
                    if (n==0) {
                        importer.log("Property '"+type.getName()+"'='"+
                                     value+"' created on Concept '"+
                                     con.getName()+"'", 1);
                    } else {
                        importer.log("Property '"+type.getName()+"'='"+
                                     value+"' created with "+n+
                                     " qualifiers on Concept '"+con.getName()+"'", 1);
                    }
                }
            }

            // If concept changed in middle of action and need refresh
            if (refresh) {
                // Only a delete leaves newCon stale. The update and add calls already returned a
                // current concept.
                newCon = queryMgr.getSearchQuery().findConceptById(
                    con.getId(), con.getNamespaceId(), casd);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // qualList is dereferenced here too, so it must be non-null even on the error path.
            if (qualList.size() == 0) {
                throw new DTSImportException(
                        "Error "+getModeAction(mode)+" Property '"+type.getName()+
                        "'='"+value+"' "+(mode==Mode.PDELETE ? "from" : "to")+
                        " Concept '"+con.getName()+"'");
            }
            else {
                throw new DTSImportException(
                        "Error "+getModeAction(mode)+" Property '"+type.getName()+
                        "'='"+value+"' with "+qualList.size()+" Qualifiers "+
                        (mode==Mode.PDELETE ? "from" : "to")+" Concept '"+con.getName()+"'");
            }
        }

        // Return the concept (if changed)
        return newCon == null ? con : newCon;
    }

    /**
     * Check to see if a Concept already has a Property with
     * same type and value
     * @param con DTSConcept to check
     * @param prop Property to search for
     * @return the matching Property (or null)
     */
    private DTSProperty containsProperty(DTSConcept con, DTSProperty prop) {
        DTSProperty[] props = con.getFetchedProperties();
        for (int i=0; i< props.length; i++) {
            // A match needs both the same type and an equal value. The first match is returned.
            if (props[i].getPropertyType().equals(prop.getPropertyType()) &&
                props[i].getValue().equals(prop.getValue())) {
                return props[i];
            }
        }
        return null;
    }

    /**
     * Get English name for given Mode
     * @param mode the mode to use
     * @return an English word
     */
    private String getModeAction(Mode mode) {
        switch (mode) {
            case SET:
                return "setting";
            case CREATE:
                return "creating";
            case UPDATE:
                return "updating";
            case PDELETE:
                return "deleting";
            default:
                // Any other mode yields an empty word in the error messages.
                return "";
        }
    }

    /**
     * Add/Delete a Concept Association
     * @param con the DTSConcept
     * @param type the Association Type
     * @param toCon the DTSConcept targeted
     * @param inverse flag indicating if want inverse association
     * @param mode the mode to use
     * @return the updated DTSConcept
     */
    DTSConcept addAssociation(DTSConcept con, AssociationType type, DTSConcept toCon,
                              boolean inverse, Mode mode, List<DTSQualifier> qualList, List<Mode> qmodeList)
        throws DTSImportException {

        try {
            // Flag if Concept Association was modified
            boolean updated = (mode==Mode.PDELETE);

            // Check if ALREADY exists
            if (mode != Mode.SET) {
                ConceptAssociation[] assns;
                // Pick proper list
                if (inverse)
                    assns = con.getFetchedInverseConceptAssociations();
                else
                    assns = con.getFetchedConceptAssociations();

                for (int i=0; i<assns.length; i++) {
                    // See if same Association Type
                    if (assns[i].getAssociationType().equals(type)) {
                        // See if an update or delete
                        if (mode == Mode.UPDATE) {
                            // Create new association
                            ConceptAssociation newAssn =
                                inverse ?
                                    new ConceptAssociation(toCon, type, con) :
                                    new ConceptAssociation(con, type, toCon);
                            // Process qualifiers and set onto the new Association
                            int n = processQualifiers(assns[i], newAssn, qualList, qmodeList, con);
                            // Update the Association
                            queryMgr.getAssociationQuery().updateConceptAssociation(assns[i], newAssn);
                            // Log success
                            if (n==0) {
                                importer.log((inverse ? "Inverse " : "")+
                                             "Association '"+type.getName()+
                                             "'='"+toCon.getName()+
                                             "' updated on Concept '"+
                                             con.getName()+"'", 1);
                            } else {
                                importer.log((inverse ? "Inverse " : "")+
                                             "Association '"+type.getName()+
                                             "'='"+toCon.getName()+
                                             "' updated with "+n+
                                             " qualifiers on Concept '"+con.getName()+"'", 1);
                            }
                            // Set flag
                            updated = true;
                        } else {
                            // Other two modes/actions only require Association Type match
                            // However, for the deletion we do want to check if Concept matches also
                            // For the inverse case the Concept is on the other side
                            if ((inverse && assns[i].getFromConcept().equals(toCon)) ||
                                (!inverse && assns[i].getToConcept().equals(toCon))) {
                                queryMgr.getAssociationQuery().deleteConceptAssociation(assns[i]);
                                importer.log((inverse ? "Inverse " : "")+
                                             "Association '"+type.getName()+
                                             "'='"+toCon.getName()+
                                             "' deleted from Concept '"+
                                             con.getName()+"'", 1);
                            }
                        }
                    }
                }
            }

            if (!updated) {
                // Create new association
                ConceptAssociation newAssn =
                    inverse ?
                        new ConceptAssociation(toCon, type, con) :
                        new ConceptAssociation(con, type, toCon);
                ConceptAssociation assn;
                // Check if already have associated and so no double Association/Inverse is created
                if (mode != Mode.CREATE && inverse &&
                    (assn = containsInverseAssociation(con, newAssn)) != null) {
                    importer.log("Inverse Association '"+type.getName()+"'='"+
                                 toCon.getName()+"' found on Concept '"+
                                 con.getName()+"'", 1);
                    // Process qualifiers and set onto the new Association
                    int n = processQualifiers(assn, newAssn, qualList, qmodeList, con);
                    queryMgr.getAssociationQuery().updateConceptAssociation(assn, newAssn);
                    if (n==0) {
                        importer.log("Inverse Association '"+type.getName()+
                                     "'='"+toCon.getName()+"' updated on Concept '"+
                                     con.getName()+"'", 1);
                    } else {
                        importer.log("Inverse Association '"+type.getName()+
                                     "'='"+toCon.getName()+"' updated with "+n+
                                     " qualifiers on Concept '"+con.getName()+"'", 1);
                    }
                } else if (mode != Mode.CREATE && !inverse &&
                           (assn = containsAssociation(con, newAssn)) != null) {
                    importer.log("Association '"+type.getName()+"'='"+
                                 toCon.getName()+"' found on Concept '"+
                                 con.getName()+"'", 1);
                    // Process qualifiers and set onto the new Association
                    int n = processQualifiers(assn, newAssn, qualList, qmodeList, con);
                    queryMgr.getAssociationQuery().updateConceptAssociation(assn, newAssn);
                    if (n==0) {
                        importer.log("Association '"+type.getName()+
                                     "'='"+toCon.getName()+"' updated on Concept '"+
                                     con.getName()+"'", 1);
                    } else {
                        importer.log("Association '"+type.getName()+
                                     "'='"+toCon.getName()+"' updated with "+n+
                                     " qualifiers on Concept '"+con.getName()+"'", 1);
                    }
                } else {
                    // Process qualifiers and set onto the new Association
                    int n = processQualifiers(null, newAssn, qualList, qmodeList, con);
                    // Add the association
                    queryMgr.getAssociationQuery().addConceptAssociation(newAssn);
                    // Log success
                    if (n==0) {
                        importer.log((inverse ? "Inverse " : "")+
                                     "Association '"+type.getName()+
                                     "'='"+toCon.getName()+"' created on Concept '"+
                                     con.getName()+"'", 1);
                    } else {
                        importer.log((inverse ? "Inverse " : "")+
                                     "Association '"+type.getName()+
                                     "'='"+toCon.getName()+"' created with "+n+
                                     " qualifier"+(qualList.size()==1 ? "" : "s")+" on Concept '"+con.getName()+"'", 1);
                    }
                }
            }

            // Get Concept for new Concept Association
            return queryMgr.getSearchQuery().findConceptById(
                con.getId(), con.getNamespaceId(), casd);

        } catch (Exception e) {
            e.printStackTrace();
            if (qualList.size() == 0) {

                throw new DTSImportException(
                        "Error "+getModeAction(mode)+(inverse ? " inverse" : "")+
                        " Association '"+type.getName()+
                        "'='"+toCon.getName()+"' "+
                        (mode==Mode.PDELETE ? "from" : "to")+
                        " Concept '"+con.getName()+"'");
            }
            else {
                throw new DTSImportException(
                        "Error "+getModeAction(mode)+(inverse ? " inverse" : "")+
                        " Association' "+type.getName()+
                        "'='"+toCon.getName()+"' with "+qualList.size()+
                        " qualifier"+(qualList.size()==1 ? "" : "s")+(mode==Mode.PDELETE ? " from" : " to")+
                        " Concept '"+con.getName()+"'");
            }
        }

    }

    /**
     * Check to see if a Concept already has an Association with
     * same type and value
     * @param con DTSConcept to check
     * @param assn Association to search for
     * @return the matching Association (or null)
     */
    private ConceptAssociation containsAssociation(DTSConcept con, ConceptAssociation assn) {
        ConceptAssociation[] assns = con.getFetchedConceptAssociations();
        for (int i=0; i< assns.length; i++) {
            // A forward association matches on its type and its to-concept.
            if (assns[i].getAssociationType().equals(assn.getAssociationType()) &&
                assns[i].getToConcept().equals(assn.getToConcept())) {
                return assns[i];
            }
        }
        return null;
    }

    /**
     * Check to see if a Concept already has an Inverse Association with
     * same type and value
     * @param con DTSConcept to check
     * @param assn Association to search for
     * @return the matching Association (or null)
     */
    private ConceptAssociation containsInverseAssociation(DTSConcept con, ConceptAssociation assn) {
        ConceptAssociation[] assns = con.getFetchedInverseConceptAssociations();
        for (int i=0; i< assns.length; i++) {
            // An inverse association matches on its type and its from-concept, the side away from
            // con.
            if (assns[i].getAssociationType().equals(assn.getAssociationType()) &&
                assns[i].getFromConcept().equals(assn.getFromConcept())) {
                return assns[i];
            }
        }
        return null;
    }

    // Process qualifiers to be applied onto given Item
    private int processQualifiers(QualifiedObject oldObj, QualifiedObject newObj, List<DTSQualifier> qualList, List<Mode> modeList, DTSConcept con) {
        List<DTSQualifier> newQuals = new ArrayList<DTSQualifier>();
        if (oldObj != null ) {
            for(DTSQualifier qual : oldObj.getFetchedQualifiers()) {
                newQuals.add(qual);
            }
        }

        // Cycle through all qualifiers listed and make/remove from qual list
        for (int idx=0; idx< qualList.size(); idx++) {
            DTSQualifier qual = qualList.get(idx);
            boolean found = false;
            // A mode with no case here leaves the list unchanged for that qualifier.
            switch (modeList.get(idx)) {
                case SET:
                    // Just found - do not add multiple times
                    for(DTSQualifier q : newQuals) {
                        if (q.equals(qual)) {
                            // Report qualifier found
                            reportQual(qual, newObj, con, "found on");
                            found = true;
                            break;
                        }
                    }
                    // SET adds a qualifier only when an equal one is not already in the list. When
                    // none matches, control falls through into CREATE, so this case must stay
                    // directly above it.
                    if (found)
                        continue;
                    // Not found - fall through to create case
                case CREATE: {
                    // Always add the qualifier - but first report
                    // Report qualifier added
                    reportQual(qual, newObj, con, "created on");
                    newQuals.add(qual);
                    break;
                } case UPDATE: {
                    // Check if Qualifier Type replaced
                    for (int j=newQuals.size()-1; j>=0; j--) {
                        DTSQualifier q = newQuals.get(j);
                        if (q.getQualifierType().equals(qual.getQualifierType())) {
                            newQuals.remove(j);
                        }
                    }
                    // Report qualifier added
                    reportQual(qual, newObj, con, "added to");
                    newQuals.add(qual);
                    break;
                } case PDELETE: {
                    // Removes every equal qualifier, not just the first, again walking backwards
                    // so removals do not skip entries.
                    for (int j=newQuals.size()-1; j>=0; j--) {
                        if (newQuals.get(j).equals(qual)) {
                            // Report qualifier removed
                            reportQual(qual, newObj, con, "removed from");
                            newQuals.remove(j);
                        }
                    }
                }
            }
        }

        // Apply all qualifiers
        for (DTSQualifier qual : newQuals) {
            newObj.addQualifier(qual);
        }

        return newQuals.size();
    }

    // Report qualifier action
    private void reportQual(DTSQualifier qual, QualifiedObject item,
                            DTSConcept con, String action) {
        String itemName;
        // Any item that is not a DTSProperty is treated as a ConceptAssociation. Callers pass only
        // these two kinds.
        if (item instanceof DTSProperty) {
            itemName = " Property '"+((DTSProperty)item).getPropertyType().getName()+
               "'='"+((DTSProperty)item).getValue()+"'";
        } else { // assume is ConceptAssociation
            itemName = " Association '"+((ConceptAssociation)item).getAssociationType().getName()+
               "'='"+((ConceptAssociation)item).getToConcept().getName()+"'";
        }
        importer.log("Qualifier '"+qual.getQualifierType().getName()+
                     "'='"+qual.getValue()+"' "+action+itemName+
                     " on Concept '"+con.getName()+"'", 1);
    }
    
    /**
     * Add/Delete a Synonym
     * @param con the DTSConcept
     * @param type the Synonym Type
     * @param name the name of Synonym
     * @param term the Term to use (or null to create a new one)
     * @param pref flag indicating if Preferred
     * @param mode the mode to use
     * @return the updated DTSConcept
     */
    DTSConcept addSynonym(DTSConcept con, AssociationType type, String name,
    	Term term, boolean pref, Mode mode)
        throws DTSImportException {

        try {
            // Create or use inputted term
            if (term == null) {
                // The term is created before the mode is looked at. A call with no term therefore
                // always adds a new Term, built with this instance's id.
                term = queryMgr.getTermQuery().addTerm(new Term(name,id));
                importer.log("New Term '"+name+"' created.", 1);
            }

            // Create new synonym
            Synonym newSyn = new Synonym(con, type, term, pref);

            // Flag if Synonym was modified
            boolean updated = (mode==Mode.PDELETE);

            // Check if ALREADY exists with the same Type and Term
            if (mode != Mode.SET) {
                // Only SET skips this scan. UPDATE replaces every synonym of this type. The other
                // modes delete synonyms of this type whose term has the given name.
                Synonym[] syns = con.getFetchedSynonyms();
                for (int i=0; i<syns.length; i++) {
                    // See if same Synonym Type
                    if (syns[i].getAssociationType().equals(type)) {
                        // See if an update or delete
                        if (mode == Mode.UPDATE) {
                            // Update the synonym
                            queryMgr.getThesaurusQuery().updateSynonym(syns[i], newSyn);
                            importer.log("Synonym '"+type.getName()+"'='"+
                                         term.getName()+"' updated on Concept '"+
                                         con.getName()+"'", 1);
                            // Set flag
                            updated = true;
                        } else {
                            // Other two modes/actions require name match
                            if (syns[i].getTerm().getName().equals(name)) {
                                queryMgr.getThesaurusQuery().deleteSynonym(syns[i]);
                                importer.log("Synonym '"+type.getName()+"'='"+
                                             term.getName()+"' deleted from Concept '"+
                                             con.getName()+"'", 1);
                                con = queryMgr.getSearchQuery().findConceptById(
                                    con.getId(), con.getNamespaceId(), casd);
                            }
                        }
                    }
                }
            }

            if (!updated) {
                Synonym syn;
                // A match needs the same association type and an equal Term object, not just the
                // same name.
                if ((syn = containsSynonym(con, newSyn)) == null) {
                    // Create a new synonym and add it
                    queryMgr.getNavQuery().addSynonym(newSyn);
                    importer.log("Synonym '"+type.getName()+"'='"+term.getName()+
                                 "' "+(pref ? "{preferred) " : "")+"added to Concept '"+
                                 con.getName()+"'", 1);
                } else {
                    importer.log("Synonym '"+type.getName()+"'='"+
                                 term.getName()+"' found on Concept '"+
                                 con.getName()+"'", 1);
                    // If set to 'preferred' and not currently - update it
                    if (pref && !syn.isPreferred()) {
                        // set preferred if not already
                        syn.setPreferred(true);
                        queryMgr.getThesaurusQuery().updateSynonym(syn, syn);
                        importer.log("Synonym '"+type.getName()+"'='"+
                                term.getName()+"' on Concept '"+
                                con.getName()+"' updated to Preferred", 1);
                    }
                }
            }

            // Get Concept for new synonym
            return queryMgr.getSearchQuery().findConceptById(
                con.getId(), con.getNamespaceId(), casd);

        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Error "+getModeAction(mode)+" Synonym '"+type.getName()+"'='"+name+
                "' "+(mode==Mode.PDELETE ? "from" : "to")+" Concept '"+
                con.getName()+"'" );
        }

    }
    
    /**
     * Check to see if a Concept already has a Synonym with
     * same type and value
     * @param con DTSConcept to check
     * @param syn Synonym to search for
     * @return the matching Synonym (or null)
     */
    private Synonym containsSynonym(DTSConcept con, Synonym syn) {
        Synonym[] syns = con.getFetchedSynonyms();
        for (int i=0; i< syns.length; i++) {
            if (syns[i].getAssociationType().equals(syn.getAssociationType()) &&
                syns[i].getTerm().equals(syn.getTerm())) {
                return syns[i];
            }
        }
        return null;
    }

    /**
     * Update 'primitive' status of an OntylogConcept
     * @param con the OntylogConcept
     * @param b flag indicating if now 'primitive'
     * @return the updated OntylogConcept
     */
    OntylogConcept updatePrimitive(OntylogConcept con, boolean b)
    throws DTSImportException {
        // true means Primitive, false means Defined.
        String state = (b ? "Primitive" : "Defined");
        try {
            queryMgr.getOntylogExtConceptQuery().updatePrimitive(con, b);
            // Update status of concept
            importer.log("Updating state of Concept '"+con.getName()+
                         "' to " + state, 1);
            // Get the updated DTS concept
            return (OntylogConcept)queryMgr.getSearchQuery().findConceptById(
                con.getId(), con.getNamespaceId(), casd);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Error updating state of Concept '"+con.getName()+
                "' to " + state);
        }
    }

    /**
     * Add/Delete a Defining Concept to an OntylogConcept
     * @param con the OntylogConcept
     * @param defCon the DTS defining Concept to add
     * @return the updated OntylogConcept
     */
    OntylogConcept addDefiningConcept(OntylogConcept con, OntylogConcept defCon, Mode mode)
        throws DTSImportException {

        try {
            // Only PDELETE deletes, and it removes every equal defining concept. Every other mode
            // adds the concept unless it is already present.
            if (mode == Mode.PDELETE) {
                OntylogConcept[] defCons = con.getFetchedDefiningConcepts();
                // Delete the Defining concept
                for (int i=0; i<defCons.length; i++) {
                    if (defCons[i].equals(defCon)) {
                        queryMgr.getOntylogExtConceptQuery().deleteDefiningConcept(con, defCons[i]);
                        importer.log("Defining Concept '"+defCon.getName()+
                                     "' deleted from Concept '"+con.getName()+"'", 1);
                    }

                }
            } else {
                // Get the current state of concept and add defining concept, if necessary
                if (con.containsDefiningConcept(defCon)) {
                    importer.log("Defining Concept "+defCon.getName()+"' found on Concept '"+con.getName()+"'", 1);
                } else {
                    // Add the defining concept
                    queryMgr.getOntylogExtConceptQuery().addDefiningConcept(con, defCon);
                    importer.log("Defining Concept "+defCon.getName()+
                                 "' added to Concept '"+con.getName()+"'", 1);
                }
            }
            // Get the updated concept (in case changed)
            return (OntylogConcept)queryMgr.getSearchQuery().findConceptById(
                con.getId(), con.getNamespaceId(), casd);

        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Error "+getModeAction(mode)+" Defining Concept '"+
                "'='"+defCon.getName()+"' "+
                (mode==Mode.PDELETE ? "from" : "to")+" Concept '"+
                con.getName()+"'" );
        }
    }

    /**
     * Add/Delete a Defining Role to an OntylogConcept
     * @param con the OntylogConcept
     * @param type the DTSRoleType of Defining Role
     * @param toCon the DTS defining Concept to add
     * @param mod the value Modifier of Defining Role
     * @param mode the action mode to use
     * @return the updated OntylogConcept
     */
    OntylogConcept addDefiningRole(OntylogConcept con, DTSRoleType type, OntylogConcept toCon, RoleModifier mod, Mode mode)
        throws DTSImportException {

        try {
            // Create the new Role
            DTSRole newRole = new DTSRole(type, toCon, mod, 0);

            // Flag if Defining Role was modified
            boolean updated = (mode==Mode.PDELETE);

            if (mode != Mode.SET) {
                // Check to see if Defining Role ALREADY exists
                DTSRole[] roles = con.getFetchedDefiningRoles();
                for (int i=0; i<roles.length; i++) {
                    // See if same Role Type
                    if (roles[i].getRoleType().equals(type)) {
                        // See if update or delete
                        if (mode == Mode.UPDATE) {
                            queryMgr.getOntylogExtConceptQuery().updateDefiningRole(con, roles[i], newRole);
                            importer.log("Defining Role '"+mod.toString()+" "+type.getName()+
                                         "'='"+toCon.getName()+
                                         "' updated on Concept '"+con.getName()+"'", 1);
                            // Set flag
                            updated = true;
                        } else {
                            // Other two modes/actions require value Concept match
                            if (roles[i].getValueConcept().equals(toCon)) {
                                queryMgr.getOntylogExtConceptQuery().deleteDefiningRole(con, roles[i]);
                                importer.log("Defining Role '"+mod.toString()+" "+type.getName()+
                                             "'='"+toCon.getName()+"' deleted from Concept '"+
                                             con.getName()+"'", 1);
                                con = (OntylogConcept)queryMgr.getSearchQuery().findConceptById(
                                    con.getId(), con.getNamespaceId(), casd);
                            }
                        }
                    }
                }
            }
            // Add the role
            if (!updated) {
                // Relies on containsDefiningRole to avoid adding a role that is already present.
                if (con.containsDefiningRole(newRole)) {
                    importer.log("Defining Role '"+mod.toString()+" "+
                                 type.getName()+"'='"+toCon.getName()+
                                 "' found on Concept '"+con.getName()+"'", 1);
                } else {
                    // Add the defining Role
                    queryMgr.getOntylogExtConceptQuery().addDefiningRole(con, newRole);
                    importer.log("Defining Role '"+mod.toString()+" "+type.getName()+
                                 "'='"+toCon.getName()+"' added to Concept '"+con.getName()+"'", 1);

                }
            }

            // Get the updated concept (in case change)
            return (OntylogConcept)queryMgr.getSearchQuery().findConceptById(
                con.getId(), con.getNamespaceId(), casd);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Error "+getModeAction(mode)+
                " Defining Role '"+mod.toString()+" "+
                type.getName()+"'='"+toCon.getName()+"' "+
                (mode==Mode.PDELETE ? "from" : "to")+" Concept '"+con.getName()+"'" );
        }
    }

    /**
     * Add a Role Group to an OntylogConcept
     * @param con the OntylogConcept
     * @param roles the DTS Roles in the Role Group
     * @param group the names of the Roles in the Role Group in a string listing
     * @return the number of the new Role Group
     */
    int addRoleGroup(OntylogConcept con, DTSRole[] roles, String group)
        throws DTSImportException {

        try {
            // Create new role group
            int grpNo = queryMgr.getOntylogExtConceptQuery().createRoleGroup(con, roles);
            importer.log("RoleGroup "+grpNo+" ("+group+") defined", 1);

            // Add Roles to Group
            for (int i=0, nroles=roles.length; i<nroles; i++) {
                // Get new Role to assign
                DTSRole role = roles[i];
                // Assign Role to specified Group via Ontylog query
                queryMgr.getOntylogExtConceptQuery().addDefiningRole(con, role);
                importer.log("Defining Role '"+role.getRoleModifier().toString()+" "+
                             role.getRoleType().getName()+"'='"+role.getValueConcept().getName()+
                             "' in RoleGroup "+role.getGroupNum()+" "
                             + "added to Concept '"+con.getName()+"'", 1);
                // Get new Concept (in case Roles added to)
                con = (OntylogConcept)queryMgr.getSearchQuery().findConceptById(
                    con.getId(), con.getNamespaceId(), casd);
            }

            return grpNo;

        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
            "Error adding RoleGroup '"+group+"' to Concept '"+con.getName()+"'");
        }
    }

    /**
     * Create a new Property Type to be used for a Property
     * @param name the name of the Property Type
     * @return the new DTSPropertyType
     */
    DTSPropertyType newPropertyType(String name)
        throws DTSImportException {

        // Make sure name is proper
        if (name.startsWith(INVERSE_PREFIX)) throw new DTSImportException(
            "Improper Property Type name '"+name+"'");

        // Create the new Property Type
        try {
            DTSPropertyType type = new DTSPropertyType(name, id,
                PropertyValueSize.INDEXABLE, ModifiesItemType.CONCEPT, false);
            type = queryMgr.getDTSConceptQuery().addPropertyType(type);
            importer.log("Concept Property Type '"+name+"' created", 1);
            return type;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Error creating Concept Property Type '"+name+"'" );
        }

    }

    /**
     * Create a new Association Type to be used for a Synonym
     * @param name the name of the Association Type
     * @return the new AssociationType
     */
    AssociationType newSynonymType(String name)
        throws DTSImportException {

        // Make sure name is proper
        if (name.startsWith(INVERSE_PREFIX)) throw new DTSImportException(
            "Improper Synonym Type name '"+name+"'");

        // Create the new Association Type
        try {
            AssociationType type = new AssociationType(name, id,
                ItemsConnected.CONCEPT_WITH_SYNONYMOUS_TERM, Purpose.ARBITRARY, "");
            type = queryMgr.getAssociationQuery().addAssociationType(type);
            importer.log("Synonym Type '"+name+"' created", 1);
            return type;
        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Error creating Synonym Type '"+name+"'" );
        }

    }

    /**
     * Create a new Association Type to be used for an Association
     * @param name the name of the Association Type
     * @return the new AssociationType and 'inverse' flag (in QualifiedObject)
     */
    com.eltelor.modules.dts.editor.importwizard.QualifiedObject newAssociationType(String name)
        throws DTSImportException {

        // Determine if inverse type
        boolean inverse = false;
        // The prefix marks an inverse type and is not part of the stored name. For example,
        // "[Inv]Parent" creates a type named "Parent" and returns inverse = true.
        if (name.startsWith(INVERSE_PREFIX)) {
            inverse = true;
            name = name.substring(INVERSE_PREFIX.length());
        }

        // Create the new Association Type
        try {
            AssociationType type = new AssociationType(name, id,
                ItemsConnected.CONCEPTS, Purpose.ARBITRARY, "");
            type = queryMgr.getAssociationQuery().addAssociationType(type);
            importer.log("Concept Association Type '"+name+"' created", 1);
            // Return the type together with the inverse flag
            return new com.eltelor.modules.dts.editor.importwizard.QualifiedObject(type, inverse);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DTSImportException(
                "Error creating Concept Association Type '"+name+"'" );
        }

    }

}
