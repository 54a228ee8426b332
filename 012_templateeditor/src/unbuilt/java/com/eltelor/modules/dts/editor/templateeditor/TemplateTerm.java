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

/**
 * Static helpers that move a Term between the knowledge base and a template's form element list,
 * whose element 0 always holds the term name and the loaded Term as its start object.
 */
class TemplateTerm {

    // Comparators to allow sorting of various types of elements for consistency of display
    static Comparator<DTSProperty> propComparator = new Comparator<DTSProperty>() {
        @Override
        public int compare(DTSProperty prop1, DTSProperty prop2) {
            return prop1.getValue().compareToIgnoreCase(prop2.getValue());
        }
    };

    static Comparator<TermAssociation> assnComparator = new Comparator<TermAssociation>() {
        @Override
        public int compare(TermAssociation assn1, TermAssociation assn2) {
            return assn1.getToTerm().getName().compareToIgnoreCase(assn2.getToTerm().getName());
        }
    };

    static Comparator<TermAssociation> invComparator = new Comparator<TermAssociation>() {
        @Override
        public int compare(TermAssociation inv1, TermAssociation inv2) {
            return inv1.getFromTerm().getName().compareToIgnoreCase(inv2.getFromTerm().getName());
        }
    };

    static Comparator<DTSQualifier> qualComparator = new Comparator<DTSQualifier>() {
        @Override
        public int compare(DTSQualifier qual1, DTSQualifier qual2) {
            return qual1.getValue().compareToIgnoreCase(qual2.getValue());
        }
    };


    /**
     * Looks up by id when id is zero or more, otherwise by name; an ambiguous name (more than one
     * match), no match or any lookup failure all give null.
     */
    static Term getTerm(String name, int id, int spaceId) {
        try {
            if (id >= 0)
                return DTSAppManager.getQuery().getTermSearchQuery().findTermById(id, spaceId, TermAttributeSetDescriptor.ALL_ATTRIBUTES);
            Term[] terms = DTSAppManager.getQuery().getTermSearchQuery().findTermsByName(name, spaceId, TermAttributeSetDescriptor.ALL_ATTRIBUTES);
            if (terms.length == 0) {
                return null;
            } else if (terms.length != 1) {
                return null;
            }
            return terms[0];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an empty string on success, else a message for display; the term is always taken
     * from element 0's start object.
     */
    static String deleteTerm(ArrayList<FormElement> list) {
        Term term = (Term) list.get(0).getStartObject();
        try {
            DTSAppManager.getQuery().getTermQuery().deleteTerm(term);
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "Error deleting Term '" + term.getName() + "': " + e.getMessage();
        }
    }

    /**
     * Builds the term from the form, validates it, then adds or updates it before touching
     * properties and associations, because those need the saved term and its id. Returns the
     * validator's rebuild flag, or false without a validator; any failure is rethrown with the
     * term name prefixed.
     */
    static boolean saveTerm(ArrayList<FormElement> list) throws Exception {
        Term term = null;
        DTSQuery queryMgr = DTSAppManager.getQuery();
        int i = 0;
        try {
            FormElement element = list.get(0);

            // Remember original name to catch case of only changed attribute, not name.
            String ocode = "";
            String oname = "";
            if (element.getStartObject() != null) {
                oname = ((Term) element.getStartObject()).getName();
                ocode = ((Term) element.getStartObject()).getCode();
            }

            int cid = TemplateKBUtils.getNamespaceId(element.getConceptNamespace());
            int uid = TemplateKBUtils.getNamespaceId(element.getUpdateNamespace());

            // build an exact replica (minus assns, props and updates) of the Term to be saved/created
            term = buildNewTerm(list, cid);

            String err;
            if (element.getValidator() != null) {
                // A failed validation reloads element 0 from the knowledge base first, so the form
                // is not left holding the unsaved built term.
                if (!(err = element.getValidator().validateTerm(term)).equals("")) {  // validate before trying any updates
                    reloadTermObject(list, term);
                    throw new Exception(err);
                }
            }

            if (element.getStartObject() == null) {
                // create a new Term
                term = queryMgr.getTermQuery().addTerm(term);
            } else {
                // The plain term is only updated when name or code differ; otherwise the already
                // loaded object is kept.
                if (term.getName().equals(oname) && term.getCode().equals(ocode)) {
                    // neither name nor code changed, so keep the existing term object
                    term = (Term) element.getStartObject();
                } else {
                    // update the existing Term, substituting updated data members (minus assns and props)
                    term = queryMgr.getTermQuery().updateTerm((Term) element.getStartObject(), term);
                    // must reload so next updates don't use old term object
                    term = queryMgr.getTermQuery().findTermById(term.getId(), term.getNamespaceId(), TermAttributeSetDescriptor.ALL_ATTRIBUTES);
                }
            }

            // term name and/or code may have changed, and term Id may have been assigned, so
            // process remaining elements (properties and associations)
            for (i = 1; i < list.size(); i++) {
                element = list.get(i);
                // Only attributes whose type belongs to the update namespace are written; others
                // are left as loaded.
                if (element.getTypeObject().getNamespaceId() != uid) {
                    continue;
                }

                switch (element.getType()) {
                    case 16: // property
                        // Add new property or update existing one

                        if (element.getStartObject() != null) {
                            // update the remembered property object with the actual object from the current term,
                            // since anything saved into element.startObject previously could be from an older term
                            // object used during a revert.
                            element.setStartObject(findPropertyInTerm(term, (DTSProperty) element.getStartObject()));
                        }

                        // An element emptied by the user has no new object after buildNewTerm, so
                        // a previously loaded value is deleted here.
                        if (element.getNewObject() == null) {
                            // deleting
                            if (element.getStartObject() != null) {
                                queryMgr.getTermQuery().deleteProperty(term, (DTSProperty) element.getStartObject());
                                element.setStartObject(null);
                            }
                            break;
                        }

                        DTSProperty prop = (DTSProperty) element.getNewObject();
                        if (element.getStartObject() == null) {
                            queryMgr.getTermQuery().addProperty(term, prop);
                        } else {
                            copyExistingQualifiers(prop, element);
                            queryMgr.getTermQuery().updateProperty(term, (DTSProperty) element.getStartObject(), prop);
                        }
                        // Remembers what was just written so a following save compares against it
                        // rather than the older value.
                        element.setStartObject(prop);
                        break;

                    // Add new association/inverse or update existing one
                    case 32: // term association
                    case 64: // inverse term association

                        if (element.getNewObject() == null) {
                            // deleting
                            if (element.getStartObject() != null) {
                                queryMgr.getAssociationQuery().deleteTermAssociation((TermAssociation) element.getStartObject());
                                element.setStartObject(null);
                            }
                            break;
                        }

                        TermAssociation assn = (TermAssociation) element.getNewObject();
                        if (element.getStartObject() == null) {
                            // A new forward association starts at this term and an inverse one
                            // ends at it; setting the term here picks up an id assigned by
                            // addTerm.
                            if (element.getType() == 32) {
                                assn.setFromTerm(term);
                            } else {
                                assn.setToTerm(term);
                            }
                            queryMgr.getAssociationQuery().addTermAssociation(assn);
                        } else {
                            copyExistingQualifiers(assn, element);
                            queryMgr.getAssociationQuery().updateTermAssociation((TermAssociation) element.getStartObject(), assn);
                        }
                        element.setStartObject(assn);
                        break;

                    default:
                        break;
                }
            }

            reloadTermObject(list, term);

            // The term element's validator (element 0) is the one consulted
            // here.
            if (list.get(0).getValidator() != null) {
                return list.get(0).getValidator().reviewTerm((Term) list.get(0).getStartObject());
            }
            return false;            // no rebuild flag
        } catch (Exception e) {
            e.printStackTrace();
            // If building the term failed, fall back to the name typed in the form.
            String name = (term == null ? list.get(0).getValue() : term.getName());
            throw new Exception("Error saving Term '" + name + "': " + e.getMessage());
        }
    }

    // find matching prop in term, or null
    private static DTSProperty findPropertyInTerm(Term term, DTSProperty prop) {
        // Matches on type and exact value; the first match wins when duplicates exist.
        DTSProperty[] props = term.getFetchedProperties();
        for (DTSProperty nprop : props) {
            if (nprop.getPropertyType().equals(prop.getPropertyType()) && nprop.getValue().equals(prop.getValue())) {
                return nprop;
            }
        }
        return null;
    }

    // loads 'term' into 'list'
    // returns an error string if not loadable
    static String loadTerm(Term term, ArrayList<FormElement> list) {
        String errs = "";
        // element names already loaded; later elements with the same name are skipped
        HashMap<String, String> attributeMap = new HashMap<String, String>();

        for (int i = 0; i < list.size(); i++) {
            FormElement element = list.get(i);

            if (element.isHidden() || attributeMap.containsKey(element.getName())) {
                continue;
            } else {
                attributeMap.put(element.getName(), null);
            }

            element.clear();
            switch (element.getType()) {
                case 1: // term name
                    // remember the loaded term for later reference
                    element.setStartObject(term);
                    element.setValue(term.getName());
                    element.setValueId(term.getId());
                    break;

                case 2: // term code
                    element.setValue(term.getCode());
                    break;

                case 4: // term id
                    element.setValue("" + term.getId());
                    break;

                case 16: { // property
                    // load properties into slots with same PropertyType
                    DTSProperty[] props = term.getFetchedProperties();
                    // Sorting ignoring case keeps the order of repeated fields stable between
                    // loads.
                    Arrays.sort(props, propComparator);

                    // prune out the ones we don't want (only process DTSPropertyTypes allowed by the Template)
                    int cnt = 0;
                    for (int n = 0; n < props.length; n++) {
                        if (!props[n].getPropertyType().equals(element.getTypeObject())) {
                            props[n] = null;
                            cnt++;
                        }
                    }
                    if (cnt == props.length) {
                        break;    // nothing to load
                    }

                    // make appropriate number of properties
                    expandElementList(list, i, props.length - cnt);

                    // load proper properties into property fields
                    for (int n = 0; n < props.length; n++) {
                        if (props[n] == null) {
                            continue;
                        }
                        element = list.get(i++);
                        element.setValue(props[n].getValue());
                        // setValue may reject or alter a value; such a property is reported and
                        // its start object is left unset, so saving will treat it as new.
                        if (!element.getValue().equals(props[n].getValue())) {
                            String err = "Improper value '" + props[n].getValue() + "' for '" + element.getName() + "'.";
                            errs += "\n" + err;
                            System.out.println("TemplateTerm:" + err);
                        } else {
                            element.setStartObject(props[n]);
                        }

                        // load the qualifiers
                        ArrayList<FormElement> qualifiers = list.get(i - 1).getSubelements();
                        loadQualifiers(qualifiers, props[n]);

                    }
                    // i was advanced past every filled slot; stepping back one leaves the loop's
                    // increment on the next unprocessed element.
                    i--; // process current element again in case of additional elements above
                    break;
                }

                case 32: // term association
                case 64: // inverse term association
                    TermAssociation[] assns;
                    if (element.getType() == 32) {
                        assns = term.getFetchedTermAssociations();
                        Arrays.sort(assns, assnComparator);
                    } else {
                        assns = term.getFetchedInverseTermAssociations();
                        Arrays.sort(assns, invComparator);
                    }

                    // prune out the ones we don't want (only process association types allowed by the Template)
                    int cnt = 0;
                    for (int n = 0; n < assns.length; n++) {
                        if (!assns[n].getAssociationType().equals(element.getTypeObject())) {
                            assns[n] = null;
                            cnt++;
                        }
                    }
                    if (cnt == assns.length) {
                        break;    // nothing to load
                    }

                    // make appropriate number of association edit fields
                    expandElementList(list, i, assns.length - cnt);

                    // load term names, showing the namespace if it is different
                    for (int n = 0; n < assns.length; n++) {
                        if (assns[n] == null) {
                            continue;
                        }
                        element = list.get(i++);
                        element.setStartObject(assns[n]);
                        if (element.getType() == 32) {
                            element.setValue(makeQualifiedName(assns[n].getToTerm(), element));
                            element.setValueId(assns[n].getToTerm().getId());
                        } else {
                            element.setValue(makeQualifiedName(assns[n].getFromTerm(), element));
                            element.setValueId(assns[n].getFromTerm().getId());
                        }

                        // load the qualifiers
                        ArrayList<FormElement> quals = list.get(i - 1).getSubelements();
                        loadQualifiers(quals, assns[n]);

                    }
                    i--; // process current element again in case of additional elements above
                    break;
                default:
                    break;

            }
        }
        return errs;
    }

    // load data into qualifier element list
    private static void loadQualifiers(ArrayList<FormElement> qualList, com.eltelor.dts.client.attribute.QualifiedObject qobj) {
        // Qualifiers are filtered per qualifier type, re-fetching each time because the previous
        // pass nulled out entries of the array.
        DTSQualifier[] quals = qobj.getFetchedQualifiers();
        if (qualList.size() == 0 || quals.length == 0) {
            return;
        }
        // fill qualifier list
        for (int i = 0; i < qualList.size(); i++) {
            QualifierType qtype = (QualifierType) qualList.get(i).getTypeObject();

            quals = qobj.getFetchedQualifiers();
            Arrays.sort(quals, qualComparator);

            // prune out the ones we don't want (only include qualifiers allowed by the Template)
            int cnt = 0;
            for (int n = 0; n < quals.length; n++) {
                if (!quals[n].getQualifierType().equals(qtype)) {
                    quals[n] = null;
                    cnt++;
                }
            }
            if (cnt == quals.length) {
                continue;    // no qualifiers to load
            }

            // make appropriate number of qualifier fields
            expandElementList(qualList, i, quals.length - cnt);

            // load qualifiers
            for (int n = 0; n < quals.length; n++) {
                if (quals[n] == null) {
                    continue;
                }
                FormElement element = qualList.get(i++);
                element.setValue(quals[n].getValue());
            }
            i--; // process current element again in case of additional elements above
        }
    }

    // expand element list at point idx to have cnt of the same elements
    private static void expandElementList(ArrayList<FormElement> list, int idx, int cnt) {
        if (cnt == 0) {
            return;
        }
        FormElement element = list.get(idx);
        DTSObject type = element.getTypeObject();

        // make appropriate number of fields
        int i = idx + 1;
        while (i < list.size() && type.equals(list.get(i).getTypeObject())) {
            i++;
        }
        for (; i < idx + cnt; i++) {
            list.add(i, new FormElement(element));
        }
    }

    // reload the term from the KB after an update or delete
    private static void reloadTermObject(ArrayList<FormElement> list, Term term) {
        // A term without an id leaves element 0 with a null start object, as does a failed lookup.
        Term trm = null;
        FormElement element = list.get(0);
        try {
            if (term.getId() >= 0)    // only a term with an id can be found
            {
                trm = DTSAppManager.getQuery().getTermSearchQuery().findTermById(term.getId(), term.getNamespaceId(), TermAttributeSetDescriptor.ALL_ATTRIBUTES);
            }
            element.setStartObject(trm);
        } catch (Exception e) {
            System.out.println("TemplateEditor.error loading Term '" + term.getName() + ":" + term.getId() + "'");
            e.printStackTrace();
            element.setStartObject(null);
        }
    }

    // populate the term for saving or creating
    private static Term buildNewTerm(ArrayList<FormElement> list, int nsid) throws Exception {
        int i = 1; // skip past name field
        FormElement element = list.get(0);
        String termname = element.getValue();
        Term term;
        if (element.getStartObject() != null) {
            term = (Term) element.getStartObject();
            term = new Term(termname, term.getId(), term.getCode(), nsid);
            if (hasCodeAndId(list)) {
                i += 2;    // skip code and id fields
            }
        } else if (hasCodeAndId(list)) {
            // retrieve term id and code
            int tid;
            try {
                // Id and code are only read from the form for a new term; an existing term keeps
                // its own.
                tid = Integer.parseInt(list.get(2).getValue());
            } catch (NumberFormatException nfe) {
                throw new Exception("Term Id must be an integer.");
            }
            term = new Term(termname, tid, (list.get(1)).getValue(), nsid);
            i += 2;
        } else {
            term = new Term(termname, nsid);
        }

        // process various aspects of the term
        for (; i < list.size(); i++) {
            element = list.get(i);
            element.setNewObject(null);
            if (element.getValue().equals("")) {
                continue;
            }
            switch (element.getType()) {
                case 16: // property
                    addProperty(term, element);
                    break;
                case 32: // term association
                case 64: // inverse term association
                    addAssociation(term, element);
                    break;
                default:
                    break;
            }
        }

        return term;
    }

    // add a new property to the term
    private static void addProperty(Term term, FormElement element) {
        DTSPropertyType ptype = (DTSPropertyType) element.getTypeObject();

        String value = TemplateKBUtils.updateValue(element.getValue());
        if (!value.equals(element.getValue())) {
            System.out.println("TemplateTerm.converted value='" + value + "'");
        }
        DTSProperty prop = new DTSProperty(ptype, value);

        // copy over any existing qualifiers if the value is unchanged
        if (element.getStartObject() != null && ((DTSProperty) element.getStartObject()).getValue().equals(value)) {
            copyExistingQualifiers(prop, element);
        }

        // add qualifiers (overlaying old ones if present)
        ArrayList<FormElement> qualifiers = element.getSubelements();
        for (int i = 0; i < qualifiers.size(); i++) {
            addPropertyQualifier(prop, qualifiers.get(i));
        }

        element.setNewObject(prop);
        term.addProperty(prop);
    }

    // preserve old qualifiers whose types are not edited in the element
    private static void copyExistingQualifiers(com.eltelor.dts.client.attribute.QualifiedObject qobj, FormElement element) {

        DTSQualifier[] oldQuals = ((com.eltelor.dts.client.attribute.QualifiedObject) element.getStartObject()).getFetchedQualifiers();
        int i, j;
        ArrayList<FormElement> qualifiers = element.getSubelements();
        for (i = 0; i < oldQuals.length; i++) {
            for (j = 0; j < qualifiers.size(); j++) {
                if (oldQuals[i].getQualifierType().equals((qualifiers.get(j)).getAttribute().getTypeObject())) {
                    break;    // attribute exists in the new object
                }
            }
            if (j == qualifiers.size())                   // qualifier type not found in new
            {
                qobj.addQualifier(oldQuals[i]);        // add the old qualifier
            }
        }

    }

    // add a qualifier to the specified property
    private static void addPropertyQualifier(DTSProperty prop, FormElement element) {
        String value = TemplateKBUtils.updateValue(element.getValue());
        if (value.equals("")) {
            return;    // skip blank qualifiers
        }

        DTSQualifier qual = new DTSQualifier((QualifierType) element.getTypeObject(), value);

        prop.addQualifier(qual);
    }

    private static void addAssociation(Term term, FormElement element) {
        AssociationType atype = (AssociationType) element.getTypeObject();
        Term xTerm = getTermForValue(element.getValue(), element);
        if (xTerm != null) {
            TermAssociation assn;
            if (element.getType() == 32) {
                assn = new TermAssociation(term, atype, xTerm);
                // Existing qualifiers are kept only if the far end term's name is unchanged.
                if (element.getStartObject() != null && ((TermAssociation) element.getStartObject()).getToTerm().getName().equals(xTerm.getName())) {
                    // to names are the same
                    copyExistingQualifiers(assn, element);
                }
            } else {
                assn = new TermAssociation(xTerm, atype, term);
                if (element.getStartObject() != null && ((TermAssociation) element.getStartObject()).getFromTerm().getName().equals(xTerm.getName())) {
                    // from names are the same
                    copyExistingQualifiers(assn, element);
                }
            }
            // add qualifiers
            ArrayList<FormElement> qualifiers = element.getSubelements();
            for (int i = 0; i < qualifiers.size(); i++) {
                addAssociationQualifier(assn, qualifiers.get(i));
            }
            // done
            element.setNewObject(assn);
            term.addTermAssociation(assn);
        } else {
            System.out.println("TemplateTerm: Null term: '" + element.getValue() + "'");
        }
    }

    // add a qualifier to the specified association
    private static void addAssociationQualifier(TermAssociation assn, FormElement element) {
        String value = TemplateKBUtils.updateValue(element.getValue());
        if (value.equals("")) {
            return;    // skip blank qualifiers
        }

        DTSQualifier qual = new DTSQualifier((QualifierType) element.getTypeObject(), value);

        assn.addQualifier(qual);
    }

    /**
     * Detected solely by the second element's name being exactly "Term Code".
     */
    private static boolean hasCodeAndId(ArrayList<FormElement> list) {
        if (list.size() < 2) {
            return false;
        }
        return (list.get(1)).getName().equals("Term Code");
    }

    // get existing Term for the association
    private static Term getTermForValue(String name, FormElement element) {
        // A name without a trailing bracketed namespace is qualified with the concept namespace
        // before lookup.
        if (!name.endsWith("]")) {
            name = name + "[" + element.getConceptNamespace() + "]";
        }
        return (Term) QualifiedObject.getObjectForName(name, 2);
    }

    // format attribute name with namespace only if different
    private static String makeQualifiedName(DTSObject obj, FormElement element) {
        int id = TemplateKBUtils.getNamespaceId(element.getConceptNamespace());
        if (obj.getNamespaceId() == id) {
            return obj.getName();
        }
        return obj.getName() + "[" + TemplateKBUtils.getNamespaceName(obj.getNamespaceId()) + "]";
    }

}
