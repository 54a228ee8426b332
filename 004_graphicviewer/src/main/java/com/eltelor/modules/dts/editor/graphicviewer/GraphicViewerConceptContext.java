/*
 * Builds the list of display fields that the graphic viewer lays out around one focus concept: its
 * parents, its children, optional attribute rows, and finally the focus itself. The first
 * constructed instance loads the icon images into static state, and the first successful one also
 * loads the name-sorted namespace list; every instance then runs getFieldsForConcept once. That
 * method picks one of three cases by concept id: the synthetic root, whose children are one node
 * per namespace; a synthetic namespace node, whose parent is the root and whose children are the
 * namespace's child roots; or a real concept, read through the navigation queries. It then sizes
 * the result array from the counts and fills it in a fixed order. dispName formats every label,
 * reading the showPref and showNS flags that getFieldsForConcept sets first.
 */
package com.eltelor.modules.dts.editor.graphicviewer;

import com.eltelor.beans.dts.plugin.DTSAppManager;
import com.eltelor.dts.client.DTSQuery;
import com.eltelor.dts.client.association.AssociationType;
import com.eltelor.dts.client.association.ConceptAssociation;
import com.eltelor.dts.client.association.Synonym;
import com.eltelor.dts.client.attribute.DTSAttribute;
import com.eltelor.dts.client.attribute.DTSProperty;
import com.eltelor.dts.client.attribute.DTSRole;
import com.eltelor.dts.client.concept.ConceptAttributeSetDescriptor;
import com.eltelor.dts.client.concept.ConceptChild;
import com.eltelor.dts.client.concept.ConceptParent;
import com.eltelor.dts.client.concept.DTSConcept;
import com.eltelor.dts.client.concept.NavChildContext;
import com.eltelor.dts.client.concept.NavParentContext;
import com.eltelor.dts.client.concept.OntylogConcept;
import com.eltelor.dts.client.namespace.Namespace;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class GraphicViewerConceptContext {
    /**
     * Negative ids mark the two synthetic node kinds; getFieldsForConcept and dispName treat only
     * ids >= 0 as real concepts.
     */
    static final int ROOT_ID = -2;
    static final int NAMESPACE_ID = -1;
    /**
     * Synthetic top node; building a context for it lists every loaded namespace as a child.
     */
    static final OntylogConcept ROOT =
        new OntylogConcept("Root", ROOT_ID, "0", -2);
    /**
     * Single parent entry shared by every namespace node, placing the root above it.
     */
    static final ConceptParent[] rootSup = new ConceptParent[] {
        new ConceptParent(ROOT, true) };
    /**
     * One child node per namespace. It stays null until a load succeeds, so each new context
     * retries the load after a failure.
     */
    static ConceptChild[] nsSubs;
    /**
     * One-slot parent array, overwritten each time a top-level concept is shown with its namespace
     * node as parent.
     */
    static ConceptParent[] nsSup = new ConceptParent[1];
    /**
     * Maps an Integer namespace id to its Namespace. It is filled during namespace loading and
     * read for bracketed namespace labels.
     */
    static final HashMap nsTable = new HashMap();
    static final HashMap treeTypeTable = new HashMap();

    /**
     * All attributes are requested for the focus and its neighbours, so the fetched synonyms,
     * properties, roles and associations read below are present. No attributes are requested where
     * only child existence matters.
     */
    static final ConceptAttributeSetDescriptor ASD =
        ConceptAttributeSetDescriptor.ALL_ATTRIBUTES;
    static final ConceptAttributeSetDescriptor noASD =
        ConceptAttributeSetDescriptor.NO_ATTRIBUTES;

    /**
     * Configured on first construction to carry all synonym types; dispName uses it to re-fetch
     * concepts so their preferred term is available.
     */
    static final ConceptAttributeSetDescriptor showASD =
        new ConceptAttributeSetDescriptor("show descriptor");

    static final String nodeFile = "blue-ball.gif";
    static final String leafFile = "cyan-ball.gif";
    static final String idFile = "unedit.gif";
    static final String propFile = "prop.gif";
    static final String synFile = "synonym.gif";
    static final String roleFile = "role.gif";
    static final String assnFile = "association.gif";

    static final String parentRole = "Parent";
    static final String childRole = "Child";

    /**
     * The node icon marks concepts with children and the leaf icon marks those without; getImage
     * leaves a field null when its resource is missing.
     */
    static Image nodeImage = null;
    static Image leafImage;
    static Image propImage;
    static Image synImage;
    static Image roleImage;
    static Image assnImage;
    static Image idImage;

    /**
     * Shared comparators, each ordering case-insensitively by a name.
     */
    static SynonymComparator synonymComparator = new SynonymComparator();
    static AttributeComparator attributeComparator = new AttributeComparator();
    static AssociationComparator associationComparator = new AssociationComparator();
    
    static Namespace[] spaces = new Namespace[0];
    /**
     * Set during namespace loading and used by every later navigation and search call.
     */
    static DTSQuery queryMgr;

    /**
     * Result of the build in the constructor; when the build succeeds the focus is the last
     * element.
     */
    private GraphicViewerField[] fieldList = null;

    /**
     * Counts from the last build. The field array is laid out as [parents][children][attribute
     * rows][focus], so these counts mark the segment boundaries.
     */
    private int supCount = 0;
    private int subCount = 0;
    private int attrCount = 0;

    /**
     * Set from the flags at the start of each build and read by dispName.
     */
    boolean showNS = false;
    boolean showPref = false;

    /**
     * Scratch slot that dispName fills with the concept whose preferred term it reads; it is not
     * necessarily the focus.
     */
    DTSConcept conx;

    /**
     * flags is a bit set of GraphicViewerPanel.SHOW_* values. A non-null assn switches navigation
     * to the association-specific query calls.
     */
    public GraphicViewerConceptContext(DTSConcept conx,
        AssociationType assn, int flags) {
        // nodeImage doubles as the once-only flag for the image loading; nsSubs gates namespace loading.
        if (nodeImage == null) {        // must be first time in
            Toolkit tk = Toolkit.getDefaultToolkit();
            nodeImage = getImage(tk, nodeFile);
            leafImage = getImage(tk, leafFile);
            propImage = getImage(tk, propFile);
            synImage = getImage(tk, synFile);
            idImage = getImage(tk, idFile);
            roleImage = getImage(tk, roleFile);
            assnImage = getImage(tk, assnFile);

            // Lets concepts fetched with showASD include every synonym type, which dispName needs
            // to find a preferred term.
            showASD.setAllSynonymTypes(true);
        }
        if (nsSubs == null) {
            try {
                queryMgr = DTSAppManager.getQuery();

                // Namespaces are sorted case-insensitively by name, and nsSubs is built in the
                // same order.
                spaces = queryMgr.getNamespaceQuery().getNamespaces();
                Arrays.sort(spaces,
                    new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return ((Namespace)o1).getName().compareToIgnoreCase(
                            ((Namespace)o2).getName());
                    }
                });

                nsSubs = new ConceptChild[spaces.length];
                for (int i=0; i<spaces.length; i++) {
                    nsTable.put(
                        new Integer(spaces[i].getId()),
                        spaces[i]);
                    // Only the count of child roots matters here, so no attributes are fetched; it
                    // sets the namespace node's hasChildren flag.
                    ConceptChild[] subs =
                        queryMgr.getNavQuery().getConceptChildRoots(noASD,
                            spaces[i].getId());
                    // The label is the name in brackets, and the namespace's id is passed as the
                    // last argument. The NAMESPACE_ID branch later reads it back through
                    // getNamespaceId to query that namespace's roots.
                    nsSubs[i] =
                        new ConceptChild(
                            new OntylogConcept(
                                "["+spaces[i].getName()+"]",
                                NAMESPACE_ID, "0", spaces[i].getId()),
                                subs.length>0);
                }
            }
            catch (Exception e) {
                // Discards the partly filled array so it is not used and the next constructor
                // retries; queryMgr, spaces and nsTable may already hold values from this attempt.
                nsSubs = null;
                System.out.println("GraphicViewer." +
                    "error loading namespaces");
            }
        }
        fieldList = getFieldsForConcept(conx, assn, flags);
    }

    public GraphicViewerField[] getFieldList() {
        return fieldList;
    }

    public GraphicViewerField getFocusField() {
        return fieldList[fieldList.length-1];
    }

    public int getSupCount() {
        return supCount;
    }

    public int getSubCount() {
        return subCount;
    }

    public int getAttrCount() {
        return attrCount;
    }

    /**
     * Resolves the file name against a fixed classpath folder. It returns null when the resource
     * is absent or loading throws, so callers can receive a null image.
     */
    Image getImage(Toolkit tk, String path) {
        try {
            URL url = getClass().
                getResource("/com/eltelor/beans/apelres/" + path);
            if (url == null)
                return null;
            return tk.createImage(url);

        }
        catch (Exception e) {
            System.out.println("GraphicViewer." +
                "error loading image:" + path);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a null concept, an empty array when any query throws, and otherwise 1 +
     * supCount + subCount + attrCount fields.
     */
    private GraphicViewerField[] getFieldsForConcept(DTSConcept conx,
        AssociationType assn, int flags) {
        GraphicViewerField[] result = null;
        ConceptParent[] conxSup = null;
        ConceptChild[] conxSub = null;
        Synonym[] conxSyn = null;
        DTSRole[] conxRole = null;
        DTSRole[] conxInvRole = null;
        DTSProperty[] conxAttr = null;
        ConceptAssociation[] conxAssn = null;
        ConceptAssociation[] conxInvAssn = null;
        // Empty defaults keep the counting and fill loops valid for categories that are not
        // requested or do not apply to the node kind.
        conxSup = new ConceptParent[0];
        conxSyn = new Synonym[0];
        conxRole = new DTSRole[0];
        conxInvRole = new DTSRole[0];
        conxAttr = new DTSProperty[0];
        conxAssn = new ConceptAssociation[0];
        conxInvAssn = new ConceptAssociation[0];
        
                
        if (conx == null) {
            System.out.println("getFields called with null!");
            return result;
        }

        showNS = (flags & GraphicViewerPanel.SHOW_NAMESPACE) > 0;           // show namespace
        showPref = (flags & GraphicViewerPanel.SHOW_PREFERRED) > 0;     // show preferred term
		AssociationType focusAssn = assn;
        try {
            // The namespace id drives the namespace-node child lookup and the top-level parent
            // check.
            int ns = conx.getNamespaceId();

            // Root: the namespace nodes are its only neighbours; no parents and no attribute rows.
            if (conx.getId()==ROOT_ID) {        // show namespaces
                conxSub = nsSubs;
            } else if (conx.getId()==NAMESPACE_ID) {
                conxSup = rootSup;
                conxSub =
                    queryMgr.getNavQuery().getConceptChildRoots(ASD, ns);
                // With an association chosen, each child root's hasChildren flag is recomputed
                // from its children under that association, so the node and leaf icons match that
                // structure.
                if (focusAssn!=null) {
                    for (int i=0; i<conxSub.length; i++) {
                        ConceptChild[] subs =
                        queryMgr.getNavQuery().getNavChildContext(
                                conxSub[i], noASD, focusAssn).getChildren();
                    conxSub[i] =
                            new ConceptChild(conxSub[i], subs.length>0);
                    }
                }
            }
            else {
                // A real concept's parent context supplies both the parents and a re-fetched
                // focus.
                NavParentContext parCntx;
                if (focusAssn != null) {
                    parCntx =
                    queryMgr.getNavQuery().getNavParentContext(conx, ASD, focusAssn);
                }
                else {
                    parCntx = queryMgr.getNavQuery().getNavParentContext((OntylogConcept)conx, ASD);
                }
                // The focus from the context, fetched with all attributes, replaces the argument;
                // every attribute read below uses it.
                conx = parCntx.getFocus();

                conxSup = parCntx.getParents();
                // A parentless concept that is one of its namespace's child roots gets the
                // namespace node as parent, so the user can navigate up. Otherwise it stays
                // without parents.
                if (conxSup.length==0) {
                    ConceptChild[] subs =
                        queryMgr.getNavQuery().getConceptChildRoots(noASD, ns);
                    for (int i=0; i<subs.length; i++) {
                        if (subs[i].getId()==conx.getId()) {
                            nsSup[0] =
                                new ConceptParent(
                                    new OntylogConcept(
                                    "["+((Namespace)nsTable.
                                        get(new Integer(ns))).getName()+"]",
                                    NAMESPACE_ID, "0", ns), true);
                            conxSup = nsSup;
                            break;
                        }
                    }
                }

                NavChildContext navCntx;
                if (focusAssn!= null) {
                    navCntx = queryMgr.getNavQuery().getNavChildContext(conx, ASD,
                    																focusAssn);
                }
                else {
                    navCntx = queryMgr.getNavQuery().getNavChildContext((OntylogConcept)conx, ASD);
                }
                conxSub = navCntx.getChildren();
                

                // Each attribute category is fetched only when its flag bit is set and is sorted
                // by name. Roles and inverse roles apply only to OntylogConcept instances.
                if ((flags & GraphicViewerPanel.SHOW_SYNONYMS) > 0) {          // synonyms
                    conxSyn = conx.getFetchedSynonyms();
                    Arrays.sort(conxSyn, synonymComparator);
                }
                if ((flags & GraphicViewerPanel.SHOW_PROPERTIES) > 0) {       // properties
                    conxAttr = conx.getFetchedProperties();
                    Arrays.sort(conxAttr, attributeComparator);
            	}
				if ((flags & GraphicViewerPanel.SHOW_ROLES) > 0) {       // roles
					if(conx instanceof OntylogConcept) {
						conxRole = ((OntylogConcept)conx).getFetchedRoles();
						Arrays.sort(conxRole, attributeComparator);					
                	}            	
            	}
            	if ((flags & GraphicViewerPanel.SHOW_INV_ROLES) > 0) {       // inverse roles
					if(conx instanceof OntylogConcept) {
						conxInvRole = ((OntylogConcept)conx).getFetchedInverseRoles();
						Arrays.sort(conxInvRole, attributeComparator);					
                	}            	
            	}
				if ((flags & GraphicViewerPanel.SHOW_ASSOCIATIONS) > 0) {       // associations
					conxAssn = conx.getFetchedConceptAssociations();
					Arrays.sort(conxAssn, associationComparator);					
            	}
            	if ((flags & GraphicViewerPanel.SHOW_INV_ASSOCIATIONS) > 0) {      // inverse associations
					conxInvAssn = conx.getFetchedInverseConceptAssociations();
					Arrays.sort(conxInvAssn, associationComparator);					
            	}
            }

            supCount = conxSup.length;
            subCount = conxSub.length;
            // The conditions for Code and ID must match those at the fill steps below, or p would
            // run past or short of the array. Example: code and synonym flags on a real concept
            // with 3 synonyms gives 1 + 3 = 4.
            attrCount =
                (((flags & GraphicViewerPanel.SHOW_CODE) > 0)&&(conx.getId()>=0)?1:0) +
                (((flags & GraphicViewerPanel.SHOW_ID) > 0)&&(conx.getId()>=0)?1:0) +
                conxSyn.length + conxAttr.length + conxRole.length+
                conxInvRole.length + conxAssn.length + conxInvAssn.length;

            // Example: 2 parents, 5 children and attrCount 4 give 12 slots, with the focus at
            // index 11.
            result =
                new GraphicViewerField[
                    1 +     // focus
                    supCount + 
                    subCount +
                    attrCount];

            // p is the next free slot; the segments are written strictly in layout order.
            int p = 0;
            for (int i=0; i<conxSup.length; i++) {
                result[p++] = new GraphicViewerField(
                    conxSup[i], dispName(conxSup[i], false),
                    nodeImage, parentRole);
            }
            // Children are added from last to first; each gets the node icon if it has children
            // and the leaf icon otherwise.
            for (int i=conxSub.length-1; i>=0; i--) {
                result[p++] = new GraphicViewerField(
                    conxSub[i], dispName(conxSub[i], false),
                    (conxSub[i].getHasChildren() ? nodeImage : leafImage),
                    childRole);
            }
            // Code and ID rows carry no concept, only text.
            if (((flags & GraphicViewerPanel.SHOW_CODE) > 0)&&(conx.getId()>=0)) {         // code
                    result[p++] = new GraphicViewerField("Code: "+conx.getCode(), idImage,
                                                                "Code");
            }
            if (((flags & GraphicViewerPanel.SHOW_ID) > 0)&&(conx.getId()>=0)) {         // id
                    result[p++] = new GraphicViewerField("ID: "+Integer.toString(conx.getId()), idImage,
                                                           "ID");
            }

            for (int i=0; i<conxSyn.length; i++) {
                String syn = conxSyn[i].getTerm().getName() +
                    (conxSyn[i].isPreferred() ? " (Preferred)" : "");
                result[p++] = new GraphicViewerField(syn, synImage, "Synonym");
            }
            for (int i=0; i<conxAttr.length; i++) {
                DTSProperty at = conxAttr[i];
                String attr = at.getName() + ": " + at.getValue();
                result[p++] = new GraphicViewerField(attr, propImage,
                    "Property");
            }
            // Role rows link to the role's value concept, so the field can lead to it; the label
            // is "role name: target name".
            for (int i=0; i<conxRole.length; i++) {
                DTSRole ro = conxRole[i];
               	String role = ro.getName() +": "+ dispName((ro.getValueConcept()),false);
                result[p++] = new GraphicViewerField(ro.getValueConcept(), role, roleImage,
                    "Role");
            }
            for (int i=0; i<conxInvRole.length; i++) {
                DTSRole ro = conxInvRole[i];
               	String role = "[inv] "+ ro.getName() +": "+ dispName((ro.getValueConcept()),false);
                result[p++] = new GraphicViewerField(ro.getValueConcept(), role, roleImage,
                    "Inverse Role");
            }
			for (int i=0; i<conxAssn.length; i++) {
                ConceptAssociation ca = conxAssn[i];
               	String assnName = ca.getAssociationType().getName() +": "+ dispName((ca.getToConcept()),false);
                result[p++] = new GraphicViewerField(ca.getToConcept(), assnName, assnImage,
                    "Association");
            }
			// Inverse associations link to the from-concept. The label uses the type's inverse
			// name, or "[inv] " plus the forward name when the inverse name is empty or
			// NOT_DISPLAYABLE.
			for (int i=0; i<conxInvAssn.length; i++) {
                ConceptAssociation ca = conxInvAssn[i];
                String assnName = ca.getAssociationType().getInverseName();
                if(assnName.equals("") || assnName.equals(AssociationType.NOT_DISPLAYABLE)) {
                	assnName = "[inv] "+ ca.getAssociationType().getName();
                }
               	assnName +=": "+ dispName((ca.getFromConcept()),false);
                result[p++] = new GraphicViewerField(ca.getFromConcept(), assnName, assnImage,
                    "Inverse Association");
            }

            // The focus fills the final slot. Its empty relation makes GraphicViewerField skip the
            // legend colour lookup.
            result[p] = new GraphicViewerField(conx, dispName(conx, true),
                (subCount > 0 ? nodeImage : leafImage), "");
        }
        catch (Exception e) {
            System.out.println("GraphicViewer.error building concept context for " +
                conx.getName());
            e.printStackTrace();
            result = new GraphicViewerField[0];
		}

        return result;
    }

    static class SynonymComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((Synonym)o1).getTerm().getName().compareToIgnoreCase(
                ((Synonym)o2).getTerm().getName());
        }
    }

    static class AttributeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((DTSAttribute)o1).getName().compareToIgnoreCase(
                ((DTSAttribute)o2).getName());
        }
    }

	/**
	 * Sorting by association type name puts associations of the same type next to each other.
	 */
	static class AssociationComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return ((ConceptAssociation) o1).getAssociationType().getName().compareToIgnoreCase(
					((ConceptAssociation) o2).getAssociationType().getName());
		}
	}

    /**
     * Synthetic nodes keep their stored name, which is already bracketed for namespaces. For real
     * concepts with showPref, the focus is used as is, and any other concept is re-fetched by id
     * with showASD, falling back to the given concept on error. Example: "Heart" in namespace
     * "Anatomy" with showNS set becomes "Heart[Anatomy]".
     */
    private String dispName(DTSConcept conx, boolean fromFocus) {
        if (conx.getId()<0) {           // name adjusted by getFields
            return conx.getName();
        } else {
            String retVal;
            if (showPref) {
                if (fromFocus) {
                    this.conx = conx;
                }
                else {
                    try {
                        this.conx = queryMgr.getSearchQuery().
                            findConceptById(conx.getId(),
                                conx.getNamespaceId(), showASD);
                    }
                    catch (Exception e) {
                        this.conx = conx;
                    }
                }
                // Without a preferred term, the given concept's own name is used.
                Synonym syn = this.conx.getFetchedPreferredTerm();
                if (syn != null)
                    retVal = syn.getTerm().getName();
                else retVal = conx.getName();
            } else {
                retVal = conx.getName();
            }
            if (showNS) {
                retVal += "["+ ((Namespace)
                    nsTable.get(new Integer(conx.getNamespaceId()))).getName()
                    +"]";
            }
            return retVal;
        }
    }
}
