/*
 * Converts between a concept on the DTS server and the ordered list of form rows the template
 * editor shows, in both directions. The loadConcept method fills the rows from a fetched concept,
 * copying a row whenever one attribute type has several values. The saveConcept method first
 * builds an in-memory concept from the rows, validates it, then adds or updates the concept itself
 * and makes one server call for each changed attribute row. Row 0 always carries the concept name
 * and, once the concept exists, the fetched concept as its start object; "Concept Code" and id
 * rows may follow at indexes 1 and 2. On each row the start object is what was loaded and the new
 * object is what the build produced, and which of the two is null decides whether a row is added,
 * updated or deleted.
 */
package com.eltelor.modules.dts.editor.templateeditor;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSQualifier;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.attribute.RoleGroup;
import com.eltelor.dts.client.attribute.RoleModifier;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.term.Term;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class deconstructs a concept into its attributes and populates a
 * TemplateEditor attribute element list, and saves such a list back as a concept.
 */
class TemplateConcept {
    /**
     * When true, the save, reload and build steps print trace lines, and buildNewConcept dumps the
     * concept it built to standard output.
     */
    private static boolean DEBUG = false;
    
    /**
     * Sorts defining concepts by name, ignoring case, so loaded rows appear alphabetically;
     * "alpha" sorts before "Beta".
     */
    static Comparator<DTSConcept> defconComparator = new Comparator<DTSConcept>() {
        public int compare(DTSConcept o1, DTSConcept o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };
    /**
     * Sorts synonyms by the name of their term, ignoring case.
     */
    static Comparator<Synonym> synComparator = new Comparator<Synonym>() {
        public int compare(Synonym o1, Synonym o2) {
            return o1.getTerm().getName().compareToIgnoreCase(o2.getTerm().getName());
        }
    };
    /**
     * Sorts properties by their value text, ignoring case.
     */
    static Comparator<DTSProperty> propComparator = new Comparator<DTSProperty>() {
        public int compare(DTSProperty o1, DTSProperty o2) {
            return o1.getValue().compareToIgnoreCase(o2.getValue());
        }
    };
    /**
     * Sorts forward associations by the name of the target concept.
     */
    static Comparator<ConceptAssociation> assnComparator = new Comparator<ConceptAssociation>() {
        public int compare(ConceptAssociation o1, ConceptAssociation o2) {
            return o1.getToConcept().getName().compareToIgnoreCase(o2.getToConcept().getName());
        }
    };
    /**
     * Sorts inverse associations by the name of the source concept, which is the far end for those
     * rows.
     */
    static Comparator<ConceptAssociation> invComparator = new Comparator<ConceptAssociation>() {
        public int compare(ConceptAssociation o1, ConceptAssociation o2) {
            return o1.getFromConcept().getName().compareToIgnoreCase(o2.getFromConcept().getName());
        }
    };
    /**
     * Sorts defining roles by the name of their value concept.
     */
    static Comparator<DTSRole> roleComparator = new Comparator<DTSRole>() {
        public int compare(DTSRole o1, DTSRole o2) {
            return o1.getValueConcept().getName().compareToIgnoreCase(o2.getValueConcept().getName());
        }
    };
    /**
     * Sorts role groups by ascending group number using an explicit three-way test, so groups
     * numbered 3 and 1 load as 1 then 3.
     */
    static Comparator<RoleGroup> groupComparator = new Comparator<RoleGroup>() {
        public int compare(RoleGroup o1, RoleGroup o2) {
            return (o1.getGroupNum() == o2.getGroupNum() ? 0 : (o1.getGroupNum() < o2.getGroupNum() ? -1 : 1));
        }
    };
    /**
     * Sorts qualifiers by value, ignoring case; loadQualifiers uses it before filling qualifier
     * rows.
     */
    static Comparator<DTSQualifier> qualComparator = new Comparator<DTSQualifier>() {
        public int compare(DTSQualifier o1, DTSQualifier o2) {
            return o1.getValue().compareToIgnoreCase(o2.getValue());
        }

    }; 
    /**
     * The attribute descriptor that every fetch in this class passes. It is null if its setup
     * threw, and lookups then pass null to the query calls.
     */
    static ConceptAttributeSetDescriptor ALL_ATTRIBUTES;
    static {
        try {
            // The limit and view flag are changed on the object returned by clone(), not on the
            // library's shared constant.
            ALL_ATTRIBUTES = (ConceptAttributeSetDescriptor)ConceptAttributeSetDescriptor.ALL_ATTRIBUTES.clone();
            // Sets the attribute limit to one below the int maximum and asks for defined-view
            // attributes, so fetched concepts carry what later steps read.
            ALL_ATTRIBUTES.setAttributesLimit(Integer.MAX_VALUE - 1);
            ALL_ATTRIBUTES.setDefinedViewAttributes(true);
        }
        catch (Exception e) {
            // Any exception during setup leaves the descriptor null instead of failing class
            // loading.
            ALL_ATTRIBUTES = null;
        }
    }

    /**
     * Get a concept for a given name and namespace id. 
     */
    static DTSConcept getConcept(String name, int id) {
        // Searches the given namespace by name with the full descriptor. Any exception is
        // swallowed and turned into null, so callers such as the role-group step in saveConcept
        // get only null on failure.
        try {
            return DTSAppManager.getQuery().getDTSConceptQuery().findConceptByName(name, id, ALL_ATTRIBUTES);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Delete the concept at the head of the element list.
     */
    static String deleteConcept(ArrayList<FormElement> list) {
        // The list must not be empty, and row 0 must hold a fetched concept as its start object;
        // otherwise the cast or the name lookup fails before the try block.
        DTSConcept con = (DTSConcept)list.get(0).getStartObject();
        try {
            if (DEBUG) System.out.println("TemplateConcept.deleting concept '" + con.getName() + "'");
            // Only the server copy is deleted; the row list is left unchanged, so row 0 still
            // refers to the deleted concept.
            DTSAppManager.getQuery().getThesaurusQuery().deleteConcept(con);
            // An empty string means success. Failures are returned as a message rather than
            // thrown.
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            // The message combines the concept name with the exception text; the stack trace goes
            // to standard error.
            return "Error deleting concept '" + con.getName() + "': " + e.getMessage();
        }
    }
    
    /**
     * Create, update, or delete each element in the list as the user requests. 
     */
    static boolean saveConcept(ArrayList<FormElement> list) throws Exception {
        // Stays null until buildNewConcept returns; the catch block uses this to pick the name for
        // its error message.
        DTSConcept con = null;
        DTSQuery queryMgr = DTSAppManager.getQuery();
        // Declared outside the try block so the catch can report which row failed. It stays 0
        // while the concept itself is being handled.
        int i = 0;
        if (DEBUG) System.out.println("TemplateConcept.save concept");
        try {
            FormElement element = list.get(0);
            // Name and code of the loaded concept. They stay empty strings for a new concept,
            // which has no start object.
            String oname = "";
            String ocode = "";
            if (element.getStartObject() != null) {
                oname = ((DTSConcept)element.getStartObject()).getName();
                ocode = ((DTSConcept)element.getStartObject()).getCode();
            }
            // cid is the namespace of the concept itself; uid is the namespace whose attribute
            // rows this save writes.
            int cid = TemplateKBUtils.getNamespaceId(element.getConceptNamespace());
            int uid = TemplateKBUtils.getNamespaceId(element.getUpdateNamespace());
            // The whole concept is built first, so the validator sees the complete proposal before
            // anything is written. The build also sets every row's new object, which the loop
            // below relies on.
            con = buildNewConcept(list, cid);
            String err;
            // A non-empty validator message stops the save before any concept or attribute write.
            // Row 0 is refreshed from the server first, then the message is thrown.
            if (element.getValidator() != null && !(err = element.getValidator().validateConcept(con)).equals("")) {
                reloadConceptObject(list, cid);
                throw new Exception(err);
            }
            // Three cases follow. Without a start object the concept is added. If the name or code
            // differs from the loaded one, the concept is updated. Otherwise the fetched concept
            // is reused. For example, renaming a loaded "Fever" to "Fever, high" takes the update
            // branch.
            if (element.getStartObject() == null) {
                if (DEBUG) System.out.println("TemplateConcept.adding concept '" + con.getName() + "'");
                // The server's result replaces the built object, so the attribute calls below use
                // the stored concept, and it becomes row 0's start object.
                con = queryMgr.getThesaurusQuery().addConcept(con);
                element.setStartObject(con);
            }
            else if (!(con.getName().equals(oname) && con.getCode().equals(ocode))) {
                if (DEBUG) System.out.println("TemplateConcept.updating concept '" + con.getName() + "'");
                // The server's updated concept replaces con, so attribute changes below are
                // applied to it.
                con = queryMgr.getThesaurusQuery().updateConcept((DTSConcept)element.getStartObject(), con);
            }
            else {
                // Nothing identifying changed, so attribute calls act on the originally fetched
                // concept rather than on the built copy.
                con = (DTSConcept)element.getStartObject();
            }
            // Set for any kind-type row in the update namespace, even an unchanged one, because
            // the test comes before the modified check. It is the return value when no validator
            // is present.
            boolean hasKind = false; 
            // Rows start at index 1 because row 0 was handled above. Row types with no case below,
            // such as code (2) and id (4) in loadConcept, pass through the switch without a call.
            for (i = 1; i < list.size(); i++) {
                element = list.get(i);
                // Rows whose type object belongs to another namespace are skipped, except defining
                // roles (type 1024), which are saved whatever namespace their type is in.
                if (element.getTypeObject().getNamespaceId() != uid && element.getType() != AttributeObject.DEFINING_ROLE_TYPE) {
                    continue;
                }
                if (element.getType() == AttributeObject.KIND_TYPE) {
                    hasKind = true;
                }
                // Rows that ElementComparator reports as unchanged cause no server call.
                if (!ElementComparator.isModifiedConceptElement(element)) {
                    continue;
                }
                // The casts show the cases: 8 synonyms, 16 properties, 32 and 64 forward and
                // inverse associations, 4096 primitive flag, 2048 defining concepts, 1024 defining
                // roles, 32768 role groups. Most cases delete the start object when the new object
                // is null, add when the start object is null, and otherwise update old to new.
                // Afterwards they store what was written as the start object, so a second save
                // treats it as current.
                switch (element.getType()) {
                    case 8:
                        // A null new object means the row was emptied or its value could not be
                        // built, so any loaded synonym is deleted.
                        if (element.getNewObject() == null) {
                            if (element.getStartObject() != null) {
                                if (DEBUG) System.out.println("TemplateConcept.deleting synonym '" 
                                                              + element.getTypeObject().getName() + "'");
                                queryMgr.getThesaurusQuery().deleteSynonym((Synonym)element.getStartObject());
                                element.setStartObject(null);
                            }
                            break;
                        }
                        Synonym syn = (Synonym)element.getNewObject();
                        if (element.getStartObject() == null) {
                            if (DEBUG) System.out.println("TemplateConcept.adding synonym '" 
                                    + element.getTypeObject().getName() + "'");
                            // The built synonym refers to the built concept object, so it is
                            // pointed at the saved concept before the add.
                            syn.setConcept(con);
                            queryMgr.getThesaurusQuery().addSynonym(syn);
                        }
                        else {
                            if (DEBUG) System.out.println("TemplateConcept.updating synonym '" 
                                    + element.getTypeObject().getName() + "'");
                            queryMgr.getThesaurusQuery().updateSynonym((Synonym)element.getStartObject(), syn);
                        }
                        // The start object becomes the built synonym, not an object returned by
                        // the server.
                        element.setStartObject(syn);
                        break;
                    case 16:
                        // The loaded property is swapped for the entry in con's fetched properties
                        // with the same type and value. If there is no such entry the start object
                        // becomes null, and a row with a value is then added instead of updated.
                        if (element.getStartObject() != null) {
                            element.setStartObject(findPropertyInConcept(con, (DTSProperty)element.getStartObject()));
                        }
                        if (element.getNewObject() == null) {
                            if (element.getStartObject() != null) {
                                if (DEBUG) System.out.println("TemplateConcept.deleting property '" 
                                        + element.getTypeObject().getName() + "'");
                                // Deletion passes both the concept and the server's property
                                // instance found above.
                                queryMgr.getThesaurusQuery().deleteProperty(con, (DTSProperty)element.getStartObject());
                                element.setStartObject(null);
                            }
                            break;
                        }
                        DTSProperty prop = (DTSProperty)element.getNewObject();
                        if (element.getStartObject() == null) {
                            if (DEBUG) System.out.println("TemplateConcept.adding property '" 
                                    + element.getTypeObject().getName() + "'");
                            queryMgr.getThesaurusQuery().addProperty(con, prop);
                        }
                        else {
                            if (DEBUG) System.out.println("TemplateConcept.updating property '" 
                                    + element.getTypeObject().getName() + "'");
                            queryMgr.getThesaurusQuery().updateProperty(con, 
                                                                        (DTSProperty)element.getStartObject(), 
                                                                        prop);
                        }
                        // The built property, with its copied and row-given qualifiers, becomes
                        // the row's current state.
                        element.setStartObject(prop);
                        break;
                    case 32:
                    case 64:
                        if (element.getNewObject() == null) {
                            if (element.getStartObject() != null) {
                                if (DEBUG) System.out.println("TemplateConcept.deleting " 
                                            + ((element.getType() == 32) ? "" : "inverse ") + "association '" 
                                            + element.getTypeObject().getName() + "'");
                                // Forward and inverse rows share this code; only the debug text
                                // and the end that is set on add differ.
                                queryMgr.getAssociationQuery().deleteConceptAssociation((ConceptAssociation)element.getStartObject());
                                element.setStartObject(null);
                            }
                            break;
                        }
                        ConceptAssociation assn = (ConceptAssociation)element.getNewObject();
                        if (element.getStartObject() == null) {
                            if (DEBUG) System.out.println("TemplateConcept.adding " 
                                            + ((element.getType() == 32) ? "" : "inverse ") + "association '" 
                                            + element.getTypeObject().getName() + "'");
                            // On a forward row (32) the saved concept becomes the source; on an
                            // inverse row (64) it becomes the target. addAssociation already
                            // resolved the other end.
                            if (element.getType() == 32) {
                                assn.setFromConcept(con);
                            }
                            else {
                                assn.setToConcept(con);
                            }
                            queryMgr.getAssociationQuery().addConceptAssociation(assn);
                        }
                        else {
                            if (DEBUG) System.out.println("TemplateConcept.updating " 
                                            + ((element.getType() == 32) ? "" : "inverse ") + "association '" 
                                            + element.getTypeObject().getName() + "'");
                            queryMgr.getAssociationQuery().updateConceptAssociation((ConceptAssociation)element.getStartObject(), assn);
                        }
                        element.setStartObject(assn);
                        break;
                    case 4096:
                        // The flag is written only for Ontylog concepts. The row value is compared
                        // with AttributeObject.PRIMITIVE, so any other value, such as DEFINED,
                        // sends false.
                        if (con instanceof OntylogConcept) {
                            if (DEBUG) System.out.println("TemplateConcept.updating primitive/defined");
                            queryMgr.getOntylogExtConceptQuery().updatePrimitive((OntylogConcept)con, 
                                                                                 element.getValue().equals(AttributeObject.PRIMITIVE)); 
                        }
                        break;
                    case 2048:
                        // Defining-concept rows only act on Ontylog concepts; for any other
                        // concept the case makes no call.
                        if (con instanceof OntylogConcept) {
                            if (element.getNewObject() == null) {
                                if (element.getStartObject() != null) {
                                    if (DEBUG) System.out.println("TemplateConcept.deleting defining concept");
                                    queryMgr.getOntylogExtConceptQuery().deleteDefiningConcept((OntylogConcept)con, 
                                                                                               (OntylogConcept)element.getStartObject());
                                    element.setStartObject(null);
                                }
                                // This break is inside the if block but still leaves the switch,
                                // ending the case after a delete.
                                break;
                            }
                            OntylogConcept defcon = (OntylogConcept)element.getNewObject();
                            if (element.getStartObject() == null) {
                                if (DEBUG) System.out.println("TemplateConcept.adding defining concept");
                                queryMgr.getOntylogExtConceptQuery().addDefiningConcept((OntylogConcept)con, defcon);
                            }
                            else {
                                if (DEBUG) System.out.println("TemplateConcept.updating defining concept");
                                queryMgr.getOntylogExtConceptQuery().updateDefiningConcept((OntylogConcept)con, 
                                                                                         (OntylogConcept)element.getStartObject(), 
                                                                                         defcon);
                            }
                            element.setStartObject(defcon);
                        }
                        break;
                    case 1024:
                        // Defining roles are also limited to Ontylog concepts. The update step
                        // passes the old role found again in con by type, value concept and
                        // modifier.
                        if (con instanceof OntylogConcept) {
                            if (element.getNewObject() == null) {
                                if (element.getStartObject() != null) {
                                    if (DEBUG) System.out.println("TemplateConcept.deleting defining role '" 
                                            + element.getTypeObject().getName() + "'");
                                    queryMgr.getOntylogExtConceptQuery().deleteDefiningRole((OntylogConcept)con, 
                                                                                            (DTSRole)element.getStartObject());
                                    element.setStartObject(null);
                                }
                                break;
                            }
                            DTSRole role = (DTSRole)element.getNewObject();
                            if (element.getStartObject() == null) {
                                if (DEBUG) System.out.println("TemplateConcept.adding defining role '" 
                                            + element.getTypeObject().getName() + "'");
                                queryMgr.getOntylogExtConceptQuery().addDefiningRole((OntylogConcept)con, role);
                            }
                            else {
                                if (DEBUG) System.out.println("TemplateConcept.updating defining role '" 
                                            + element.getTypeObject().getName() + "'");
                                // findRoleInConcept returns null when no fetched role matches all
                                // three fields; that null is passed on to the update call.
                                queryMgr.getOntylogExtConceptQuery().updateDefiningRole((OntylogConcept)con, 
                                                                                       findRoleInConcept(con, (DTSRole)element.getStartObject()), 
                                                                                       role);
                            }
                            element.setStartObject(role);
                        }
                        break;
                    case 32768:
                        // Role groups are never updated in place. The old group is ungrouped and
                        // its roles deleted, then the new roles are added ungrouped, fetched again
                        // and grouped. For example, editing a two-role group deletes two roles,
                        // adds two and creates one group from them.
                        if (con instanceof OntylogConcept) {
                            // a cleared row has no new group: only the old group is removed
                            Vector<DTSRole> newRoles = (element.getNewObject() == null) ? new Vector<DTSRole>()
                                    : ((RoleGroup)element.getNewObject()).unGroup();
                            // The check runs before any server change for this row. A cleared row,
                            // with zero roles, passes and only removes the old group.
                            if (newRoles.size() == 1) {
                                throw new Exception("Role Group cannot have a single Role.");
                            }
                            // element.getStartObject() is the old role group
                            if (element.getStartObject() != null) {
                                RoleGroup group = (RoleGroup)element.getStartObject();
                                if (DEBUG) System.out.println("TemplateConcept.ungrouping existing role group");
                                // The group is ungrouped by its number, and con is fetched again.
                                // The code then looks for the group's roles among the fetched
                                // concept's ungrouped (group 0) roles.
                                queryMgr.getOntylogExtConceptQuery().ungroupRoleGroup((OntylogConcept)con, group.getGroupNum());
                                con = getConcept(con.getName(), con.getNamespaceId());
                                if (DEBUG) System.out.println("TemplateConcept.deleting existing roles");
                                Iterator<DTSRole> iter = group.iterator();
                                while (iter.hasNext()) {
                                    DTSRole role = iter.next();
                                    // For each old role, only the first ungrouped role with the
                                    // same type and value concept is deleted; the break stops the
                                    // search there.
                                    DTSRole[] nowRoles = ((OntylogConcept)con).getFetchedDefiningRoles();
                                    for (int idx = 0; idx < nowRoles.length; idx++) {
                                        DTSRole nowRole = nowRoles[idx];
                                        // The null test skips slots already cleared by an earlier
                                        // match.
                                        if (nowRole != null && nowRole.getGroupNum() == 0 && nowRole.getRoleType().equals(role.getRoleType()) && 
                                            nowRole.getValueConcept().equals(role.getValueConcept())) 
                                        {
                                            queryMgr.getOntylogExtConceptQuery().deleteDefiningRole((OntylogConcept)con, nowRole);
                                            nowRoles[idx] = null;
                                            break;
                                        }
                                    }
                                }
                                element.setStartObject(null);
                            }
                            // add new roles to concept
                            if (newRoles.size() > 1) {
                                if (DEBUG) System.out.println("TemplateConcept.adding new roles");
                                for (int idx = 0; idx < newRoles.size(); idx++) {
                                    DTSRole newRole = newRoles.get(idx);
                                    // New roles are added with group number 0, so they exist as
                                    // plain roles before grouping.
                                    newRole.setGroupNum(0);
                                    queryMgr.getOntylogExtConceptQuery().addDefiningRole((OntylogConcept)con, newRole);
                                }
                                // Fetching the concept again lets createRoleGroup receive the
                                // server's role instances instead of the built ones.
                                con = getConcept(con.getName(), con.getNamespaceId());
                                // replace the new roles with their fetched counterparts
                                for (int idx = 0; idx < newRoles.size(); idx++) {
                                    DTSRole oldRole = newRoles.get(idx);
                                    for (DTSRole newRole : ((OntylogConcept)con).getFetchedDefiningRoles()) {
                                        // Matches on group 0, type and value concept, but not the
                                        // modifier. With no break, the last matching fetched role
                                        // replaces the built one.
                                        if (newRole.getGroupNum() == 0 && newRole.getRoleType().equals(oldRole.getRoleType()) &&
                                            newRole.getValueConcept().equals(oldRole.getValueConcept()))
                                        {
                                            newRoles.set(idx, newRole);
                                        }
                                    }
                                }
                                // create new group
                                if (DEBUG) System.out.println("TemplateConcept.creating new role group");
                                queryMgr.getOntylogExtConceptQuery().createRoleGroup((OntylogConcept)con, 
                                                                                     newRoles.toArray(new DTSRole[0]));
                            }
                        }
                        break;
                }
            }
            // After all rows, row 0 is refreshed so its start object holds a fresh fetch of the
            // saved concept.
            if (DEBUG) System.out.println("TemplateConcept.about to reload start object, is it null? " + (list.get(0).getStartObject() == null));
            reloadConceptObject(list, cid);
            if (DEBUG) System.out.println("TemplateConcept.reloaded start object, is it null? " + (list.get(0).getStartObject() == null));
            // Here element is the last row the loop read, or row 0 when the list has only one row,
            // so that row's validator is the one consulted.
            if (element.getValidator() != null) {
                // With a validator, its review of the reloaded concept is returned instead of
                // hasKind.
                return element.getValidator().reviewConcept((DTSConcept)list.get(0).getStartObject());
            }
            return hasKind;
        } catch (Exception e) {
            // While rows are being processed, i points at the failing row. It equals list.size()
            // once the loop has finished, and it is 0 for failures while handling the concept
            // itself.
            if (i < list.size()) {
                System.out.println("TemplateConcept.Error saving Concept element: " + list.get(i));
            }
            else {
                System.out.println("TemplateConcept.Error saving Concept after element processing");
            }
            e.printStackTrace();
            // Uses the built concept's name when there is one; otherwise it uses row 0's raw
            // value.
            String name = (con == null ? list.get(0).getValue() : con.getName());
            // The original stack trace was printed above; the new exception carries only the
            // message text.
            throw new Exception("Error saving concept '" + name + "': " + e.getMessage());
        }
    }

    /**
     * Returns the first fetched property whose type equals the given one and whose value matches
     * exactly, case included, or null if none does.
     */
    private static DTSProperty findPropertyInConcept(DTSConcept con, DTSProperty prop) {
        DTSProperty[] props = con.getFetchedProperties();
        for (DTSProperty nprop : props) {
            if (nprop.getPropertyType().equals(prop.getPropertyType()) && nprop.getValue().equals(prop.getValue())) {
                return nprop;
            }
        }
        return null;
    }

    /**
     * The concept is cast to OntylogConcept; the only caller is inside the Ontylog branch for
     * defining roles. A role matches only if type, value concept and modifier are all equal;
     * otherwise the result is null.
     */
    private static DTSRole findRoleInConcept(DTSConcept con, DTSRole role) {
        DTSRole[] roles = ((OntylogConcept)con).getFetchedDefiningRoles();
        for (DTSRole nrole : roles) {
            if (nrole.getRoleType().equals(role.getRoleType()) && nrole.getValueConcept().equals(role.getValueConcept()) &&
                nrole.getRoleModifier().equals(role.getRoleModifier()))
            {
                return nrole;
            }
        }
        return null;
    }

    /**
     * Load a concept's attributes into an element list.
     */
    static String loadConcept(DTSConcept con, ArrayList<FormElement> list) {
        DTSProperty[] props;
        DTSRole[] roles;
        ConceptAssociation[] assns;
        // Gathers one newline-prefixed message for each value a field would not hold; an empty
        // result means every value loaded as given.
        String errs = "";
        // Used as a set of row names; the stored values are always null. Only the first visible
        // row of each name is filled. Later rows with that name are either added by
        // expandElementList during this call or skipped.
        HashMap<String,String> attributeMap = new HashMap<String,String>();
        for (int i = 0; i < list.size(); i++) {
            FormElement element = list.get(i);
            if (element.isHidden() || attributeMap.containsKey(element.getName())) {
                continue;
            }
            attributeMap.put(element.getName(), null);
            element.clear();
            switch (element.getType()) {
                // Types 1, 2 and 4 are single rows: row 0 gets the name, id and concept, the code
                // row gets the code, and the id row gets the id as decimal text.
                case 1:
                    element.setStartObject(con);
                    element.setValue(con.getName());
                    element.setValueId(con.getId());
                    break;
                case 2:
                    element.setValue(con.getCode());
                    break;
                case 4:
                    element.setValue(con.getId() + "");
                    break;
                // Multi-valued rows follow one pattern. Fetch and sort, null out entries of other
                // types and count them in cnt, stop if nothing matches, add rows, fill consecutive
                // rows while advancing i, then step i back. For example, 5 synonyms with 3 of this
                // type give cnt 2, so rows i to i+2 are filled and i ends at i+2 before the outer
                // i++.
                case 8:
                    Synonym[] syns = con.getFetchedSynonyms();
                    Arrays.sort(syns, synComparator);
                    int cnt = 0;
                    for (int n = 0; n < syns.length; n++) {
                        if (!syns[n].getAssociationType().equals(element.getTypeObject())) {
                            syns[n] = null;
                            cnt++;
                        }
                    }
                    if (cnt == syns.length) {
                        // With no synonym of this type the row keeps the blank state set by
                        // clear().
                        break;
                    }
                    expandElementList(list, i, syns.length - cnt);
                    for (int n = 0; n < syns.length; n++) {
                        if (syns[n] == null) {
                            continue;
                        }
                        element = list.get(i++);
                        element.setStartObject(syns[n]);
                        element.setValue(makeQualifiedName(syns[n].getTerm(), element));
                        element.setValueId(syns[n].getTerm().getId());
                        // The row's checkbox shows whether the synonym is preferred.
                        element.getCheckbox().setSelected(syns[n].isPreferred());
                    }
                    // Steps back onto the last filled row, so the outer loop's increment lands on
                    // the row after the group.
                    i--;                                    
                    break;
                case 16:
                    props = con.getFetchedProperties();
                    Arrays.sort(props, propComparator);
                    cnt = 0;
                    for (int n = 0; n < props.length; n++) {
                        if (!props[n].getPropertyType().equals(element.getTypeObject())) {
                            props[n] = null;
                            cnt++;
                        }
                    }
                    if (cnt == props.length) {
                        break;
                    }
                    expandElementList(list, i, props.length - cnt); 
                    for (int n = 0; n < props.length; n++) {
                        if (props[n] == null) {
                            continue;
                        }
                        element = list.get(i++);
                        // The value is read back from the field. If the field does not hold it
                        // exactly, an error is recorded and the row gets no start object.
                        element.setValue(props[n].getValue());
                        if (!element.getValue().equals(props[n].getValue())) {
                            String err = "Improper value '" + props[n].getValue() + "' for '" + element.getName() + "'.";
                            errs += "\n" + err;
                            System.out.println("TemplateConcept:" + err);
                        }
                        else {
                            element.setStartObject(props[n]);
                        }
                        // i has already moved past the row just filled, so i-1 addresses that
                        // row's qualifier subrows.
                        errs += loadQualifiers(list.get(i-1).getSubelements(), props[n]);
                    }
                    i--;
                    break;
                case 32:
                case 64:
                    // Type 32 rows use forward associations sorted by target; type 64 rows use
                    // inverse ones sorted by source. Both are then filtered by association type.
                    if (element.getType() == 32) {
                        assns = con.getFetchedConceptAssociations();
                        Arrays.sort(assns, assnComparator);
                    }
                    else {
                        assns = con.getFetchedInverseConceptAssociations();
                        Arrays.sort(assns, invComparator);
                    }
                    cnt = 0;
                    for (int n = 0; n < assns.length; n++) {
                        if (!assns[n].getAssociationType().equals(element.getTypeObject())) {
                            assns[n] = null;
                            cnt++;
                        }
                    }
                    if (cnt == assns.length) {
                        break;
                    }
                    expandElementList(list, i, assns.length - cnt);
                    for (int n = 0; n < assns.length; n++) {
                        if (assns[n] == null) {
                            continue;
                        }
                        element = list.get(i++);
                        element.setStartObject(assns[n]);
                        if (element.getType() == 32) {
                            // Forward rows show the target and inverse rows show the source, with
                            // a bracketed namespace suffix when it differs from the row's
                            // namespace.
                            element.setValue(makeQualifiedName(assns[n].getToConcept(), element));
                            element.setValueId(assns[n].getToConcept().getId());
                        }
                        else {
                            element.setValue(makeQualifiedName(assns[n].getFromConcept(), element));
                            element.setValueId(assns[n].getFromConcept().getId());
                        }
                        errs += loadQualifiers(list.get(i-1).getSubelements(), assns[n]);
                    }
                    i--;
                    break;
                case 4096:
                    if (con instanceof OntylogConcept) {
                        // The start object is the PRIMITIVE or DEFINED text itself, not a server
                        // object.
                        String primitive = (((OntylogConcept)con).getFetchedPrimitive() ? AttributeObject.PRIMITIVE : AttributeObject.DEFINED);
                        element.setStartObject(primitive);
                        element.setValue(primitive);
                    }
                    else {
                        // A non-Ontylog concept leaves this row empty; the defining-concept,
                        // defining-role and kind rows do the same below.
                        element.setValue("");
                    }
                    break;
                case 2048:
                    if (con instanceof OntylogConcept) {
                        OntylogConcept[] cons = ((OntylogConcept)con).getFetchedDefiningConcepts();
                        // Defining concepts are not filtered by type, so each one gets a row. With
                        // none, the row stays blank and i is not changed.
                        if (cons.length != 0) {
                            Arrays.sort(cons, defconComparator);
                            expandElementList(list, i, cons.length);
                            for (int n = 0; n < cons.length; n++) {
                                element = list.get(i++);
                                element.setStartObject(cons[n]);
                                element.setValue(makeQualifiedName(cons[n], element));
                                element.setValueId(cons[n].getId());
                            }
                            i--;
                        }
                    }
                    else {
                        element.setValue("");
                    }
                    break;
                case 1024:
                    if (con instanceof OntylogConcept) {
                        roles = ((OntylogConcept)con).getFetchedDefiningRoles();
                        Arrays.sort(roles, roleComparator);
                        cnt = 0;
                        for (int n = 0; n < roles.length; n++) {
                            // Only ungrouped roles (group 0) of this row's role type load here;
                            // grouped roles load through role-group rows.
                            if (!roles[n].getRoleType().equals(element.getTypeObject()) || roles[n].getGroupNum() != 0) {
                                roles[n] = null;
                                cnt++;
                            }
                        }
                        if (cnt == roles.length) {
                            break;
                        }
                        expandElementList(list, i, roles.length - cnt); 
                        for (int n = 0; n < roles.length; n++) {
                            if (roles[n] == null) {
                                continue;
                            }
                            element = list.get(i++);
                            element.setStartObject(roles[n]);
                            element.setValue(makeQualifiedName(roles[n].getValueConcept(), element));
                            element.setValueId(roles[n].getValueConcept().getId());
                            // The role's modifier goes into the row's first qualifier subrow.
                            errs += loadRoleQualifier(list.get(i-1).getSubelements(), roles[n]);
                        }
                        i--;
                    }
                    else {
                        element.setValue("");
                    }
                    break;
                case 32768:
                    // The label is set before the Ontylog check, so the row reads "Role Group"
                    // even when no group matches.
                    element.setValue("Role Group");
                    if (con instanceof OntylogConcept) {
                        RoleGroup[] groups = ((OntylogConcept)con).getDefiningRoleGroups();
                        Arrays.sort(groups, groupComparator);
                        cnt = 0;
                        for (int n = 0; n < groups.length; n++) {
                            // A group is kept only if its role types fit this row's subrows one
                            // for one, as hasGroupSignature checks.
                            if (!hasGroupSignature(groups[n], element)) {
                                groups[n] = null;
                                cnt++;
                            }
                        }
                        if (cnt == groups.length) {
                            break;
                        }
                        expandElementList(list, i, groups.length - cnt);                     
                        for (int n = 0; n < groups.length; n++) {
                            if (groups[n] == null) continue;
                            element = list.get(i++);
                            element.setStartObject(groups[n]);
                            element.setValue("Role Group");
                            // Each kept group's roles fill the subrows of the row just taken, at
                            // i-1.
                            errs += loadRoles(list.get(i-1).getSubelements(), groups[n]);
                        }
                        i--;
                    }
                    break;
                case 8192:
                    if (con instanceof OntylogConcept) {
                        // Shows the name of the concept's fetched kind.
                        element.setValue(((OntylogConcept)con).getFetchedKind().getName());
                    }
                    else {
                        element.setValue("");
                    }
                    break;
            }
        }
        return errs;
    }

    /**
     * Group 0 holds ungrouped roles and never matches. Otherwise the role count must equal the
     * subrow count, and each subrow's role type claims one unclaimed role of that type. For
     * example, a group {A, B} matches subrows [A, B] with cnt 2. Against [A, A] the second A finds
     * nothing left to claim, so cnt is 1 and the result is false.
     */
    private static boolean hasGroupSignature(RoleGroup group, FormElement element) {
        if (group.getGroupNum() == 0) return false;
        if (group.getNumberOfRoles() != element.getSubelements().size()) return false;
        List<FormElement> subs = element.getSubelements();
        Vector roles = group.unGroup();
        int cnt = 0;
        loop:
        for (int elemIdx = 0; elemIdx < subs.size(); elemIdx++) {
            DTSRoleType roleType = (DTSRoleType)subs.get(elemIdx).getTypeObject(); 
            for (int idx = 0; idx < roles.size(); idx++) {
                if (roles.get(idx) == null) continue;
                if (((DTSRole)roles.get(idx)).getRoleType().equals(roleType)) {
                    // Nulling the claimed role means a repeated role type in the subrows must find
                    // a second role of that type.
                    roles.set(idx, null);
                    cnt++;
                    continue loop;
                }
            }
        }
        if (cnt == roles.size()) return true;
        return false;
    }
    
    /**
     * Each subrow takes the first unclaimed role of its own type and shows its value concept, id
     * and modifier. Clearing claimed roles lets two subrows of the same type take two different
     * roles. A subrow with no role of its type is not changed.
     */
    private static String loadRoles(List<FormElement> roleList, RoleGroup group) {
        String errs = "";
        Vector roles = group.unGroup();
        for (int elemIdx = 0; elemIdx < roleList.size(); elemIdx++) {
            FormElement element = roleList.get(elemIdx);
            DTSRoleType roleType = (DTSRoleType)element.getTypeObject(); 
            for (int idx = 0; idx < roles.size(); idx++) {
                if (roles.get(idx) == null) continue;
                if (((DTSRole)roles.get(idx)).getRoleType().equals(roleType)) {
                    element.setStartObject((DTSRole)roles.get(idx));
                    element.setValue(makeQualifiedName(((DTSRole)roles.get(idx)).getValueConcept(), element));
                    element.setValueId(((DTSRole)roles.get(idx)).getValueConcept().getId());
                    errs += loadRoleQualifier(roleList.get(elemIdx).getSubelements(), (DTSRole)roles.get(idx));
                    roles.set(idx, null);
                    break;
                }
            }
        }
        return errs;
    }
    
    /**
     * Only the first qualifier subrow is used; it receives the role modifier's name and its field
     * is enabled. A role row with no subrows loads nothing and reports no error.
     */
    private static String loadRoleQualifier(List<FormElement> qualList, DTSRole role) {
        String err = "";
        String mod = role.getRoleModifier().getName();
        if (qualList.size() == 0) return "";
        FormElement element = qualList.get(0);
        element.setValue(mod);
        element.getField().getComponent().setEnabled(true);
        // If the field does not hold the modifier name exactly, a newline-prefixed error is
        // returned.
        if (!element.getValue().equals(mod)) {
            err = "Improper value '" + mod + "' for '" + element.getName() + "'.";
            System.out.println("TemplateConcept:" + err);
            return "\n" + err;
        }
        return "";
    }
    
    /**
     * Fills qualifier subrows the same way loadConcept fills attribute rows: per subrow type,
     * filter, add rows, fill, then step i back. Each value's field is enabled and read back, and
     * mismatches are reported.
     */
    private static String loadQualifiers(List<FormElement> qualList, 
                                         com.eltelor.dts.client.attribute.QualifiedObject qobj) 
    {
        String errs = "";
        DTSQualifier[] quals = qobj.getFetchedQualifiers();
        // With no qualifier subrows or no qualifiers there is nothing to fill, and the result is
        // empty.
        if (qualList.size() == 0 || quals.length == 0) {
            return "";
        }
        for (int i = 0; i < qualList.size(); i++) {
            QualifierType qtype = (QualifierType)qualList.get(i).getTypeObject();
            // The qualifiers are read and sorted again for each subrow type before filtering
            // writes nulls into the array.
            quals = qobj.getFetchedQualifiers();
            Arrays.sort(quals, qualComparator);
            // mark non matching qualifiers with null and cnt matching qual values 
            int cnt = 0;
            for (int n = 0; n < quals.length; n++) {
                if (!quals[n].getQualifierType().equals(qtype)) {
                    quals[n] = null;
                    cnt++;
                }
            }
            // A subrow type with no qualifiers is left as it is.
            if (cnt == quals.length) continue;
            // expand element list
            expandElementList(qualList, i, quals.length - cnt); 
            // set values from newly sorted qualifiers
            for (int n = 0; n < quals.length; n++) {
                if (quals[n] == null) {
                    continue;
                }
                FormElement element = qualList.get(i++);
                element.setValue(quals[n].getValue());
                element.getField().getComponent().setEnabled(true);
                if (!element.getValue().equals(quals[n].getValue())) {
                    String err = "Improper value '" + quals[n].getValue() + "' for '" + element.getName() + "'.";
                    errs += "\n" + err;
                    System.out.println("TemplateConcept:" + err);
                }
            }
            // Steps back onto the last filled subrow so the loop's increment moves on to the next
            // type.
            i--;
        }
        return errs;
    }
    
    /**
     * Makes sure at least cnt rows named like the row at idx run from idx onward. It finds where
     * the existing run of same-named rows ends, then inserts copies of the row before the gap
     * until the run reaches idx+cnt. For example, idx 4 and cnt 3 with rows 4 and 5 already named
     * alike gives i 6, and one copy of row 5 is inserted at 6. Rows are never removed.
     */
    private static void expandElementList(List<FormElement> list, int idx, int cnt) {
        // A count below 2 needs only the row at idx, which always exists.
        if (cnt < 2) return;
        FormElement element = list.get(idx);
        String name = element.getName();
        int i;
        for (i = idx + 1; i < list.size() && name.equals(list.get(i).getName()); i++) {};
        while (i < idx + cnt) {
            list.add(i, new FormElement(list.get(i-1)));
            i++;
        }
    }
    
    /**
     * Tries three lookups in the namespace id, in order: by row 0's name, then by the id of the
     * previous start object, then by the code in the "Concept Code" row. The result, which may be
     * null, becomes row 0's start object.
     */
    private static void reloadConceptObject(ArrayList<FormElement> list, int id) {
        FormElement element = list.get(0);
        try {
            if (DEBUG) System.out.println("TemplateEditor.reload fetching concept with name '" + element.getValue());
            DTSConcept con = DTSAppManager.getQuery().getThesaurusQuery().findConceptByName(element.getValue(), id, ALL_ATTRIBUTES);
            if (con == null && element.getStartObject() != null) {
                if (DEBUG) System.out.println("TemplateEditor.reload found nothing, trying id " + 
                                       ((DTSConcept)element.getStartObject()).getId());
                con = DTSAppManager.getQuery().getThesaurusQuery().findConceptById(((DTSConcept)element.getStartObject()).getId(),
                                                                                   id, 
                                                                                   ALL_ATTRIBUTES);
                // When only the id lookup finds the concept, row 0's value becomes the server's
                // name for it.
                if (con != null) {
                    element.setValue(con.getName());
                }
            }
            // The code lookup is used only when row 1 is named "Concept Code" and has a non-null
            // value.
            if (con == null && list.size() > 1 && list.get(1).getName().equals("Concept Code")
                        && list.get(1).getValue() != null) 
            {
                if (DEBUG) System.out.println("TemplateEditor.reload found nothing, trying code '" + 
                                       list.get(1).getValue() + "'");
                con = DTSAppManager.getQuery().getThesaurusQuery().findConceptByCode(list.get(1).getValue(),
                                                                                     id, 
                                                                                     ALL_ATTRIBUTES);
            }
            element.setStartObject(con);
        }
        catch (Exception e) {
            System.out.println("TemplateEditor.error loading concept '" + element.getValue() + "'");
            e.printStackTrace();
            // Any exception leaves row 0 with no start object.
            element.setStartObject(null);
        }
    }

    /**
     * The namespace type decides between building an OntylogConcept and a plain DTSConcept. Rows
     * are then turned into attributes through the add helpers, each of which also sets that row's
     * new object.
     */
    private static DTSConcept buildNewConcept(ArrayList<FormElement> list, int id) throws Exception {
        DTSObject object;
        // i is the first attribute row: 1, or 3 when code and id rows are present. numRoleGroups
        // numbers built groups 1, 2 and so on in row order.
        int i = 1, numRoleGroups = 0;
        NamespaceType nstype = TemplateKBUtils.getNamespaceById(id).getNamespaceType();
        // Both the Ontylog and the Ontylog-extension namespace types produce an OntylogConcept.
        boolean isOntylog = nstype.equals(NamespaceType.ONTYLOG) || nstype.equals(NamespaceType.ONTYLOG_EXTENSION);
        FormElement element = list.get(0);
        String conname = element.getValue();
        if (element.getStartObject() != null) {
            DTSConcept con = (DTSConcept)element.getStartObject();
            if (isOntylog) {
                // An existing concept keeps its fetched id and code but takes the name from row 0.
                // Its Ontylog form starts out primitive, and a primitive row can override that
                // later.
                object = new OntylogConcept(conname, con.getId(), con.getCode(), id);
                ((OntylogConcept)object).setFetchedPrimitive(true);
            }
            else {
                object = new DTSConcept(conname, con.getId(), con.getCode(), id);
            }
            // For an existing concept the code and id rows are skipped, so their values do not
            // reach the built concept.
            if (hasCodeAndId(list)) {
                i += 2;
            }
        }
        else if (hasCodeAndId(list)) {
            int cid;
            try {
                // The id row must parse as an int: "1045" gives 1045, while "10a" ends the save
                // with "Concept Id must be an integer."
                cid = Integer.parseInt(list.get(2).getValue());
            }
            catch (NumberFormatException nfe) {
                throw new Exception("Concept Id must be an integer.");
            }
            if (isOntylog) {
                object = new OntylogConcept(conname, cid, list.get(1).getValue(), id);
            }
            else {
                object = new DTSConcept(conname, cid, list.get(1).getValue(), id);
            }
            i += 2;
        }
        else if (isOntylog) {
            // A new Ontylog concept without code and id rows gets id -1 and a null code.
            object = new OntylogConcept(conname, -1, null, id);
        }
        else {
            object = new DTSConcept(conname, id);
        }
        for ( ; i < list.size(); i++) {
            element = list.get(i);
            // Every row's new object is cleared first, so rows skipped below keep null, which
            // saveConcept treats as a deletion.
            element.setNewObject(null);
            if (element.getValue().equals("")) {
                continue;
            }
            // These types match saveConcept's switch; rows of types 1, 2, 4 and 8192 add nothing
            // to the built concept.
            switch (element.getType()) {
                case 8:
                    addSynonym((DTSConcept)object, element);
                    break;
                case 16:
                    addProperty((DTSConcept)object, element);
                    break;
                case 32:
                case 64:
                    addAssociation((DTSConcept)object, element);
                    break;
                case 4096:
                    addPrimitive((DTSConcept)object, element);
                    break;
                case 2048:
                    addDefiningConcept((DTSConcept)object, element);
                    break;
                case 1024:
                    addDefiningRole((DTSConcept)object, element);
                    break;
                case 32768:
                    // Pre-increment numbers the first group 1.
                    addRoleGroup((DTSConcept)object, element, ++numRoleGroups);
                    break;
            }
        }
        if (DEBUG) dumpConcept((DTSConcept)object);
        return (DTSConcept)object;
    }

    /**
     * Prints the concept header and each of its attributes, Ontylog parts first; called only when
     * DEBUG is set.
     */
    private static void dumpConcept(DTSConcept con) {
        System.out.println("Concept: " + con.getName() + " <" + con.getCode() + "," + con.getId() + ">");
        if (con instanceof OntylogConcept) {
            dumpPrimitive(((OntylogConcept)con).getFetchedPrimitive());
            dumpKind(((OntylogConcept)con).getFetchedKind());
            for (OntylogConcept defCon : ((OntylogConcept)con).getFetchedDefiningConcepts()) {
                dumpDefiningConcept(defCon);
            }
            for (DTSRole role : ((OntylogConcept)con).getFetchedDefiningRoles()) {
                dumpDefiningRole(role);
            }
        }
        for (Synonym syn : con.getFetchedSynonyms()) {
            dumpSynonym(syn);
        }
        for (DTSProperty prop : con.getFetchedProperties()) {
            dumpProperty(prop);
        }
        for (ConceptAssociation assn : con.getFetchedConceptAssociations()) {
            dumpConceptAssociation(assn);
        }
        for (ConceptAssociation assn : con.getFetchedInverseConceptAssociations()) {
            dumpInverseConceptAssociation(assn);
        }
    }

    private static void dumpPrimitive(boolean b) {
        System.out.println("  " + (b ? "Primitive" : "Defined"));
    }

    private static void dumpKind(Kind kind) {
        System.out.println("  Kind: "+ kind);
    }
    
    private static void dumpDefiningConcept(OntylogConcept con) {
        System.out.println("  DefiningConcept: " + con.getName());
    }

    /**
     * The group number is shown in brackets only for grouped roles, such as "[2]".
     */
    private static void dumpDefiningRole(DTSRole role) {
        System.out.println("  Defining Role: " + role.getRoleType().getName() + "=" + role.getRoleModifier() + 
                           " " + role.getValueConcept().getName() + 
                           (role.getGroupNum() == 0 ? "" : "[" + role.getGroupNum() + "]"));
    }
    private static void dumpSynonym(Synonym syn) {
        System.out.println("  Synonym: " + syn.getAssociationType().getName() + "=" + 
                                syn.getTerm().getName());
    }

    private static void dumpProperty(DTSProperty prop) {
        System.out.println("  Property: " + prop.getPropertyType().getName() + "=" + prop.getValue());
    }

    private static void dumpConceptAssociation(ConceptAssociation assn) {
        System.out.println("  Association: " + assn.getAssociationType().getName() + "=" + 
                                assn.getToConcept().getName());
    }
    
    private static void dumpInverseConceptAssociation(ConceptAssociation assn) {
        System.out.println("  Inv. Association: " + assn.getAssociationType().getName() + "=" + 
                                assn.getFromConcept().getName());
    }
    
    /**
     * The row's text is stored as the new object, and the flag is true only for
     * AttributeObject.PRIMITIVE. The cast assumes an Ontylog concept.
     */
    private static void addPrimitive(DTSConcept con, FormElement element) {
        String primitive = element.getValue();
        element.setNewObject(primitive);
        ((OntylogConcept)con).setFetchedPrimitive(primitive.equals(AttributeObject.PRIMITIVE));
    }
    
    private static void addDefiningConcept(DTSConcept con, FormElement element) {
        // An unresolved value is logged and leaves the new object null; saveConcept then deletes
        // any loaded defining concept for the row.
        OntylogConcept xCon = (OntylogConcept)getConceptForValue(element.getValue(), element); 
        if (xCon != null) {
            element.setNewObject(xCon);
            ((OntylogConcept)con).addDefiningConcept(xCon);
        }
        else {
            System.out.println("TemplateConcept: Null concept: '" + element.getValue() + "'");
        }
    }

    private static void addDefiningRole(DTSConcept con, FormElement element) {
        // makeRole sets the row's new object itself; a value that does not resolve is only logged.
        DTSRole role = makeRole(con, element);
        if (role != null) {
            ((OntylogConcept)con).addDefiningRole(role);
        }
        else {
            System.out.println("TemplateConcept: Null role concept: '" + element.getValue() + "'");
        }
    }
     
    /**
     * Builds a group numbered num in the concept's namespace. Each filled subrow adds a role both
     * to the group and, directly, to the built concept. The group is stored as the new object even
     * with zero or one role; saveConcept later rejects a single-role group.
     */
    private static void addRoleGroup (DTSConcept con, FormElement element, int num) {
        RoleGroup group = new RoleGroup(num, con.getNamespaceId());
        for (FormElement subElement : element.getSubelements()) {
            // Empty subrows are skipped, so a group can end up with fewer roles than subrows.
            if (subElement.getValue().equals("")) continue;
            DTSRole role = makeRole(con, subElement);
            if (role != null) {
                group.add(role);
                ((OntylogConcept)con).addDefiningRole(role);
            }
            else {
                System.out.println("TemplateConcept: Null role group concept: '" + element.getValue() + "'");
            }
        }
        element.setNewObject(group);
    }
    
    /**
     * The modifier comes from the first subrow, or SOME when there is none or its name is not
     * recognized. The role is built with group number 0, and the row's new object is set only when
     * the value concept resolves.
     */
    private static DTSRole makeRole(DTSConcept con, FormElement element) {
        DTSRole role = null;
        DTSRoleType rtype = (DTSRoleType)element.getTypeObject();
        OntylogConcept xCon = (OntylogConcept)getConceptForValue(element.getValue(), element); 
        if (xCon != null) {
            List<FormElement> qualifiers = element.getSubelements();
            String val;
            if (qualifiers.size() > 0) {
                val = qualifiers.get(0).getValue();
            }
            else {
                val = RoleModifier.SOME.getName();
            }
            RoleModifier mod = RoleModifier.toConstant(val);
            if (mod == null) {
                mod = RoleModifier.SOME;
            }
            role = new DTSRole(rtype, xCon, mod, 0);
            element.setNewObject(role);
        }
        return role;
    }

    /**
     * A value that names no known term creates a new term on the server at once, before the
     * concept is validated or saved. Failures are logged; for an existing synonym they abort the
     * save, otherwise they leave the element's new object null.
     */
    private static void addSynonym(DTSConcept con, FormElement element) {
        try {
            AssociationType stype = (AssociationType)element.getTypeObject();
            // Looks the value up as a term name, qualified with the row's concept namespace when
            // it has no suffix.
            Term term = getTermForValue(element.getValue(), element);
            if (term == null) {
                term = new Term(element.getValue(), con.getNamespaceId());
                term = DTSAppManager.getQuery().getTermQuery().addTerm(term);
            }
            // The preferred flag comes from the row.
            Synonym syn = new Synonym(con, stype, term, element.isPreferred());
            element.setNewObject(syn);
            con.addSynonym(syn);
        }
        catch (Exception e) {
            System.out.println("TemplateEditor.Error creating synonym '" + element.getValue() + "'");
            e.printStackTrace();
            if (element.getStartObject() != null) {
                throw new RuntimeException("Error creating synonym '" + element.getValue() + "': " + e.getMessage(), e);
            }
        }
    }

    /**
     * The value goes through TemplateKBUtils.updateValue first, and any change is logged. For a
     * loaded property, qualifiers whose type has no subrow are copied in before the subrow
     * qualifiers are added, so they survive the rebuild.
     */
    private static void addProperty(DTSConcept con, FormElement element) {
        DTSPropertyType ptype = (DTSPropertyType)element.getTypeObject();
        String value = TemplateKBUtils.updateValue(element.getValue());
        if (!value.equals(element.getValue())) {
            System.out.println("TemplateConcept.converted property value='" + value + "'");
        }
        DTSProperty prop = new DTSProperty(ptype, value);
        if (element.getStartObject() != null) {
            copyExistingQualifiers(prop, element);
        }
        List<FormElement> qualifiers = element.getSubelements();
        for (int i = 0; i < qualifiers.size(); i++) {
            addQualifier(prop, qualifiers.get(i));
        }
        element.setNewObject(prop);
        con.addProperty(prop);
    }
    
    /**
     * Copies each old qualifier whose type matches no subrow's attribute type. For example, with
     * old qualifiers of types A and B and only an A subrow, B is copied, while A is rebuilt from
     * the subrow or dropped if that subrow is empty.
     */
    private static void copyExistingQualifiers(com.eltelor.dts.client.attribute.QualifiedObject qobj, FormElement element) {
        // copy existing qualifiers from fetched attribute that are not in the element's qualifier list
        DTSQualifier[] oldQuals = 
                ((com.eltelor.dts.client.attribute.QualifiedObject)element.getStartObject()).getFetchedQualifiers(); 
        List<FormElement> qualifiers = element.getSubelements();
        for (int i = 0; i < oldQuals.length; i++) {
           int j;
           for (j = 0; j < qualifiers.size(); j++) {
               if (oldQuals[i].getQualifierType().equals(qualifiers.get(j).getAttribute().getTypeObject())) break;
           }
           if (j == qualifiers.size()) {
               qobj.addQualifier(oldQuals[i]);
           }
        }
    }
    
    /**
     * A forward row (32) makes the built concept the source and the resolved concept the target;
     * inverse rows swap them. Existing qualifiers are copied and subrow qualifiers added as in
     * addProperty. An unresolved value is logged and leaves the new object null.
     */
    private static void addAssociation(DTSConcept con, FormElement element) {
        AssociationType atype = (AssociationType)element.getTypeObject();
        ConceptAssociation assn;
        DTSConcept xCon = getConceptForValue(element.getValue(), element); 
        if (xCon != null) {
            if (element.getType() == 32) {
                assn = new ConceptAssociation(con, atype, xCon);
                if (element.getStartObject() != null) {
                    copyExistingQualifiers(assn, element);
                }
            }
            else {
                assn = new ConceptAssociation(xCon, atype, con);
                if (element.getStartObject() != null) {
                    copyExistingQualifiers(assn, element);
                }
            }
            List<FormElement> qualifiers = element.getSubelements();
            for (int i = 0; i < qualifiers.size(); i++) {
                addQualifier(assn, qualifiers.get(i));
            }
            element.setNewObject(assn);
            con.addConceptAssociation(assn);
        }
        else {
            System.out.println("TemplateConcept: Null concept: '" + element.getValue() + "'");
        }
    }

    /**
     * The value goes through TemplateKBUtils.updateValue. An empty result adds nothing, so
     * clearing a qualifier subrow removes that qualifier from the rebuilt attribute.
     */
    private static void addQualifier(com.eltelor.dts.client.attribute.QualifiedObject obj, FormElement element) {
        // skip adding qualifier if new value is empty (delete). 
        String value = TemplateKBUtils.updateValue(element.getValue());
        if (value.equals("")) {
            return;
        }
        DTSQualifier qual = new DTSQualifier((QualifierType)element.getTypeObject(), value);
        obj.addQualifier(qual);
    }
    
    /**
     * Decided by row 1's name alone; row 2 is then read as the id row.
     */
    private static boolean hasCodeAndId(ArrayList<FormElement> list) {
        if (list.size() < 2) {
            return false;
        }
        return list.get(1).getName().equals("Concept Code");
    }

    /**
     * A value without a trailing "]" gets the row's concept namespace appended in brackets, so
     * "Fever" becomes "Fever[<namespace>]". Values that already end in "]", as makeQualifiedName
     * produces for other namespaces, are used as given.
     */
    private static DTSConcept getConceptForValue(String name, FormElement element) {
        if (!name.endsWith("]")) {
            name += "[" + element.getConceptNamespace() + "]";
        }
        return (DTSConcept)QualifiedObject.getObjectForName(name, QualifiedObject.CONCEPT);
    }

    private static Term getTermForValue(String name, FormElement element) {
        if (!name.endsWith("]")) {
            name += "[" + element.getConceptNamespace() + "]";
        }
        Term term = (Term)QualifiedObject.getObjectForName(name, QualifiedObject.TERM);
        // If the resolved term's id differs from the id the row holds, the term is looked up again
        // by name, row id and namespace.
        if (term != null && term.getId() != element.getValueId()) {
            System.out.println("TemplateConcept.id mismatch id=" + term.getId() + 
                                     " element Id=" + element.getValueId());
            // check if underlying qualified object map is out of sync
            Term idTerm = TemplateTerm.getTerm(term.getName(), element.getValueId(), term.getNamespaceId());
            // an ambiguous name gives no term: keep the first lookup's
            if (idTerm != null) {
                term = idTerm;
            }
            // The resolution message is printed only when the ids now agree.
            if (term.getId() == element.getValueId()) {
                System.out.println("TemplateConcept.id mismatch resolved");
            }
        }
        return term;
    }

    /**
     * Returns the bare name when the object's namespace is the row's concept namespace, and
     * otherwise appends the namespace name in brackets. getConceptForValue and getTermForValue
     * accept both forms.
     */
    private static String makeQualifiedName(DTSObject obj, FormElement element) {
        int id = TemplateKBUtils.getNamespaceId(element.getConceptNamespace());
        if (obj.getNamespaceId() == id) {
            return obj.getName();
        }
        else {
            return obj.getName() + "[" + TemplateKBUtils.getNamespaceName(obj.getNamespaceId()) + "]";
        }
    }
}
