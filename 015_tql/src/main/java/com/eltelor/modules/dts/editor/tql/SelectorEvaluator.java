/*
 * Evaluates a list of TQL selectors, held in postfix order, against a concept or term collection
 * and returns the matching DTSObjects as one array. evaluate walks the list with a stack. Each
 * plain selector becomes a result array through getObjects, which dispatches to getConcepts or
 * getTerms. Each And, And_Not or Or operator pops two arrays and pushes their combination from
 * TQLUtils. getConcepts and getTerms normalize the operator and value, then either run one
 * targeted server query or gather candidates, fill the attributes the test needs and filter them
 * in memory; the inherited search options sopts and topts are reset by every selector and swapped
 * by some branches.
 */
package com.eltelor.modules.dts.editor.tql;

import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.association.TermAssociation;
import com.eltelor.dts.client.attribute.DTSPropertyType;
import com.eltelor.dts.client.attribute.DTSRoleType;
import com.eltelor.dts.client.attribute.Kind;
import com.eltelor.dts.client.attribute.QualifierType;
import com.eltelor.dts.client.common.DTSObject;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.DTSSearchOptions;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;
import com.eltelor.dts.client.namespace.NamespaceType;
import com.eltelor.dts.client.term.Term;
import com.eltelor.dts.client.term.TermAttributeSetDescriptor;
import com.eltelor.modules.dts.editor.tql.beans.Collection;
import com.eltelor.modules.dts.editor.tql.beans.ConceptContext;
import com.eltelor.modules.dts.editor.tql.beans.Context;
import com.eltelor.modules.dts.editor.tql.beans.Expression;
import com.eltelor.modules.dts.editor.tql.beans.QualifiedObject;
import com.eltelor.modules.dts.editor.tql.beans.Selector;
import com.eltelor.modules.dts.editor.tql.beans.TQLField;
import com.eltelor.modules.dts.editor.tql.extractors.AncestorExtractor;
import com.eltelor.modules.dts.editor.tql.extractors.DescendantExtractor;
import com.eltelor.modules.dts.editor.tql.extractors.ExtractorFactory;
import com.eltelor.modules.dts.editor.tql.parser.TQLKeyword;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

/**
 * Selector Evaluator - executes selectors on arrays of DTSObjects.
 *
 */

public class SelectorEvaluator extends AbstractEvaluator {

    private static final boolean debug = false;
    /**
     * Shared empty results: NO_CONS is returned for concept collections and NO_TERMS for term
     * collections, so the runtime array type always matches the collection kind and later casts
     * such as (DTSConcept[]) succeed.
     */
    private static final DTSConcept[] NO_CONS = new DTSConcept[0];
    private static final Term[] NO_TERMS = new Term[0];

    // Placeholder attribute that makes a selector element refer to the concept itself.
    private static final QualifiedObject CONCEPT_OBJECT = new QualifiedObject ("Concept", 1);

    /**
     * All arguments, including the flag true, are passed straight to AbstractEvaluator. The fields
     * read below (sopts, topts, selCASD, selTASD, nsid, type, queryManager, exporter, collection,
     * factory, isConceptColl) are not declared in this class and come from the superclass.
     */
    public SelectorEvaluator (TQL parent, List<Selector> selectors, ExtractorFactory factory,
                              Collection coll) throws Exception {
        super (parent, selectors, factory, coll, true);
    }

    /**
     * Returns concepts or terms, as array of DTSObjects, that match selectors.
     *
     * @param objs the objects to filter.
     * @return the results of the selectors
     */
    public DTSObject[] evaluate (DTSObject[] objs) throws Exception {
        // Each plain selector pushes one result array and each logical operator replaces the top
        // two with their combination, so for a well-formed postfix list a single entry remains
        // after the loop and becomes the answer.
        Stack<DTSObject[]> stack = new Stack<DTSObject[]> ();
        String typeName = isConceptColl ? "Concept" : "Term";;

        // With no selectors the input passes through unchanged, except that a null input under a
        // namespace context is replaced by every object of the collection's kind. Any other null
        // input becomes the empty array further down.
        if (selectors.size() == 0) {   // No selectors (may have modifiers)
            if ((objs == null) && collection.getContext().isNamespaceContext()) {
                exporter.log ("Gathering all " + typeName + "s ...", TQL.PROGRESS);
                objs = getAllObjects(null);
            }
        }
        else if (selectors.size() > 0) {
            String op;
            Selector sel;
            exporter.log ("Selecting " + typeName + "s ...", TQL.PROGRESS);

            try {
                // The loop also ends as soon as the exporter reports an abort, and the remaining
                // selectors are not evaluated.
                for (int i=0; (i < selectors.size() && !exporter.isAborted()); i++) {
                    sel = selectors.get(i);
                    if (sel.getType().equals(Selector.SelectorType.LOGICAL_OP)) {
                        op = sel.getOperator();
                        if (op.equals("And")) {
                            exporter.log ("Performing AND operation ...", 1);
                            // The first pop is the most recently pushed operand, so TQLUtils
                            // receives (right, left). For postfix [A, B, And] this calls
                            // setAND(resultB, resultA). Operator names other than these three
                            // leave the stack untouched.
                            stack.push (TQLUtils.setAND(stack.pop(), stack.pop()));
                        }
                        else if (op.equals("And_Not")) {
                            exporter.log ("Performing AND_NOT operation ...", 1);
                            // Argument order matters most here: [A, B, And_Not] calls
                            // setANDNOT(resultB, resultA), with B's result first and A's result
                            // second.
                            stack.push (TQLUtils.setANDNOT(stack.pop(), stack.pop()));
                        }
                        else if (op.equals("Or")) {
                            exporter.log ("Performing OR operation ...", 1);
                            stack.push (TQLUtils.setOR(stack.pop(), stack.pop()));
                        }
                    }
                    // Optimization for an AND: apply this selector to the interim
                    // result on the stack instead of gathering all objects again.
                    // Not used for descendant selectors.
                    else if ((i+1 < selectors.size()) && selectors.get(i+1).getType().equals(Selector.SelectorType.LOGICAL_OP)
                            && selectors.get(i+1).getOperator().equals("And")
                            && (!AbstractEvaluator.isDescendantSelector(sel))) {
                        // Worked case for [A, B, And]: at i=0 the next entry is B, so A's result
                        // is computed from objs and pushed. At i=1 the next entry is And, so A's
                        // result is popped and B is evaluated only against it, and i++ together
                        // with the loop increment skips the And. Because the popped array is
                        // non-null, getConcepts or getTerms takes its filtering paths rather than
                        // a namespace-wide query.
                        DTSObject[] temp = stack.pop();
                        exporter.log ("Optimizing AND operation. " + temp.length + " interim result" +
                                      ((temp.length == 1) ? "" : "s") + ".", 1);
                        stack.push(getObjects(sel, temp));
                        i++;  // Skip the AND operator.
                    }
                    else {
                        // A selector not followed by And is evaluated against the caller's objs,
                        // which may be null. Null makes getConcepts and getTerms search the whole
                        // namespace instead of filtering a given set.
                        stack.push(getObjects(sel, objs));
                    }
                }  // for i

                // On abort the stack is not read, so objs keeps the caller's input rather than a
                // partial result. A null input then becomes the empty array below.
                if (!exporter.isAborted()) {
                    objs = stack.pop();
                }

            } catch (Exception e) {
                // Any failure is caught here, including the EmptyStackException that Stack.pop
                // throws when too few operands precede an operator, and is rethrown with a
                // type-specific message.
                e.printStackTrace();

                String mess = "Error selecting " + typeName + ".";
                String err = e.getMessage();
                // A message starting with '*' is meant for the user: the marker is dropped and the
                // rest is appended. For example "*Non-integer id value 'x1'." yields "Error
                // selecting Concept. Non-integer id value 'x1'."; other messages survive only as
                // the cause.
                if (err != null && err.startsWith("*")) {
                    mess += " " + err.substring(1);  // formatting flag of '*'.
                }
                throw new Exception (mess, e);
            }

        }

        // Null arrives here in three cases: there were no selectors and no namespace-wide fetch
        // happened, an abort left a null input in place, or getAllObjects returned null after an
        // error.
        if (objs == null) {
            objs = isConceptColl ? NO_CONS : NO_TERMS;
        }

        // Only the plural differs: one object logs "1 Concept selected.", three log "3 Concepts
        // selected.".
        exporter.log (objs.length + " " + typeName + ((objs.length == 1) ? "" : "s") + " selected.", 1);
        return objs;
    }

    /**
     * The input is cast to the array type of the collection, so it must be a DTSConcept[] or null
     * for concept collections and a Term[] or null for term collections; any other array fails
     * with a ClassCastException.
     */
    private DTSObject[] getAllObjects (DTSObject[] objs) {
        if (isConceptColl) {
            return getAllConcepts ((DTSConcept[])objs);
        } else {
            return getAllTerms ((Term[])objs);
        }
    }

    /**
     * Uses the inherited sopts, so the attributes fetched are whatever descriptor was last set on
     * sopts. getConcepts sets that descriptor before calling.
     */
    private DTSConcept[] getAllConcepts (DTSConcept[] cons) {
        return getAllConcepts (cons, sopts);
    }

    /**
     * Returns concepts filled with attributes.
     *
     * @param cons the starting concepts (null to get all).
     * @param dtsopts options
     * @return the filled concepts
     */
    private DTSConcept[] getAllConcepts (DTSConcept[] cons, DTSSearchOptions dtsopts) {
        // Null means no starting set, so every concept is found by matching the name pattern "*"
        // with the given options. A non-null set is not searched again, only refilled with the
        // attributes of the options' descriptor, so its membership is kept. Any exception is
        // printed and turned into a null return, which callers receive as a null array rather than
        // an exception.
        try {
            if (cons == null) {
                cons = queryManager.getSearchQuery().findConceptsWithNameMatching ("*", dtsopts);
            } else {
                new Date().getTime();
            	cons = fillConceptsWithAttributes (cons, dtsopts.getAttributeSetDescriptor());
            }

            return cons;

        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns terms filled with attributes.
     *
     * @param terms the starting terms (null to get all).
     * @return the filled terms
     */
    private Term[] getAllTerms (Term[] terms) {
        // Same contract as getAllConcepts, but for terms and always with topts and its current
        // descriptor. Null selects every term through the pattern "*", and errors are printed and
        // yield null.
        try {
            if (terms == null) {
                terms = queryManager.getTermSearchQuery().findTermsWithNameMatching ("*", topts);
            } else {
            	terms = fillTermsWithAttributes (terms, topts.getAttributeSetDescriptor());
            }

            return terms;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This is where all the action takes place.  Selectors are applied to the
     * entities passed in.  The operation and the element on the left-hand-side
     * of the selector defines the methodology.
     *
     * There are methods getConcepts and getTerms (one for each entity)
     * Each one is a big logical query based on the operator and the element selected
     */
    private DTSObject[] getObjects (Selector selector, DTSObject[] objs) throws Exception {
        // The selector result has the type of the collection: a concept collection needs a
        // DTSConcept[] or null input, and a term collection needs a Term[] or null input.
        if (isConceptColl) {
            return getConcepts (selector, (DTSConcept[]) objs);
        }
        else {
            return getTerms (selector, (Term[]) objs);
        }
    }


    /**
     * This is where all the action takes place.  Selectors are applied to the
     * entities passed in.  The operation and the element on the left-hand-side
     * of the selector defines the methodology.
     */
    private DTSConcept[] getConcepts (Selector selector, DTSConcept[] cons) throws Exception {
        HashSet<DTSConcept> set = new HashSet<DTSConcept> ();
        DTSConcept con = null;
        DTSConcept[] concepts = null;
        boolean isPlus = false;

        try {

            // sopts is shared across selectors, and the Kind, Primitive and defining-role branches
            // below replace its descriptor. Resetting it to selCASD here keeps one selector's
            // change from carrying into the next.
            sopts.setAttributeSetDescriptor (selCASD);

            String op = selector.getOperator();
            TQLField element = selector.getElement();
            QualifiedObject attr = element.getAttribute();
            QualifiedObject qual = element.getModifier();
            String attrName = attr.getName();

            // The right-hand value is normalized. A String is used as is, an Expression is
            // evaluated by the exporter into a String, and a Context is kept as an object while
            // only its name string is used for logging. A null value leaves value as "", which the
            // empty-value rule below treats like an empty string.
            Object rhs = selector.getValue();
            Object value = "";
            String name = "";
            if (rhs instanceof String) {
                value = name = (String) rhs;
            }
            else if (rhs instanceof Expression) {
                value = name = exporter.evaluate ((Expression) rhs, null);
            }
            else if (rhs instanceof Context) {
            	name = ((Context)rhs).getNameString();
            	value = rhs;
            }
            exporter.log ("Gathering Concepts having '" + element + "' " + op +
                          ((rhs == null) ? "" : " '" + name + "'") + " ...", 1);

            // Reconstruct the Concept_Op operator and fix the attribute.

            if (attrName.equals("Concept") && TQLKeyword.isConceptOperator(op) &&
                    !op.equals("Member_Of") && !op.startsWith("Not_")) {
                // Concept operators are rewritten into attribute tests so they share the branches
                // below. "Concept Child_Of X" becomes "Parent Equals X", Child_Of_Plus becomes
                // Parent_Plus, Descendant_Of becomes Ancestor and Descendant_Of_Plus becomes
                // Ancestor_Plus. Member_Of and every Not_ operator skip the rewrite. Any other
                // concept operator that passes the test keeps attrName "Concept" but still becomes
                // Equals.
                if (op.equals("Child_Of")) {
                    attrName = "Parent";
                }
                else if (op.equals("Child_Of_Plus")) {
                    attrName = "Parent_Plus";
                }
                else if (op.equals("Descendant_Of")) {
                    attrName = "Ancestor";
                }
                else if (op.equals("Descendant_Of_Plus")) {
                    attrName = "Ancestor_Plus";
                }
                op = "Equals";   // Equals, no Not!
            }

            // isPlus is only true for these two names, and the hierarchy branches read it:
            // Parent_Plus adds the matched concept itself, and the Ancestor branch hands isPlus to
            // DescendantExtractor.
            if (attrName.equals("Parent_Plus") || attrName.equals("Ancestor_Plus")) {
                isPlus = true;
            }

            // Modifications if the value is empty "".
            if (value.equals("")) {
                if (op.equals("Equals")) {
                    op = "Not_Exists";
                }
                else if (op.equals("Not_Equals")) {
                    op = "Exists";
                }
            }

            // Exists is handled as Equals with a wildcard value.
            if (op.equals("Exists")) {
                op = "Equals";
                value = "*";
            }

            String defSpace = getDefaultNamespace(collection); // Default namespace (use for object with no namespace)
            boolean isFunction = element.isFunction ();
            // isFunction, isZeroFunction and isDisplay decide between a single targeted query and
            // the gather-fill-filter path. Several branches return an empty array without querying
            // when isZeroFunction reports true.
            boolean isZeroFunction = isZeroFunction(element, op, value);
            boolean isDisplay = element.isDisplay();
            DTSObject attrObj = attr.getObject();

            // Most attribute branches below follow one pattern. With op Equals, no input set (cons
            // null) and no function or display, they run one targeted query. Otherwise they gather
            // candidates from all concepts, the input set or a wildcard query, fill the attributes
            // the test needs, and leave the test to filterConceptValues.
            if (attrName.equals("Concept")) {
                if (isZeroFunction) {
                    concepts = NO_CONS;
                }
                else if (op.equals("Equals") && (cons == null) && !isFunction) {  // Neither [test] nor #display#
                    // Does not support parentheticals which should be a subcollection.
                    con = getValidatedConcept ((String) value, true, defSpace);
                    // Only a resolved concept with no namespace (id <= 0) or in the active
                    // namespace nsid is searched for by its exact name. A value that does not
                    // resolve, or resolves to another namespace, gives an empty result.
                    if ((con != null) && ((con.getNamespaceId() <= 0) || (con.getNamespaceId() == nsid))) {
                        concepts = queryManager.getSearchQuery().findConceptsWithNameMatching (con.getName(), sopts);
                    }
                    else {
                        concepts = NO_CONS;
                    }
                }
                else {
                    // On the slow path an input set is refilled and a null input fetches every
                    // concept. filterConceptValues then applies element, op and value to each
                    // candidate.
                    concepts = getAllConcepts (cons);
                    concepts = filterConceptValues (concepts, element, op, value, factory, selCASD);
                }
            }
            else if (attrName.equals("Concept_Name")) {
                if (isZeroFunction) {
                    concepts = NO_CONS;
                }
                else if (op.equals("Equals") && (cons == null) && !isFunction) {  // Neither [test] nor #display#
                    // Concept_Name needs no validation: the value goes straight to the name
                    // search, so a wildcard such as "*" in the value is matched there, as
                    // getAllConcepts does.
                    concepts = queryManager.getSearchQuery().findConceptsWithNameMatching ((String) value, sopts);
                }
                else {
                    concepts = getAllConcepts (cons);
                    concepts = filterConceptValues (concepts, element, op, value, factory, selCASD);
                }
            }
            else if (attrName.equals("Concept_Code")) {
                if (isZeroFunction) {
                    concepts = NO_CONS;
                }
                else if (op.equals("Equals") && !((String)value).contains("*") && (cons == null) && !isFunction) {  // Neither [test] nor #display#
                    // A code without '*' is looked up exactly, once per namespace: every namespace
                    // when nsid is -1, otherwise only the one whose id equals nsid. Hits from
                    // several namespaces are all returned, and the method returns at once. Codes
                    // containing '*' take the filter path instead.
                    Namespace[] spaces = NamespaceUtility.getInstance().getNamespaces();
                    ArrayList<DTSConcept> res = new ArrayList<DTSConcept>();
                    for (int i=0; i < spaces.length; i++) {
                        int id1 = spaces[i].getId();
                        if ((id1 == nsid) || (nsid == -1)) {  // -1 denotes multiple namespaces
                            con = queryManager.getSearchQuery().findConceptByCode ((String) value, id1, selCASD);
                            if (con != null) {
                                res.add(con);
                            }
                        }
                    }
                    concepts = (DTSConcept[]) res.toArray(new DTSConcept[0]);
                    return concepts;
                }
                else {
                    concepts = getAllConcepts (cons);
                    concepts = filterConceptValues (concepts, element, op, value, factory, selCASD);
                }
            }
            else if (attrName.equals("Concept_Id")) {
                if (isZeroFunction) {
                    concepts = NO_CONS;
                }
                else if ((op.equals("Equals") || op.equals("=")) && !((String)value).contains("*") && (cons == null) && !isFunction) {  // Neither [test] nor #display#
                	// Concept_Id also accepts "=" as operator. A value that is not an integer, for
                	// example "12a", throws an exception whose message starts with '*', and
                	// evaluate shows it as "Error selecting Concept. Non-integer id value '12a'.".
                	int i;
                    try {
                    	i = Integer.parseInt((String)value);
                    } catch (NumberFormatException nfe) {
                        throw new Exception ("*Non-integer id value '" + value + "'.");
                    }
                    ArrayList<DTSConcept> res = new ArrayList<DTSConcept>();
                    Namespace[] spaces = NamespaceUtility.getInstance().getNamespaces();
                    for (int n=0; n < spaces.length; n++) {
                        int id1 = spaces[n].getId();
                        if ((id1 == nsid) || (nsid == -1)) {  // -1 denotes multiple namespaces
                            // Same per-namespace loop as for codes, but looked up by the parsed
                            // integer id with selCASD as the descriptor.
                            con = queryManager.getSearchQuery().findConceptById (i, id1, selCASD);
                            if (con != null) {
                                res.add(con);
                            }
                        }
                    }
                    concepts = (DTSConcept[]) res.toArray(new DTSConcept[0]);
                    return concepts;
                }
                else {
                    concepts = getAllConcepts (cons);
                    concepts = filterConceptValues (concepts, element, op, value, factory, selCASD);
                }
            }
            else if (attrName.equals("Concept_Status") || attrName.equals("Concept_Namespace") || attrName.equals("Qualified_Name")) {
                // Status, namespace and qualified name have no targeted query here. They are
                // always tested in memory on each candidate, which means fetching all concepts
                // when no input set is given.
                concepts = getAllConcepts (cons);
                concepts = filterConceptValues (concepts, element, op, value, factory, selCASD);
            }
            else if (attrName.equals("Preferred_Name") || attr.getName().equals("Resolved_Name")) {
                concepts = getAllConcepts (cons);
                // The name test needs the concepts' synonyms, so the candidates are refilled with
                // a descriptor from copyCASD that fetches all synonym types before filtering.
                ConceptAttributeSetDescriptor casd = copyCASD ("preferred", selCASD);
                casd.setAllSynonymTypes (true);  // Fetch all synonym types
                concepts = fillConceptsWithAttributes (concepts, casd);
                concepts = filterConceptValues (concepts, element, op, value, factory, selCASD);
            }
            else if (attrName.equals("Subset")) {
                // Subset is also tested only in memory, with no targeted query.
                concepts = getAllConcepts (cons);
                concepts = filterConceptValues (concepts, element, op, value, factory, selCASD);
            }
            else if (attrName.equals("Kind")) {
                if (isZeroFunction) {
                    concepts = NO_CONS;
                }
                else {
                    // The defined view attributes are put on sopts, not only on a local
                    // descriptor, because both findConceptsWithKind and getAllConcepts(cons) read
                    // sopts. The reset at the top of the next getConcepts call restores selCASD.
                    ConceptAttributeSetDescriptor casd = copyCASD ("defined", selCASD);
                    casd.setDefinedViewAttributes (true);
                    sopts.setAttributeSetDescriptor (casd);
                    // The targeted kind query also needs a single active namespace (nsid != -1),
                    // since the kind is looked up per namespace. A value equal to Kind.NO_KIND's
                    // name, ignoring case, selects NO_KIND without any lookup.
                    if ((nsid != -1) && op.equals("Equals") && (cons == null) && !isFunction) {  // Neither [test] nor #display#
                        String kindName = (String) value;
                        Kind kind;
                        if (kindName.equalsIgnoreCase(Kind.NO_KIND.getName())) {
                             kind = Kind.NO_KIND;
                        }
                        else {
                            // Look the kind up in the linked namespace if there is one,
                            // otherwise in the active namespace.
                            int kindId = NamespaceUtility.getInstance().getNamespace(nsid).getLinkedNamespaceId();
                            kindId = (kindId > 0) ? kindId : nsid;
                            kind = queryManager.getOntylogConceptQuery().findKindByName (kindName, kindId);
                        }
                        // An unknown kind name gives an empty result rather than an error.
                        if (kind == null) {
                            concepts = new DTSConcept[0];
                        }
                        else {
                            concepts = queryManager.getSearchQuery().findConceptsWithKind (kind, sopts);
                        }
                    }
                    else {
                        concepts = getAllConcepts (cons);
                        concepts = filterConceptValues (concepts, element, op, value, factory, selCASD);
                    }
                }
            }
            else if (attrName.equals("Primitive") || attrName.equals("Defining_Concept")) {
                if (!attrName.equals("Defining_Concept") && isZeroFunction) {
                    concepts = NO_CONS;
                }
                // Same sopts swap as for Kind, so getAllConcepts returns the candidates with
                // defined view attributes for the Primitive or Defining_Concept test.
                ConceptAttributeSetDescriptor casd = copyCASD ("defined", selCASD);
                casd.setDefinedViewAttributes (true);
                sopts.setAttributeSetDescriptor (casd);
                concepts = getAllConcepts (cons);
                concepts = filterConceptValues (concepts, element, op, value, factory, selCASD);
            }
            else if (attrName.equals("Child")) {
                // The slow path is taken when there is an input set, for Not_Exists without
                // display (a concept with no children cannot be reached from a child), in an
                // ONTYLOG_EXTENSION namespace, or for a function. It tests each candidate's own
                // children.
                if ((cons != null) || (op.equals("Not_Exists") && !isDisplay) || (NamespaceType.ONTYLOG_EXTENSION == type) || isFunction) { // Desperately inefficient query
                    concepts = getAllConcepts (cons);
                    ConceptAttributeSetDescriptor casd = copyCASD ("child", selCASD);
                    // When an axis object is set, the child attribute for that axis is added to
                    // the descriptor and the candidates are refilled, so the filter can see those
                    // children.
                    if (getAxisObj() != null) {
                        addChildAttribute (casd);
                        concepts = fillConceptsWithAttributes (concepts, casd);
                    }
                    concepts = filterConceptValues (concepts, element, op, value, factory, casd);
                }
                else {
                    // Reverse lookup: "Child Equals X" resolves X, finds it with getParentOpts(),
                    // and later returns X's parents, that is, the concepts that have X as a child.
                    if (op.equals("Equals") && !isDisplay) {
                        con = getValidatedConcept ((String) value, true, defSpace);
                        if ((con != null) && ((con.getNamespaceId() <= 0) || (con.getNamespaceId() == nsid))) {
                            concepts = queryManager.getSearchQuery().findConceptsWithNameMatching (con.getName(), getParentOpts());
                        }
                        else {
                            concepts = NO_CONS;
                        }
                    }
                    else {
                        // For any other operator, or with display, every concept is tested as the
                        // would-be child. The element's attribute is replaced by CONCEPT_OBJECT,
                        // so filterConceptValues compares the value with each concept itself, and
                        // the change stays on the selector's element after the call.
                        concepts = getAllConcepts (null);
                        ConceptAttributeSetDescriptor casd;
                        if (getAxisObj() == null) {
                            casd = selCASD;
                        }
                        else {            // display
                            casd = getParentOpts().getAttributeSetDescriptor();   // display
                            concepts = fillConceptsWithAttributes (concepts, casd);  // display
                        }
                        element.setAttribute (CONCEPT_OBJECT);  // New attr is CONCEPT_OBJECT
                        concepts = filterConceptValues (concepts, element, op, value, factory, casd);
                    }
                    // The parents of every matching child are collected. The HashSet removes
                    // parents shared by several children: children A and B with the common parent
                    // P yield P once. The result order follows the set, not the input.
                    for (int i = 0; i < concepts.length; i++) {
                        DTSConcept[] parents = factory.getParentExtractor().extractConcepts (new ConceptContext(concepts[i]));
                        for (int j = 0; j < parents.length; j++) {
                            set.add (parents[j]);
                        }
                    }
                    concepts = (DTSConcept[])set.toArray(new DTSConcept[0]);
                    return concepts;
                }
            }
            else if (attrName.equals("Parent") || attrName.equals("Parent_Plus")) {
                // Parent mirrors Child with the roles swapped. Under the same four conditions, the
                // slow path fills and tests each candidate's parents.
                if ((cons != null) || (op.equals("Not_Exists") && !isDisplay) || (NamespaceType.ONTYLOG_EXTENSION == type) || isFunction) { // Desperately inefficient query
                    concepts = getAllConcepts (cons);
                    ConceptAttributeSetDescriptor casd = copyCASD ("parent", selCASD);
                    if (getAxisObj() != null) {
                        addParentAttribute (casd);
                        concepts = fillConceptsWithAttributes (concepts, casd);
                    }
                    concepts = filterConceptValues (concepts, element, op, value, factory, casd);
                }
                else {
                    // "Parent Equals X" resolves X, finds it with getChildOpts(), and returns X's
                    // children, that is, the concepts whose parent is X.
                    if (op.equals("Equals") && !isDisplay) {
                        con = getValidatedConcept ((String) value, true, defSpace);
                        if ((con != null) && ((con.getNamespaceId() <= 0) || (con.getNamespaceId() == nsid))) {
                            concepts = queryManager.getSearchQuery().findConceptsWithNameMatching (con.getName(), getChildOpts());
                        }
                        else {
                            concepts = NO_CONS;
                        }
                    }
                    else {    // display
                        concepts = getAllConcepts (null);
                        ConceptAttributeSetDescriptor casd;
                        if (getAxisObj() == null) {
                            casd = selCASD;
                        }
                        else {            // display
                            casd = getChildOpts().getAttributeSetDescriptor();          // display
                            concepts = fillConceptsWithAttributes (concepts, casd);     // display
                        }
                        element.setAttribute (CONCEPT_OBJECT);  // New attr is CONCEPT_OBJECT
                        concepts = filterConceptValues (concepts, element, op, value, factory, casd);
                    }
                    // For Parent_Plus the matched concept itself is added as well. If X has
                    // children A and B, Parent gives {A, B} and Parent_Plus gives {X, A, B}.
                    for (int i = 0; i < concepts.length; i++) {
                        DTSConcept[] kids = factory.getChildExtractor().extractConcepts (new ConceptContext(concepts[i]));
                        if (attrName.equals("Parent_Plus")) {
                            set.add (concepts[i]);
                        }
                        for (int j = 0; j < kids.length; j++) {
                            set.add (kids[j]);
                        }
                    }
                    concepts = (DTSConcept[])set.toArray(new DTSConcept[0]);
                    return concepts;
                }
            }
            else if (attrName.equals("Ancestor") || attrName.equals("Ancestor_Plus")) {
                // The slow path fills the same parent attribute as the Parent branch before
                // leaving the Ancestor test to filterConceptValues.
                if ((cons != null) || (op.equals("Not_Exists") && !isDisplay) || (NamespaceType.ONTYLOG_EXTENSION == type) || isFunction) { // Desperately inefficient query
                    concepts = getAllConcepts (cons);
                    ConceptAttributeSetDescriptor casd = copyCASD ("parent", selCASD);
                    if (getAxisObj() != null) {
                        addParentAttribute (casd);
                        concepts = fillConceptsWithAttributes (concepts, casd);
                    }
                    concepts = filterConceptValues (concepts, element, op, value, factory, casd);
                }
                else {
                    // "Ancestor Equals X" resolves X and returns what DescendantExtractor gathers
                    // from it along the exporter's axis. isPlus is passed on for the Ancestor_Plus
                    // form.
                    if (op.equals("Equals") && !isDisplay) {
                        con = getValidatedConcept ((String) value, true, defSpace);
                        if ((con != null) && ((con.getNamespaceId() <= 0) || (con.getNamespaceId() == nsid))) {
                            concepts = queryManager.getSearchQuery().findConceptsWithNameMatching (con.getName(), getChildOpts());
                        }
                        else {
                            concepts = NO_CONS;
                        }
                    }
                    else {
                        concepts = getAllConcepts (null);
                        ConceptAttributeSetDescriptor casd;
                        if (getAxisObj() == null) {
                            casd = selCASD;
                        }
                        else {            // display
                            casd = getChildOpts().getAttributeSetDescriptor();   // display
                            concepts = fillConceptsWithAttributes (concepts, casd);  // display
                        }
                        element.setAttribute (CONCEPT_OBJECT);  // New attr is CONCEPT_OBJECT
                        concepts = filterConceptValues (concepts, element, op, value, factory, casd);
                    }

                    DescendantExtractor extractor = new DescendantExtractor (exporter.getAxisName(), selCASD, isPlus);
                    // Collection stops early on abort, so the set may be partial. evaluate then
                    // leaves the stack unread, so this partial result is discarded.
                    for (int i = 0; (i < concepts.length) && !exporter.isAborted(); i++) {
                        DTSConcept[] desc = extractor.extractConcepts (new ConceptContext(concepts[i]));
                        for (int j = 0; j < desc.length; j++) {
                            set.add (desc[j]);
                        }
                    }

                    concepts = (DTSConcept[])set.toArray(new DTSConcept[0]);
                    return concepts;
                }
            }
            else if (attrName.equals("Descendant")) {
                // Descendant is the reverse of Ancestor. Its slow path fills the child attribute,
                // and its targeted path resolves X and returns what AncestorExtractor gathers from
                // it.
                if ((cons != null) || (op.equals("Not_Exists") && !isDisplay) || (NamespaceType.ONTYLOG_EXTENSION == type) || isFunction) { // Desperately inefficient query
                    concepts = getAllConcepts (cons);
                    ConceptAttributeSetDescriptor casd = copyCASD ("child", selCASD);
                    if (getAxisObj() != null) {
                        addChildAttribute (casd);
                        concepts = fillConceptsWithAttributes (concepts, casd);
                    }
                    concepts = filterConceptValues (concepts, element, op, value, factory, casd);
                }
                else {
                    if (op.equals("Equals") && !isDisplay) {
                        con = getValidatedConcept ((String) value, true, defSpace);
                        if ((con != null) && ((con.getNamespaceId() <= 0) || (con.getNamespaceId() == nsid))) {
                            concepts = queryManager.getSearchQuery().findConceptsWithNameMatching (con.getName(), getParentOpts());
                        }
                        else {
                            concepts = NO_CONS;
                        }
                    }
                    else {    // display
                        concepts = getAllConcepts (null);
                        ConceptAttributeSetDescriptor casd;
                        if (getAxisObj() == null) {
                            casd = selCASD;
                        }
                        else {            // display
                            casd = getParentOpts().getAttributeSetDescriptor();          // display
                            concepts = fillConceptsWithAttributes (concepts, casd);     // display
                        }
                        element.setAttribute (CONCEPT_OBJECT);  // New attr is CONCEPT_OBJECT
                        concepts = filterConceptValues (concepts, element, op, value, factory, casd);
                    }

                    // isPlus is false in this branch, because only Parent_Plus and Ancestor_Plus
                    // set it.
                    AncestorExtractor extractor = new AncestorExtractor (exporter.getAxisName(), selCASD, isPlus);
                    for (int i = 0; (i < concepts.length) && !exporter.isAborted(); i++) {
                        DTSConcept[] ances = extractor.extractConcepts (new ConceptContext(concepts[i]));
                        for (int j = 0; j < ances.length; j++) {
                            set.add (ances[j]);
                        }
                    }

                    concepts = (DTSConcept[])set.toArray(new DTSConcept[0]);
                    return concepts;
                }
            }
            else if ((attrObj instanceof DTSPropertyType)) {
                // Property fast path: the value is matched against the property itself, or against
                // a qualifier of that property when the element names a modifier.
                if (op.equals("Equals") && (cons == null) && !isFunction) { // Neither [test] nor #display#
                    if (qual == null) {
                        concepts = queryManager.getSearchQuery().findConceptsWithPropertyMatching ((DTSPropertyType)attrObj, (String) value, sopts);
                    }
                    else {
                        concepts = queryManager.getSearchQuery().findConceptsWithPropertyQualifierMatching ((DTSPropertyType)attrObj,
                                                                                                                (QualifierType)qual.getObject(),
                                                                                                                (String) value, sopts);
                    }
                }
                else {
                    // Candidates are narrowed by a "*" query for any concept having the property
                    // or qualifier. That query is skipped for Not_Exists without a qualifier,
                    // because it could not return concepts lacking the property. It is also
                    // skipped when an input set is given or isZeroFunction holds; in those cases
                    // the input set or all concepts are used.
                    if (!(op.equals("Not_Exists") && (qual == null)) && (cons == null) && !isZeroFunction) {
                        if (qual == null) {
                            concepts = queryManager.getSearchQuery().findConceptsWithPropertyMatching ((DTSPropertyType)attrObj, "*", sopts);
                        }
                        else {
                            concepts = queryManager.getSearchQuery().findConceptsWithPropertyQualifierMatching ((DTSPropertyType)attrObj,
                                                                                                                (QualifierType)qual.getObject(), "*", sopts);
                        }
                    }
                    else {
                        concepts = getAllConcepts (cons);
                    }
                    // The property type is added so each candidate's values are fetched for the
                    // test. The filter itself receives selCASD, not this descriptor.
                    ConceptAttributeSetDescriptor casd = copyCASD ("property", selCASD);
                    casd.addPropertyType ((DTSPropertyType)attrObj);
                    concepts = fillConceptsWithAttributes (concepts, casd);
                    concepts = filterConceptValues (concepts, element, op, value, factory, selCASD);
                }
            }
            else if ((attrObj instanceof DTSRoleType)) {
                // Defining roles are tested on the defined view: sopts gets a descriptor with
                // defined view attributes, so getAllConcepts fetches them, and the filter receives
                // the same descriptor.
                if (attr.isDefining()) {
                    ConceptAttributeSetDescriptor casd = copyCASD ("role", selCASD);
                    casd.setDefinedViewAttributes (true);
                    sopts.setAttributeSetDescriptor (casd);

                    concepts = getAllConcepts (cons);
                    concepts = filterConceptValues (concepts, element, op, value, factory, casd);
                }
                else {
                    // The non-defining role fast path also requires a single active namespace and
                    // no display, and the role target must resolve to a concept.
                    if ((nsid != -1) && op.equals("Equals") && (cons == null) && !isFunction && !isDisplay) { // Neither [test] nor #display#
                        con = getValidatedConcept ((String) value, true, defSpace);
                        int linkedId = NamespaceUtility.getInstance().getNamespace(nsid).getLinkedNamespaceId();
                        // validId accepts a target in the active namespace, or in its linked
                        // namespace when one exists (id > 0). The next test also accepts a target
                        // with no namespace (id <= 0).
                        boolean validId = (con != null) && ((con.getNamespaceId() == nsid) || ((linkedId > 0) && (con.getNamespaceId() == linkedId)));
                        // Attributes are only fetched from the active or linked namespace.
                        if ((con != null) && ((con.getNamespaceId() <= 0) || validId)) {
                            // attr.isInverse selects the inverse-role query over the forward one.
                            // Both receive the same resolved target name and sopts.
                            if (attr.isInverse()) {
                                concepts = queryManager.getSearchQuery().findConceptsWithInverseRoleMatching ((DTSRoleType)attrObj,
                                                                                                                con.getName(), sopts);
                            }
                            else {
                                concepts = queryManager.getSearchQuery().findConceptsWithRoleMatching ((DTSRoleType)attrObj,
                                                                                                                con.getName(), sopts);
                            }
                        }
                        else {
                            concepts = NO_CONS;
                        }
                    }
                    else {
                        // Candidates come from a "*" role query unless the test is Not_Exists
                        // without display, an input set exists or isZeroFunction holds. Those
                        // cases use all concepts or the input set.
                        if (!(op.equals("Not_Exists") && !isDisplay) && (cons == null) && !isZeroFunction) { // Neither [test] nor [not_exists|display]
                            if (attr.isInverse()) {
                                concepts = queryManager.getSearchQuery().findConceptsWithInverseRoleMatching ((DTSRoleType)attrObj, "*", sopts);
                            }
                            else {
                                concepts = queryManager.getSearchQuery().findConceptsWithRoleMatching ((DTSRoleType)attrObj, "*", sopts);
                            }
                        }
                        else {
                            concepts = getAllConcepts (cons);
                        }
                        // The role type, or its inverse when attr.isInverse is set, is added to
                        // the descriptor from copyCASD and the candidates are refilled. Unlike the
                        // property branch, this descriptor is also handed to the filter.
                        ConceptAttributeSetDescriptor casd = copyCASD ("role", selCASD);
                        if (attr.isInverse()) {
                            casd.addInverseRoleType((DTSRoleType)attrObj);
                        }
                        else {
                            casd.addRoleType((DTSRoleType)attrObj);
                        }
                        concepts = fillConceptsWithAttributes (concepts, casd);
                        // DEBUG
                        for (DTSConcept cn : concepts) {
                            if (((OntylogConcept) cn).getFetchedRoles().length == 0) {
                                int one = 1;
                            }
                        }
                        concepts = filterConceptValues (concepts, element, op, value, factory, casd);
                    }
                }
            }
            else if (isSynonymType(attrObj)) {
                // Synonym fast path: the value names a term, and the query finds concepts having a
                // synonym of this association type whose term has that name.
                if (op.equals("Equals") && (cons == null) && !isFunction && !isDisplay) { // Neither [test] nor #display#
                    Term term = getValidatedTerm ((String) value, true, defSpace);
                    if (term == null) {
                        concepts = NO_CONS;
                    }
                    else {
                        concepts = queryManager.getSearchQuery().findConceptsWithSynonymMatching ((AssociationType)attrObj, term.getName(), sopts);
                        int targetId = term.getNamespaceId();
                        if (targetId > 0) {   // a hint to further filter the synonyms
                            // The name match alone can include synonyms whose term has the same
                            // name in another namespace. So the concepts are refilled with
                            // synonyms and kept only when a synonym has this type, this term name
                            // and this namespace id, and the method returns here. When the term
                            // has no namespace, the name-match result is returned unfiltered at
                            // the end.
                            ConceptAttributeSetDescriptor casd = getAssnCASD (attr);
                            concepts = fillConceptsWithAttributes (concepts, casd);
                            ArrayList<DTSConcept> conList = new ArrayList<DTSConcept>();
                            for (DTSConcept cn : concepts) {
                                for (Synonym syn : cn.getFetchedSynonyms()) {
                                    if (syn.getAssociationType().equals((AssociationType)attrObj)
                                        && syn.getTerm().getName().equals(term.getName())
                                        && ((syn.getTerm().getNamespaceId() == targetId))) {
                                        conList.add(cn);
                                    }
                                }
                            }
                            concepts = conList.toArray(new DTSConcept[0]);
                            return concepts;
                        }
                    }
                }
                else {
                    // Same candidate choice as for roles, using a "*" synonym query. The filter
                    // receives the association descriptor from getAssnCASD.
                    if (!(op.equals("Not_Exists") && !isDisplay) && (cons == null) && !isZeroFunction) { // Neither [test] nor [not_exists|display]
                        concepts = queryManager.getSearchQuery().findConceptsWithSynonymMatching ((AssociationType)attrObj, "*", sopts);
                    }
                    else {
                        concepts = getAllConcepts (cons);
                    }
                    ConceptAttributeSetDescriptor casd = getAssnCASD (attr);
                    concepts = fillConceptsWithAttributes (concepts, casd);
                    concepts = filterConceptValues (concepts, element, op, value, factory, casd);
                }
            }
            else if ((attrObj instanceof AssociationType)) {
                // The concept association fast path also requires no qualifier; a modifier is only
                // tested on the filter path.
                if (op.equals("Equals") && (qual == null) && (cons == null) && !isFunction && !isDisplay) { // Neither [test], [function] nor #display#
                    // Does not support parentheticals which should be a subcollection.
                    con = getValidatedConcept ((String) value, true, defSpace);
                    if (con == null) {
                        concepts = NO_CONS;
                    }
                    else {
                        if (attr.isInverse()) {
                            concepts = queryManager.getSearchQuery().findConceptsWithInverseConceptAssociationMatching ((AssociationType)attrObj, con.getName(), sopts);
                        }
                        else {
                            concepts = queryManager.getSearchQuery().findConceptsWithConceptAssociationMatching ((AssociationType)attrObj, con.getName(), sopts);
                        }
                        // As with synonyms, a target with a namespace drops matches whose
                        // associated concept has the same name elsewhere. Inverse associations are
                        // checked against the from concept and forward ones against the to
                        // concept. This branch does not return early, so its result reaches the
                        // final return.
                        int targetId = con.getNamespaceId();
                        if (targetId > 0) {
                            ConceptAttributeSetDescriptor casd = getAssnCASD (attr);
                            concepts = fillConceptsWithAttributes (concepts, casd);
                            ArrayList<DTSConcept> conList = new ArrayList<DTSConcept>();
                            for (DTSConcept cn : concepts) {
                                if (attr.isInverse()) {
                                    for (ConceptAssociation assn : cn.getFetchedInverseConceptAssociations()) {
                                        if (assn.getAssociationType().equals((AssociationType)attrObj)
                                            && assn.getFromConcept().getName().equals(con.getName())
                                            && ((assn.getFromConcept().getNamespaceId() == targetId))) {
                                            conList.add(cn);
                                        }
                                    }
                                }
                                else {
                                    for (ConceptAssociation assn : cn.getFetchedConceptAssociations()) {
                                        if (assn.getAssociationType().equals((AssociationType)attrObj)
                                                && assn.getToConcept().getName().equals(con.getName())
                                                && (assn.getToConcept().getNamespaceId() == targetId)) {
                                            conList.add(cn);
                                        }
                                    }
                                }
                            }
                        concepts = conList.toArray(new DTSConcept[0]);
                        }
                    }
                }
                else {
                    // Here Not_Exists without display forces all concepts only when there is no
                    // qualifier. With a qualifier, the "*" association query supplies the
                    // candidates.
                    if (!(op.equals("Not_Exists") && !isDisplay && (qual == null)) && (cons == null) && !isZeroFunction) { // Neither [test] nor [not_exists|display]
                        if (attr.isInverse()) {
                            concepts = queryManager.getSearchQuery().findConceptsWithInverseConceptAssociationMatching ((AssociationType)attrObj, "*", sopts);
                        }
                        else {
                            concepts = queryManager.getSearchQuery().findConceptsWithConceptAssociationMatching ((AssociationType)attrObj, "*", sopts);
                        }
                    }
                    else {
                        concepts = getAllConcepts (cons);
                    }
                    // The counts after gathering, filling and filtering are logged as progress,
                    // since each step can cover every concept in the namespace.
                    exporter.log ("Gathered " + concepts.length + " concepts ...", 1);
                    ConceptAttributeSetDescriptor casd = getAssnCASD (attr);
                    concepts = fillConceptsWithAttributes (concepts, casd);
                    exporter.log ("Filled " + concepts.length + " concepts ...", 1);
                    concepts = filterConceptValues (concepts, element, op, value, factory, casd);
                    exporter.log ("Filtered " + concepts.length + " concepts ..,", 1);
                }
                if (isPlus) {
                    throw new Exception ("isPlus found in associationType logic");
                }
            }
            else {
                // An attribute that matches no branch is only printed: concepts stays null, and
                // null is returned for this selector.
                System.out.println ("TQL.unknown selector attribute '" + attrName + "'");
            }

            return concepts;

        } catch (Exception e) {

            // Printed here and rethrown unchanged; evaluate adds the message meant for the user.
            e.printStackTrace();
            throw e;

        }

    }


    /**
     * This is where all the action takes place.  Selectors are applied to the
     * entities passed in.  The operation and the element on the left-hand-side
     * of the selector defines the methodology.
     */
    private Term[] getTerms (Selector selector, Term[] termArray) throws Exception {
        Term[] terms = null;

        try {
            // topts is reset to selTASD for each selector, as sopts is in getConcepts.
            topts.setAttributeSetDescriptor(selTASD);

            String op = selector.getOperator();
            TQLField element = selector.getElement();
            QualifiedObject attr = element.getAttribute();
            QualifiedObject qual = element.getModifier();
            String attrName = attr.getName();

            // Normalized as in getConcepts: a String is used as is, an Expression is evaluated,
            // and a Context is kept whole with its name used only for the log. A null value leaves
            // "".
            Object rhs = selector.getValue();
            Object value = "";
            String name = "";
            if (rhs instanceof String) {
                value = name = (String) rhs;
            }
            else if (rhs instanceof Expression) {
                value = name = exporter.evaluate ((Expression) rhs, null);
            }
            else if (rhs instanceof Context) {
            	name = ((Context)rhs).getNameString();
            	value = rhs;
            }
            exporter.log ("Gathering Terms having '" + element + "' " + op +
                          ((rhs == null) ? "" : " '" + name + "'") + " ...", 1);

           // Modifications if the value is empty "".
            if (value.equals("")) {
                if (op.equals("Equals")) {
                    op = "Not_Exists";
                }
                else if (op.equals("Not_Equals")) {
                    op = "Exists";
                }
            }

            if (op.equals("Exists")) {
                op = "Equals";
                value = "*";
            }

            String defSpace = getDefaultNamespace(collection); // Default namespace (use for object with no namespace)
            boolean isFunction = element.isFunction ();
            // The value is passed as an Object, as in the concept path, so a Context value is not cast.
            boolean isZeroFunction = isZeroFunction (element, op, value);
            boolean isDisplay = element.isDisplay();
            DTSObject attrObj = attr.getObject();

            // Term branches follow the concept pattern: a targeted query for Equals with no input
            // set and no function, otherwise gather, fill and filterTermValues.
            if (attrName.equals("Term")) {
                if (isZeroFunction) {
                    terms = NO_TERMS;
                }
                else if ((op.equals("Equals") && (termArray == null)) && !isFunction) {
                    // Does not support parentheticals which should be a subcollection.
                    Term term = getValidatedTerm ((String) value, true, defSpace);
                    // Only a resolved term with no namespace or in the active namespace nsid is
                    // searched for by name. Any other term, or a value that does not resolve,
                    // gives an empty result.
                    if ((term != null) && (((term.getNamespaceId() <= 0) || (term.getNamespaceId() == nsid)))) {
                        terms = queryManager.getTermSearchQuery().findTermsWithNameMatching (term.getName(), topts);
                    }
                    else {
                        terms = NO_TERMS;
                    }
                }
                else {
                    terms = getAllTerms (termArray);
                    terms = filterTermValues (terms, element, op, value, factory, selTASD);
                }
            }
            else if (attrName.equals("Term_Name")) {
                if (isZeroFunction) {
                    terms = NO_TERMS;
                }
                else if (op.equals("Equals") && (termArray == null) && !isFunction) {
                    // The value goes straight to the term name search without validation, so a
                    // wildcard in it is matched there.
                    terms = queryManager.getTermSearchQuery().findTermsWithNameMatching ((String) value, topts);
                }
                else {
                    terms = getAllTerms (termArray);
                    terms = filterTermValues (terms, element, op, value, factory, selTASD);
                }
            }
            else if (attrName.equals("Term_Code")) {
                if (isZeroFunction) {
                    terms = NO_TERMS;
                }
                else if (op.equals("Equals") && !((String)value).contains("*") && (termArray == null) && !isFunction) {
                    // Exact code lookup per namespace, as for concept codes: every namespace when
                    // nsid is -1, otherwise nsid only. A '*' in the code sends it to the filter
                    // path.
                    Term term;
                    Namespace[] spaces = NamespaceUtility.getInstance().getNamespaces();
                    ArrayList<Term> res = new ArrayList<Term>();
                    for (int i=0; i < spaces.length; i++) {
                        int id1 = spaces[i].getId();
                        if ((id1 == nsid) || (nsid == -1)) {
                            term = queryManager.getTermSearchQuery().findTermByCode ((String) value, id1, selTASD);
                            if (term != null) {
                                res.add(term);
                            }
                        }
                    }
                    terms = (Term[]) res.toArray(new Term[0]);
                    return terms;
                }
                else {
                    terms = getAllTerms (termArray);
                    terms = filterTermValues (terms, element, op, value, factory, selTASD);
                }
            }
            else if (attrName.equals("Term_Id")) {
                if (isZeroFunction) {
                    terms = NO_TERMS;
                }
                else if ((op.equals("Equals") || op.equals("=")) && !((String)value).contains("*") && (termArray == null) && !isFunction) {
                	// A non-integer id such as "7x" throws a '*'-prefixed message, and evaluate
                	// shows it as "Error selecting Term. Non-integer id value '7x'.".
                	int i;
                    try {
                    	i = Integer.parseInt((String)value);
                    } catch (NumberFormatException nfe) {
                        throw new Exception ("*Non-integer id value '" + value + "'.");
                    }
                    Namespace[] spaces = NamespaceUtility.getInstance().getNamespaces();
                    ArrayList<Term> res = new ArrayList<Term>();
                    for (int n=0; n < spaces.length; n++) {
                        int id1 = spaces[n].getId();
                        if ((id1 == nsid) || (nsid == -1)) {
                            Term term = queryManager.getTermSearchQuery().findTermById (i, id1, selTASD);
                            if (term != null) {
                                res.add(term);
                            }
                        }
                    }
                    terms = (Term[]) res.toArray(new Term[0]);
                    return terms;
                }
                else {
                    terms = getAllTerms (termArray);
                    terms = filterTermValues (terms, element, op, value, factory, selTASD);
                }
           }
            else if (attrName.equals("Term_Status") || attrName.equals("Term_Namespace")) {
                // Term status and namespace are always tested in memory on every candidate.
                terms = getAllTerms (termArray);
                terms = filterTermValues (terms, element, op, value, factory, selTASD);
            }
            else if (attrObj instanceof DTSPropertyType) {
                // Property fast path for terms, with the qualifier variant used when the element
                // names a modifier.
                if (op.equals("Equals") && (termArray == null) && !isFunction) {
                    if (qual == null) {
                        terms = queryManager.getTermSearchQuery().findTermsWithPropertyMatching ((DTSPropertyType)attrObj, (String) value, topts);
                    }
                    else {
                        terms = queryManager.getTermSearchQuery().findTermsWithPropertyQualifierMatching ((DTSPropertyType)attrObj, (QualifierType) qual.getObject(), (String) value, topts);
                    }
                }
                else {
                    // This is the concept condition written the other way round. All terms, or the
                    // input set, are used for Not_Exists without a qualifier, with an input set,
                    // or when isZeroFunction holds. Otherwise a "*" property query narrows the
                    // candidates.
                    if ((op.equals("Not_Exists") && (qual == null)) || (termArray != null) || isZeroFunction) {
                        terms = getAllTerms (termArray);
                    }
                    else {
                        if (qual == null) {
                            terms = queryManager.getTermSearchQuery().findTermsWithPropertyMatching ((DTSPropertyType)attrObj, "*", topts);
                        }
                        else {
                            terms = queryManager.getTermSearchQuery().findTermsWithPropertyQualifierMatching ((DTSPropertyType)attrObj, (QualifierType)qual.getObject(), "*", topts);
                        }
                    }
                    // The property type is added so its values are fetched. As in the concept
                    // path, the filter receives selTASD rather than this descriptor.
                    TermAttributeSetDescriptor tasd = copyTASD ("property", selTASD);
                    tasd.addPropertyType((DTSPropertyType)attrObj);
                    terms = fillTermsWithAttributes (terms, tasd);
                    terms = filterTermValues (terms, element, op, value, factory, selTASD);
                }
            }
            else if (isSynonymType(attrObj)) {
                // For terms the synonym value names a concept, not a term. The resolved concept's
                // name is passed to findTermsWithInverseSynonymMatching with this association
                // type.
                if (op.equals("Equals") && (termArray == null) && !isFunction && !isDisplay) { // Neither [test] nor #display#
                    DTSConcept target = getValidatedConcept ((String) value, true, defSpace);
                    if (target == null) {
                        terms = NO_TERMS;
                    }
                    else {
                        terms = queryManager.getTermSearchQuery().findTermsWithInverseSynonymMatching ((AssociationType)attrObj, target.getName(), topts);
                        int targetId = target.getNamespaceId();
                        // A target concept with a namespace keeps only terms with a fetched
                        // synonym of this type whose concept has that name and namespace id, and
                        // the method returns here. Without a namespace, the query result is
                        // returned unfiltered.
                        if (targetId > 0) {
                            TermAttributeSetDescriptor tasd = getAssnTASD (attr);
                            terms = fillTermsWithAttributes (terms, tasd);
                            ArrayList<Term> termList = new ArrayList<Term>();
                            for (Term tn : terms) {
                                for (Synonym syn : tn.getFetchedSynonyms()) {
                                    if (syn.getAssociationType().equals((AssociationType)attrObj)
                                        && syn.getConcept().getName().equals(target.getName())
                                        && ((syn.getConcept().getNamespaceId() == targetId))) {
                                        termList.add(tn);
                                    }
                                }
                            }
                            terms = termList.toArray(new Term[0]);
                            return terms;
                        }
                    }
                }
                else {
                    // Candidates come from a "*" inverse synonym query unless the test is
                    // Not_Exists without display, an input set exists or isZeroFunction holds.
                    if (!(op.equals("Not_Exists") && !isDisplay) && (termArray == null) && !isZeroFunction) { // Neither [test] nor [not_exists|display]
                        terms = queryManager.getTermSearchQuery().findTermsWithInverseSynonymMatching ((AssociationType)attrObj, "*", topts);
                    }
                    else {
                        terms = getAllTerms (termArray);
                    }
                    TermAttributeSetDescriptor tasd = getAssnTASD (attr);
                    terms = fillTermsWithAttributes (terms, tasd);
                    terms = filterTermValues (terms, element, op, value, factory, tasd);
                }
            }
            else if ((attrObj instanceof AssociationType)) {
                // Term association fast path: the value must resolve to a term, and no qualifier,
                // function or display may be present.
                if (op.equals("Equals") && (qual == null) && (termArray == null) && !isFunction && !isDisplay) { // Neither [test], [function] nor #display#
                    // Does not support parentheticals which should be a subcollection.
                    Term target = getValidatedTerm ((String) value, true, defSpace);
                    if (target == null) {
                        terms = NO_TERMS;
                    }
                    else {
                        if (attr.isInverse()) {
                            terms = queryManager.getTermSearchQuery().findTermsWithInverseTermAssociationMatching ((AssociationType)attrObj, target.getName(), topts);
                        }
                        else {
                            terms = queryManager.getTermSearchQuery().findTermsWithTermAssociationMatching ((AssociationType)attrObj, target.getName(), topts);
                        }
                        // A target with a namespace drops matches whose associated term has the
                        // same name elsewhere, checking the from term for inverse and the to term
                        // for forward associations. The method then returns.
                        int targetId = target.getNamespaceId();
                        if (targetId > 0) {
                            TermAttributeSetDescriptor tasd = getAssnTASD (attr);
                            terms = fillTermsWithAttributes (terms, tasd);
                            ArrayList<Term> termList = new ArrayList<Term>();
                            for (Term tn : terms) {
                                if (attr.isInverse()) {
                                    for (TermAssociation assn : tn.getFetchedInverseTermAssociations()) {
                                        if (assn.getAssociationType().equals((AssociationType)attrObj)
                                            && assn.getFromTerm().getName().equals(target.getName())
                                            && (assn.getFromTerm().getNamespaceId() == targetId)) {
                                            termList.add(tn);
                                        }
                                    }
                                }
                                else {
                                    for (TermAssociation assn : tn.getFetchedTermAssociations()) {
                                        if (assn.getAssociationType().equals((AssociationType)attrObj)
                                                && assn.getToTerm().getName().equals(target.getName())
                                                && (assn.getToTerm().getNamespaceId() == targetId)) {
                                            termList.add(tn);
                                        }
                                    }
                                }
                            }
                        terms = termList.toArray(new Term[0]);
                        return terms;
                        }
                    }
                }
                else {
                    // Not_Exists without display and without a qualifier, an input set, or
                    // isZeroFunction uses all terms or the input. Otherwise a "*" association
                    // query, inverse or forward, supplies the candidates.
                    if ((op.equals("Not_Exists") && !isDisplay && (qual == null)) || (termArray != null) || isZeroFunction) {
                        terms = getAllTerms (termArray);
                    }
                    else {
                        if (attr.isInverse()) {
                            terms = queryManager.getTermSearchQuery().findTermsWithInverseTermAssociationMatching ((AssociationType)attrObj, "*", topts);
                        }
                        else {
                            terms = queryManager.getTermSearchQuery().findTermsWithTermAssociationMatching ((AssociationType)attrObj, "*", topts);
                        }
                    }
                    TermAttributeSetDescriptor tasd = getAssnTASD (attr);
                    terms = fillTermsWithAttributes (terms, tasd);
                    terms = filterTermValues (terms, element, op, value, factory, tasd);
                }
            }
            // An attribute that matches no term branch leaves terms null, and null is returned for
            // this selector.
            return terms;

        } catch (Exception e) {

            // Printed and rethrown unchanged; evaluate wraps it with the message meant for the
            // user.
            e.printStackTrace();
            throw e;
        }

    }



}
